// Stand-in for React Native's ViewManager; no package of this app gives one.
package com.facebook.react.uimanager;

/**
 * Empty and non-generic here.
 */
public abstract class ViewManager {}
