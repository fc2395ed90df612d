// Stand-in for React Native's HeadlessJsTaskConfig: which JS task a headless service runs, and its
// data; with no JS engine here, the timeout and the foreground rule have nothing to govern.
package com.facebook.react.jstasks;

import com.facebook.react.bridge.WritableMap;

public class HeadlessJsTaskConfig {
  private final String mTaskKey;
  private final WritableMap mData;

  /**
   * Drops timeout and allowedInForeground; React Native keeps both.
   */
  public HeadlessJsTaskConfig(String taskKey, WritableMap data, long timeout, boolean allowedInForeground) {
    mTaskKey = taskKey;
    mData = data;
  }

  public String getTaskKey() {
    return mTaskKey;
  }

  public WritableMap getData() {
    return mData;
  }
}
