/*
 * Robolectric tests of the app as its manifest builds it: after launching MainActivity they check
 * the React context and its native modules, the background flag that the process lifecycle writes
 * to the bridge preferences, the screen the settings module starts, and the widget shutdown that
 * destroying the activity causes.
 */
package com.elvelor;

import static com.elvelor.HostSteps.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import androidx.lifecycle.ProcessLifecycleOwnerInitializer;

import com.elvelor.dndsetting.DNDSettingModule;
import com.elvelor.pomowatchwidget.PomoWatchModule;
import com.elvelor.service.AppKillCaptureService;
import com.reactlibrary.androidsettings.RNANAndroidSettingsLibraryModule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

  @Test
  public void launchOpensTheReactAppAndStartsAppKillCaptureService() {
    launch();
    assertNotNull(app().getReactNativeHost().getReactInstanceManager().getCurrentReactContext());
    // startedServices drains the started-service queue, so exactly one start of this service must
    // have come from the launch.
    assertEquals(1, startedServices(AppKillCaptureService.class).size());
    System.out.println("App started: MainApplication created from the manifest, MainActivity launched");
  }

  @Test
  public void processLifecycleSetsTheBackgroundFlag() {
    // Hooks ProcessLifecycleOwner into the activity callbacks; without it the process start and
    // stop would never be reported.
    Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer.class);
    ActivityController<MainActivity> controller = launch();
    // The default of true makes this pass only if false was actually written when the app started.
    assertFalse(bridgePrefs().getBoolean("isBackground", true));

    controller.pause().stop();
    // ProcessLifecycleOwner waits 700 ms after the last activity stops before it reports the
    // process stopped, so 701 ms is the least idle that lets it fire.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(701));
    assertTrue(bridgePrefs().getBoolean("isBackground", false));
  }

  @Test
  public void nativeModulesComeFromThePackageList() {
    launch();
    assertTrue(module("PomoWatchBridge") instanceof PomoWatchModule);
    assertTrue(module("DNDSettingBridge") instanceof DNDSettingModule);
    assertTrue(module("RNANAndroidSettingsLibrary") instanceof RNANAndroidSettingsLibraryModule);
  }

  @Test
  public void settingsModuleOpensTheSettingsScreen() {
    launch();
    RNANAndroidSettingsLibraryModule settings = module("RNANAndroidSettingsLibrary");
    settings.open("ACTION_WIFI_SETTINGS");
    Intent opened = shadowOf(app()).getNextStartedActivity();
    assertEquals(Settings.ACTION_WIFI_SETTINGS, opened.getAction());
    assertTrue((opened.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
  }

  @Test
  public void closingTheAppShutsTheWidgetDown() {
    ActivityController<MainActivity> controller = launch();
    int widgetId = placeWidget();
    PomoWatchModule bridge = module("PomoWatchBridge");
    bridge.updateWatchEvent("timerStart", body("timerValue", 60, "timerType", "TIMER"));
    idle();

    // Destroy reaches the React context's onHostDestroy through ReactActivity, and its listeners
    // must store the shutdown event and reset the widget.
    controller.pause().stop().destroy();
    idle();
    assertEquals("com.elvelor.pomowatchwidget.receive.timerShutdown", bridgePrefs().getString("eventName", null));
    assertEquals(app().getString(R.string.appwidget_init_text), widgetText(widgetId, R.id.timerTxtView));
  }
}
