// Stand-in for React Native's ReactApplicationContext: the application context that native modules
// share, with the modules the bridge reaches by name and the listeners of the host activity.
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ReactApplicationContext extends ContextWrapper {
  private final Map<String, NativeModule> mNativeModules = new HashMap<>();
  private final List<LifecycleEventListener> mLifecycleEventListeners = new ArrayList<>();
  private Activity mCurrentActivity;

  public ReactApplicationContext(Context context) {
    super(context.getApplicationContext());
  }

  public void registerNativeModule(NativeModule module) {
    mNativeModules.put(module.getName(), module);
  }

  public NativeModule getNativeModule(String name) {
    return mNativeModules.get(name);
  }

  public void addLifecycleEventListener(LifecycleEventListener listener) {
    // Unlike React Native, a listener added after resume gets no onHostResume here, and one added
    // twice is called twice.
    mLifecycleEventListeners.add(listener);
  }

  // No module of this app starts an activity for a result, so no result is routed to listeners.
  public void addActivityEventListener(ActivityEventListener listener) {}

  public Activity getCurrentActivity() {
    return mCurrentActivity;
  }

  public void onHostResume(Activity activity) {
    mCurrentActivity = activity;
    for (LifecycleEventListener listener : mLifecycleEventListeners) {
      listener.onHostResume();
    }
  }

  public void onHostDestroy() {
    mCurrentActivity = null;
    for (LifecycleEventListener listener : mLifecycleEventListeners) {
      listener.onHostDestroy();
    }
  }
}
