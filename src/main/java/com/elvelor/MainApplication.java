/*
 * Sets up the React Native host with the autolinked packages plus three native packages added by
 * hand, with developer support, new architecture and Hermes all taken from build flags. On
 * creation the application registers itself as a process-wide lifecycle observer, loads native
 * libraries and calls the Flipper hook. Each time the whole app moves to the background or the
 * foreground, the observer writes an "isBackground" flag to a private preferences file named
 * "PomoWatchBridge". Any code reading that file can then tell whether the app is visible.
 */
package com.elvelor;

import android.app.Application;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.facebook.react.PackageList;
import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.defaults.DefaultReactNativeHost;
import com.facebook.soloader.SoLoader;
import com.reactlibrary.androidsettings.RNANAndroidSettingsLibraryPackage;
import com.elvelor.dndsetting.DNDSettingPackage;
import com.elvelor.pomowatchwidget.PomoWatchPackage;

import java.util.List;

public class MainApplication extends Application implements ReactApplication, LifecycleObserver {

  private static final String TAG = "PomoWatchBridge";

  /**
   * Created once with the application and handed out by getReactNativeHost, so every caller shares
   * one host and one instance manager.
   */
  private final ReactNativeHost mReactNativeHost = new DefaultReactNativeHost(this) {
      @Override
      public boolean getUseDeveloperSupport() {
          return BuildConfig.DEBUG;
      }

      @Override
      protected List<ReactPackage> getPackages() {
          @SuppressWarnings("UnnecessaryLocalVariable")
          List<ReactPackage> packages = new PackageList(this).getPackages();
          packages.add(new RNANAndroidSettingsLibraryPackage());
          packages.add(new DNDSettingPackage());
          packages.add(new PomoWatchPackage());
           return packages;
      }

      @Override
      protected String getJSMainModuleName() {
          // Names the JavaScript entry module that the bundle is loaded from.
          return "index";
      }

      @Override
      protected boolean isNewArchEnabled() {
          return BuildConfig.IS_NEW_ARCHITECTURE_ENABLED;
      }

      @Override
      protected Boolean isHermesEnabled() {
        return BuildConfig.IS_HERMES_ENABLED;
      }
  };

  @Override
  public ReactNativeHost getReactNativeHost() {
    return mReactNativeHost;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // ProcessLifecycleOwner reports ON_START and ON_STOP for the process as a whole, not for each
    // activity. It delays ON_STOP briefly, so switching between activities does not count as
    // backgrounding.
    ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
    // Must run before React Native loads its native libraries.
    SoLoader.init(this, false);
    ReactNativeFlipper.initializeFlipper(this, getReactNativeHost().getReactInstanceManager());
  }
  
  @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
  public void onAppBackgrounded() {
      Log.d(TAG, "onAppBackgrounded: ");
      // apply updates the in-memory preferences at once and writes to disk in the background.
      SharedPreferences.Editor editor = getApplicationContext().getSharedPreferences(TAG, MODE_PRIVATE).edit();
      editor.putBoolean("isBackground", true);
      editor.apply();
  }

  @OnLifecycleEvent(Lifecycle.Event.ON_START)
  public void onAppForegrounded() {
      Log.d(TAG, "onAppForegrounded: ");
      // Mirrors onAppBackgrounded, so the flag holds the most recent of the two events.
      SharedPreferences.Editor editor = getApplicationContext().getSharedPreferences(TAG, MODE_PRIVATE).edit();
      editor.putBoolean("isBackground", false);
      editor.apply();
  }

}
