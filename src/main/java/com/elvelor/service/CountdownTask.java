/*
 * Shows an "mm:ss" countdown toward a fixed elapsed-realtime deadline in one text view of a given
 * set of home screen widgets. setInterval starts a chain of one-shot TickTimerTasks, and each one
 * calls tickTimer to refresh the text and schedule the next tick against a planned time. start
 * instead repeats refresh with a fixed delay. pause, stop, and a refresh that reaches the deadline
 * all cancel the shared Timer through stopTimer. The interval and planned fields are static, so
 * every instance shares them.
 */
package com.elvelor.service;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.os.SystemClock;
import android.widget.RemoteViews;

import com.elvelor.R;

import java.util.Timer;
import java.util.TimerTask;

public class CountdownTask {
    private static final boolean LOGD = false;
    private static final String TAG = "PomoWatchBridge";

    private final Context m_context;
    private final int[] m_widgetIds;
    private final RemoteViews m_views;
    private final long m_when;
    private Timer m_timer;
    /**
     * These are static, so calling setInterval on any instance overwrites the tick state used by
     * every other instance.
     */
    private static int interval;
    private int m_lastRemainingTime = -1; // -1 should not treat as correct remaining time...
    private static long planned;

    public CountdownTask(final Context context, final RemoteViews views, final int[] widgetIds, final long when) {
        m_context = context;
        m_views = views;
        m_widgetIds = widgetIds;
        m_when = when;
    }

    public synchronized void start(final int period) {
        stopTimer();
        m_timer = new Timer();
        // The period is given in seconds and converted to milliseconds. The first run is immediate
        // and later runs repeat with a fixed delay.
        m_timer.schedule(new CountdownTimerTask(), 0, period * 1000);
    }

    public synchronized void setInterval(int _interval){
        stopTimer();
        m_timer = new Timer();
        interval = _interval;
        // For example, an interval of 1000 ms at elapsed time 50000 plans the first tick at 51000.
        planned = SystemClock.elapsedRealtime() + interval;
        m_timer.schedule(new TickTimerTask(), interval);
    }

    // Reschedules against the planned time so that delays do not accumulate.
    public synchronized void tickTimer(){
        // A tick that waited for a cancel to finish leaves the widget as the cancel left it.
        if (m_timer == null) {
            return;
        }
        refresh();
        // The next tick is planned from the previous planned time rather than from now. If a tick
        // runs at 51030, planned becomes 52000 and the next delay is 970 ms.
        planned = planned + interval;
        interval = (int)(planned - SystemClock.elapsedRealtime());
        // A tick that runs past its planned time gives a negative delay, which Timer.schedule
        // would reject, so it is clamped to fire immediately.
        if(interval < 0){
            interval = 0;
        }
        // refresh may have stopped and cleared the timer on reaching the deadline, and this check
        // ends the chain in that case.
        if (m_timer != null){
            m_timer.schedule( new TickTimerTask(), interval);
        }
    }

    public void refresh() {
        // Seconds are truncated, so 61500 ms remaining shows as 61 seconds, which is "01:01".
        int sec = (int)((m_when - SystemClock.elapsedRealtime()) / 1000L);

        if (sec <= 0) {
            sec = 0;
            stopTimer();
        }

        // The widgets are skipped when the whole second has not changed since the last update, so
        // repeated ticks within one second cost nothing.
        if (m_lastRemainingTime == sec) {
            return;
        }

        m_lastRemainingTime = sec;

        final int s = sec % 60;
        // Minutes wrap at 60, so hours are dropped: 3700 seconds displays as "01:40".
        final int m = sec / 60 % 60;
        final String time = String.format("%02d:%02d", m, s);
        m_views.setTextViewText(R.id.timerTxtView, time);
        for(int widgetId: m_widgetIds){
            AppWidgetManager.getInstance(m_context).updateAppWidget(widgetId, m_views);
        }
    }

    public void stop() {
        stopTimer();
    }

    /**
     * The given seconds are shown without changing m_lastRemainingTime, so getRemainingTime still
     * reports the last counted value.
     */
    public void pause(int sec) {
        stopTimer();
        final int s = sec % 60;
        final int m = sec / 60 % 60;
        final String time = String.format("%02d:%02d", m, s);
        m_views.setTextViewText(R.id.timerTxtView, time);
        for(int widgetId: m_widgetIds) {
            AppWidgetManager.getInstance(m_context).updateAppWidget(widgetId, m_views);
        }
    }

    /**
     * Returns the last displayed count in seconds, or -1 if refresh has not yet run.
     */
    public int getRemainingTime() {
        return m_lastRemainingTime;
    }

    /**
     * Timer.cancel lets a running task finish but fires no further scheduled ones, and clearing
     * the field is what tickTimer checks for.
     */
    private synchronized void stopTimer() {
        if (m_timer == null) {
            return;
        }
        m_timer.cancel();
        m_timer = null;
    }

    private class CountdownTimerTask extends TimerTask {
        @Override
        public void run() {
            refresh();
        }
    }

    private class TickTimerTask extends TimerTask {
        @Override
        public void run() {
            tickTimer();
        }
    }

}
