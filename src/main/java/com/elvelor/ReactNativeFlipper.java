/*
 * Supplies an empty Flipper hook, so the startup call in MainApplication does nothing.
 */
package com.elvelor;

import android.content.Context;

import com.facebook.react.ReactInstanceManager;

/**
 * No-op Flipper setup.
 */
public class ReactNativeFlipper {
  public static void initializeFlipper(
      Context context, ReactInstanceManager reactInstanceManager) {}
}
