// Stand-in for React Native's ReactInstanceManager. With no JS engine here, starting the React app
// creates one ReactApplicationContext and every package's native modules in it, which is where the
// bridge would find them; destroying the host tells the context.
package com.facebook.react;

import android.app.Activity;
import android.app.Application;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.List;

public class ReactInstanceManager {
  private final Application mApplication;
  private final List<ReactPackage> mPackages;
  private ReactApplicationContext mCurrentReactContext;

  ReactInstanceManager(Application application, List<ReactPackage> packages) {
    mApplication = application;
    mPackages = packages;
  }

  public void createReactContextInBackground() {
    if (mCurrentReactContext != null) {
      return;
    }
    // Built at once on the caller's thread; React Native builds the context on a background thread
    // and sets it later.
    ReactApplicationContext reactContext = new ReactApplicationContext(mApplication);
    for (ReactPackage reactPackage : mPackages) {
      for (NativeModule module : reactPackage.createNativeModules(reactContext)) {
        reactContext.registerNativeModule(module);
      }
    }
    mCurrentReactContext = reactContext;
  }

  public ReactApplicationContext getCurrentReactContext() {
    return mCurrentReactContext;
  }

  public void onHostResume(Activity activity) {
    if (mCurrentReactContext != null) {
      mCurrentReactContext.onHostResume(activity);
    }
  }

  public void onHostDestroy(Activity activity) {
    if (mCurrentReactContext != null) {
      mCurrentReactContext.onHostDestroy();
    }
  }
}
