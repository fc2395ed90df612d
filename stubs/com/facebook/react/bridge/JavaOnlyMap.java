// Stand-in for React Native's JavaOnlyMap: a WritableMap held in Java alone, as Arguments gives it.
package com.facebook.react.bridge;

import java.util.Map;

/**
 * Wraps the caller's map without copying it and reads values from it by key, casting each to the
 * requested type.
 */
public class JavaOnlyMap implements WritableMap {
  private final Map<String, Object> mBackingMap;

  JavaOnlyMap(Map<String, Object> backingMap) {
    mBackingMap = backingMap;
  }

  @Override
  public boolean hasKey(String name) {
    return mBackingMap.containsKey(name);
  }

  @Override
  public String getString(String name) {
    return (String) mBackingMap.get(name);
  }

  @Override
  public int getInt(String name) {
    return ((Number) mBackingMap.get(name)).intValue();
  }

  @Override
  public boolean getBoolean(String name) {
    return (Boolean) mBackingMap.get(name);
  }

  @Override
  public String toString() {
    return mBackingMap.toString();
  }
}
