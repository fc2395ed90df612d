/*
 * Runs when the app's task is swiped away from recents. It records a timer-shutdown event name in
 * the "PomoWatchBridge" shared preferences, broadcasts the same action to the widget provider, and
 * then stops itself. Binding is not supported, so it only works as a started service.
 */
package com.elvelor.service;

import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.util.Log;

import com.elvelor.pomowatchwidget.PomoWatchWidgetProvider;

public class AppKillCaptureService extends Service {
    private static final String TAG = "PomoWatchBridge";
    public AppKillCaptureService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        // TODO: Return the communication channel to the service.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        Log.d(TAG, "onTaskRemoved");
        try{
            // The event name is stored under "eventName" with apply(), which writes to disk
            // asynchronously and is requested before the broadcast is sent.
            SharedPreferences preferences = getSharedPreferences("PomoWatchBridge", MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("eventName", "com.elvelor.pomowatchwidget.receive.timerShutdown");
            editor.apply();

            Intent intentSendToWidgetForTimerShutdown = new Intent(this, PomoWatchWidgetProvider.class);
            intentSendToWidgetForTimerShutdown.setAction("com.elvelor.pomowatchwidget.receive.timerShutdown");
            // The extra carries the ids of all widget instances bound to the provider component,
            // which is an empty array when none are placed.
            intentSendToWidgetForTimerShutdown.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS,
                    AppWidgetManager.getInstance(this).getAppWidgetIds(new ComponentName(this, PomoWatchWidgetProvider.class)));
            this.sendBroadcast(intentSendToWidgetForTimerShutdown);
        }catch(NullPointerException ex){
            Log.d(TAG, "NullPointerException: " + ex.getMessage());
        }
        // The service stops itself after handling the removal whether or not the broadcast went
        // out.
        this.stopSelf();
    }

    @Override
    public void onCreate() {
        Log.d(TAG,"AppKillCaptureService Service start!!!");
        super.onCreate();
    }
}
