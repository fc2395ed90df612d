// Stand-in for React Native's WritableMap: a map that native code fills for JS.
package com.facebook.react.bridge;

/**
 * No put methods.
 */
public interface WritableMap extends ReadableMap {}
