/*
 * Starts the "PomoWatchWidgetTask" headless JavaScript task from intents sent to this service.
 */
package com.elvelor.pomowatchwidget;

import android.content.Intent;
import android.os.Bundle;

import com.facebook.react.HeadlessJsTaskService;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.jstasks.HeadlessJsTaskConfig;

public class PomoWatchHeadlessJsService extends HeadlessJsTaskService {
     private static final String TAG = "PomoWatchBridge";

  @Override
  protected HeadlessJsTaskConfig getTaskConfig(Intent intent) {
    Bundle extras = intent.getExtras();
    // No extras yields null and no task; otherwise all extras become task data, with timeout 0 and
    // foreground runs disallowed.
    return extras != null ? new HeadlessJsTaskConfig("PomoWatchWidgetTask", Arguments.fromBundle(extras), 0, false) : null;
  }
}
