// Stand-in for React Native's HeadlessJsTaskService. It asks getTaskConfig for the task that an
// intent starts; with no JS engine here, logging the task's key and data is the task's whole run,
// after which the wake lock that kept the device awake for it is released.
package com.facebook.react;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import com.facebook.react.jstasks.HeadlessJsTaskConfig;

public abstract class HeadlessJsTaskService extends Service {
  private static PowerManager.WakeLock sWakeLock;

  protected abstract HeadlessJsTaskConfig getTaskConfig(Intent intent);

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    HeadlessJsTaskConfig taskConfig = getTaskConfig(intent);
    if (taskConfig != null) {
      Log.i("HeadlessJsTaskService", "Running task " + taskConfig.getTaskKey() + " with " + taskConfig.getData());
    }
    if (sWakeLock != null && sWakeLock.isHeld()) {
      sWakeLock.release();
    }
    stopSelf(startId);
    // This stub always returns START_NOT_STICKY, unlike React Native, which returns
    // START_REDELIVER_INTENT after starting a task.
    return START_NOT_STICKY;
  }

  public static void acquireWakeLockNow(Context context) {
    if (sWakeLock == null || !sWakeLock.isHeld()) {
      PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
      sWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, HeadlessJsTaskService.class.getCanonicalName());
      sWakeLock.setReferenceCounted(false);
      sWakeLock.acquire();
    }
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }
}
