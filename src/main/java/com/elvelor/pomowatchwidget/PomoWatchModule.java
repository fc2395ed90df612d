/*
 * Passes timer and theme updates from JavaScript to the home-screen widget. Each React method, and
 * the host-destroy callback, first writes values into the SharedPreferences file named by TAG,
 * then sends an explicit broadcast to PomoWatchWidgetProvider carrying all current widget IDs. The
 * stored "eventName" matches the action last sent by updateWatchEvent or onHostDestroy. The
 * context sits in a static field set by the constructor.
 */
package com.elvelor.pomowatchwidget;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.facebook.react.bridge.LifecycleEventListener;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;

public class PomoWatchModule extends ReactContextBaseJavaModule implements LifecycleEventListener {
    /**
     * Prefix for every broadcast action sent here; "receive." plus an event name completes it.
     */
    private static final String EVENT_TAG = "com.elvelor.pomowatchwidget.";
    /**
     * Serves as the log tag, the name JavaScript looks the module up by, and the SharedPreferences
     * file name.
     */
    private static final String TAG = "PomoWatchBridge";

    /**
     * Static, so the last constructed module's context is shared by all instances and used by
     * every method below.
     */
    private static ReactApplicationContext reactContext;

    PomoWatchModule(ReactApplicationContext context) {
        super(context);
        reactContext = context;
        // Registration is what makes onHostDestroy run and send the shutdown broadcast.
        reactContext.addLifecycleEventListener(this);
    }

    @Override
    public String getName() {
        return TAG;
    }


    @ReactMethod
    public void updateThemeType(String themeType){
        Log.d(TAG,"themeType:  "  +themeType);
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so the broadcast that follows already sees the new theme through the same preferences in
        // this process.
        SharedPreferences prefs = reactContext.getSharedPreferences(TAG, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("themeType", themeType);
        editor.apply();

        try {
            if (reactContext != null) {
                // An explicit intent naming the provider class reaches only that receiver,
                // whatever the action string.
                Intent intent = new Intent(reactContext, PomoWatchWidgetProvider.class);
                intent.setAction(EVENT_TAG + "receive.themeTypeChange");
                AppWidgetManager mgr = AppWidgetManager.getInstance(reactContext);
                ComponentName cn = new ComponentName(reactContext, PomoWatchWidgetProvider.class);
                // Holds the IDs of every placed instance of the provider; when none are placed the
                // array is empty, but the broadcast is still sent.
                int[] appWidgetIds = mgr.getAppWidgetIds(cn);
                intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
                reactContext.sendBroadcast(intent);
            }
        } catch (NullPointerException e) {
            Log.d(TAG, "NullPointerException: " + e.getMessage());
        }
    }

    @ReactMethod
    public void updateWatchEvent(String eventName, ReadableMap eventBody) {
        Log.d(TAG,"eventBody:  "  +eventBody);
        Log.d(TAG,"eventName:  "  +eventName);
        // A name such as "tick" becomes the action
        // "com.elvelor.pomowatchwidget.receive.tick", which is also stored under
        // "eventName".
        eventName = EVENT_TAG+"receive."+eventName;
        SharedPreferences prefs = reactContext.getSharedPreferences(TAG, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // Only keys present in the map overwrite stored values; absent keys keep their earlier
        // values, so a partial body such as {timerValue: 30} changes only timerValue.
        if (eventBody.hasKey("taskTitle")) editor.putString("taskTitle", eventBody.getString("taskTitle"));
        if (eventBody.hasKey("client")) editor.putString("client", eventBody.getString("client"));
        if (eventBody.hasKey("device")) editor.putString("device", eventBody.getString("device"));
        if (eventBody.hasKey("timerCapacity")) editor.putInt("timerCapacity", eventBody.getInt("timerCapacity"));
        if (eventBody.hasKey("timerValue")) editor.putInt("timerValue", eventBody.getInt("timerValue"));
        if (eventBody.hasKey("isTimerPaused")) editor.putBoolean("isTimerPaused", eventBody.getBoolean("isTimerPaused"));
        if (eventBody.hasKey("isTimerActive")) editor.putBoolean("isTimerActive", eventBody.getBoolean("isTimerActive"));
        if (eventBody.hasKey("timerType")) editor.putString("timerType", eventBody.getString("timerType"));
        // Written on every call, even for an empty body.
        editor.putString("eventName", eventName);
        editor.apply();

        try {
            if (reactContext != null) {
                Intent intent = new Intent(reactContext, PomoWatchWidgetProvider.class);
                intent.setAction(eventName);
                AppWidgetManager mgr = AppWidgetManager.getInstance(reactContext);
                ComponentName cn = new ComponentName(reactContext, PomoWatchWidgetProvider.class);
                int[] appWidgetIds = mgr.getAppWidgetIds(cn);
                intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
                reactContext.sendBroadcast(intent);
            }
        } catch (NullPointerException e) {
            Log.d(TAG, "NullPointerException: " + e.getMessage());
        }

    }

    @Override
    public void onHostResume() {}

    @Override
    public void onHostPause() {}

    @Override
    public void onHostDestroy() {
        // Marks the timer as shut down when the React host is destroyed, using the same
        // store-then-broadcast steps as updateWatchEvent.
        SharedPreferences prefs = reactContext.getSharedPreferences(TAG, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        String eventName = EVENT_TAG+"receive.timerShutdown";
        editor.putString("eventName", eventName);
        editor.apply();

        try {
            if (reactContext != null) {
                Intent intent = new Intent(reactContext, PomoWatchWidgetProvider.class);
                intent.setAction(eventName);
                AppWidgetManager mgr = AppWidgetManager.getInstance(reactContext);
                ComponentName cn = new ComponentName(reactContext, PomoWatchWidgetProvider.class);
                int[] appWidgetIds = mgr.getAppWidgetIds(cn);
                intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
                reactContext.sendBroadcast(intent);
            }
        } catch (NullPointerException e) {
            Log.d(TAG, "NullPointerException: " + e.getMessage());
        }
    }
}
