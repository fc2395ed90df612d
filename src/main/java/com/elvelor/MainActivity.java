/*
 * Hosts the React component named "elvelor" and starts AppKillCaptureService every time the
 * activity is created, recreations included.
 */
package com.elvelor;

import android.content.Intent;
import android.os.Bundle;

import com.facebook.react.ReactActivity;
import com.elvelor.service.AppKillCaptureService;

/**
 * Opens the React app, and starts AppKillCaptureService so that removing the task stops the
 * widget's timer.
 */
public class MainActivity extends ReactActivity {

  @Override
  protected String getMainComponentName() {
    return "elvelor";
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // Passing null means no saved instance state is ever restored when the activity is recreated.
    super.onCreate(null);
    startService(new Intent(this, AppKillCaptureService.class));
  }
}
