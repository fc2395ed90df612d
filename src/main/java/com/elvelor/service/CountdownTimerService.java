/*
 * Started service that holds at most one CountdownTask and controls it by intent action. A
 * new-timer intent replaces any running task with one counting toward a deadline duration seconds
 * ahead. A reset-widget intent freezes the widget text on given remaining seconds and then drops
 * the task. A cancel intent stops the task. Intents without an action or without widget ids are
 * ignored. Every path returns START_STICKY, so a restart by the system delivers a null intent,
 * which is also ignored.
 */
package com.elvelor.service;

import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.Log;
import android.widget.RemoteViews;

import com.elvelor.pomowatchwidget.PomoWatchWidgetProvider;

public class CountdownTimerService extends Service {
    private static final String TAG = "PomoWatchBridge";
    private static final boolean LOGD = false;
    private static final String EVENT_TAG = "com.elvelor.pomowatchwidget.";

    /**
     * Only new-timer, reset-widget and cancel-timer actions are matched in onStartCommand, and any
     * other action reaches the default branch, where it is logged.
     */
    public static final String INTENT_ADD_WIDGET = EVENT_TAG + "ACTION_SERVICE_ADD_WIDGET";
    public static final String INTENT_REMOVE_WIDGET = EVENT_TAG + "ACTION_SERVICE_REMOVE_WIDGET";
    public static final String INTENT_RESET_ALARMS = EVENT_TAG + "ACTION_SERVICE_RESET_ALARMS";
    public static final String INTENT_NEW_TIMER = EVENT_TAG + "ACTION_NEW_TIMER";
    public static final String INTENT_RESET_WIDGET = EVENT_TAG + "ACTION_RESET_WIDGET";
    public static final String INTENT_CANCEL_TIMER = EVENT_TAG + "ACTION_CANCEL_TIMER";
    public static final String INTENT_ALARM_ALERT = EVENT_TAG + "ACTION_ALARM_ALERT";

    public static final String INTENT_DATA_DURATION = EVENT_TAG + "DURATION";
    public static final String INTENT_DATA_WIDGET_ID = "WIDGET_ID";
    public static final String INTENT_DATA_SILENT = EVENT_TAG + "SILENT";
    public static final String INTENT_DATA_DESCRIPTION = EVENT_TAG + "DESCRIPTION";
    public static final String INTENT_DATA_IS_SILENT = "IS_SILENT";

    private static final String REFRESH_INTERVAL_KEY = "CTW_REFRESH_INTERVAL";
    private static final String RINGTONE_KEY = "CTW_RINGTONE";
    private static final String VIBRATE_KEY = "CTW_VIBRATE";
    private static final String INSISTENT_KEY = "CTW_INSISTENT";
    private static final String VOLUME_SOURCE_KEY = "CTW_VOLUME_SOURCE";
    private static final String ALARMS_FILE = "alarms";

    private CountdownTask m_countdownTask;
    /**
     * This is the tick period in seconds, converted to milliseconds in startCountdownTask.
     */
    private static int interval = 1;

    @Override
    public IBinder onBind(final Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onStart(Intent intent, int startId) {
        // The legacy start callback forwards to onStartCommand so both entry points handle intents
        // the same way.
        onStartCommand(intent, 0, startId);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent == null) {
            //null intent comes back by restarting service.
            return START_STICKY;
        }

        final String action = intent.getAction();

        if (action == null) {
            return START_STICKY;
        }
        // Ids come from the standard AppWidgetManager extra, and a task updates only the widgets
        // listed here.
        final int[] widgetIds = intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS);
        final Bundle extras = intent.getExtras();

        if (widgetIds == null || widgetIds.length == 0) {
            //the action might have the possibility when re-launching app.
            return START_STICKY;
        }

        switch (action) {

            case INTENT_NEW_TIMER: {
                if (extras == null) {
                    break;
                }

                // The duration is in seconds, and -1 means the extra is missing.
                int duration = extras.getInt(INTENT_DATA_DURATION, -1);

                if (duration == -1) {
                    Log.w(TAG, "Received invalid intent!");
                    break;
                }

                // Any running task is stopped first so that two timers never write to the same
                // widgets.
                stopCountdownTask();

                final RemoteViews views = PomoWatchWidgetProvider.buildRemoteView(this);
                // duration * 1000 is computed in int before being added to the long clock. For
                // example, 1500 seconds at elapsed time 10000 ms gives a deadline of 1510000 ms.
                final long when = SystemClock.elapsedRealtime() + duration * 1000;
                m_countdownTask = new CountdownTask(this, views, widgetIds, when);
                startCountdownTask();
                break;
            }

            case INTENT_RESET_WIDGET: {
                if (extras == null) {
                    Log.e("", "no case");
                    break;
                }
                // A missing duration is passed on as -1.
                int remainingSeconds = extras.getInt(INTENT_DATA_DURATION, -1);
                // This does nothing when no task is running, for example after a cancel or an
                // earlier reset.
                pauseCountdownTask(remainingSeconds);
                break;
            }

            case INTENT_CANCEL_TIMER: {
                // Cancelling leaves the widget text as it was last drawn.
                stopCountdownTask();
                break;
            }

            default: {
                Log.e("", "no case");
            }
        }

        return START_STICKY;
    }

    private void startCountdownTask() {
        if (m_countdownTask != null) {
            // The tick chain is started through setInterval with the period in milliseconds,
            // rather than through start.
            m_countdownTask.setInterval(interval*1000);
        }
    }

    private void pauseCountdownTask(int remainingSeconds) {
        if (m_countdownTask != null) {
            m_countdownTask.pause(remainingSeconds);
            // The task is dropped after pausing, so a later new-timer intent builds a fresh one
            // instead of resuming it.
            m_countdownTask = null;
        }
    }

    private void stopCountdownTask() {
        if (m_countdownTask != null) {
            m_countdownTask.stop();
            m_countdownTask = null;
        }
    }

    @Override
    public void onCreate() {
    }

    @Override
    public void onDestroy() {
    }
}
