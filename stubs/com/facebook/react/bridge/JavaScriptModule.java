// Stand-in for React Native's JavaScriptModule, a JS interface that Java calls; none runs here.
package com.facebook.react.bridge;

public interface JavaScriptModule {}
