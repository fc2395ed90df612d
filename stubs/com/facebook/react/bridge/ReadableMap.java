// Stand-in for React Native's ReadableMap: a JS object as native code reads it.
package com.facebook.react.bridge;

/**
 * Fewer getters than React Native's.
 */
public interface ReadableMap {
  boolean hasKey(String name);

  String getString(String name);

  int getInt(String name);

  boolean getBoolean(String name);
}
