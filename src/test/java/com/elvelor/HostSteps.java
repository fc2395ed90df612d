/*
 * Static steps that the Robolectric tests share: launch MainActivity, find native modules in the
 * current React context, place widgets with the shadow AppWidgetManager and read their views, read
 * the bridge preferences, run the main looper, and build JS-style argument maps. Module lookups
 * need a prior launch, because the React context is made when MainActivity is created.
 */
package com.elvelor;

import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.elvelor.pomowatchwidget.PomoWatchWidgetProvider;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReadableMap;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

/** The host's part in the tests: launching, placing a widget, delivering, and what JS would pass. */
public final class HostSteps {
  private HostSteps() {}

  public static MainApplication app() {
    return (MainApplication) RuntimeEnvironment.getApplication();
  }

  public static ActivityController<MainActivity> launch() {
    // setup() runs create through resume, so the React context exists and AppKillCaptureService
    // has been asked to start before this returns.
    return Robolectric.buildActivity(MainActivity.class).setup();
  }

  @SuppressWarnings("unchecked")
  public static <T extends NativeModule> T module(String name) {
    // Unchecked: an unknown name gives null, and a wrong type fails with ClassCastException where
    // the caller assigns the result.
    return (T) app().getReactNativeHost().getReactInstanceManager().getCurrentReactContext().getNativeModule(name);
  }

  public static int placeWidget() {
    return shadowOf(AppWidgetManager.getInstance(app())).createWidget(PomoWatchWidgetProvider.class, R.layout.pomo_watch_widget);
  }

  public static View widgetView(int widgetId, int viewId) {
    return shadowOf(AppWidgetManager.getInstance(app())).getViewFor(widgetId).findViewById(viewId);
  }

  public static String widgetText(int widgetId, int viewId) {
    return ((TextView) widgetView(widgetId, viewId)).getText().toString();
  }

  /** The preferences that the bridge, the widget and the services share. */
  public static SharedPreferences bridgePrefs() {
    return app().getSharedPreferences("PomoWatchBridge", Context.MODE_PRIVATE);
  }

  public static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Takes every service start asked for so far and keeps those of the given class. */
  public static List<Intent> startedServices(Class<?> serviceClass) {
    List<Intent> intents = new ArrayList<>();
    // Each getNextStartedService removes the intent it returns, so this drains the queue: starts
    // of other classes are dropped too, and a later call sees only newer starts.
    for (Intent intent; (intent = shadowOf(app()).getNextStartedService()) != null; ) {
      if (intent.getComponent().getClassName().equals(serviceClass.getName())) {
        intents.add(intent);
      }
    }
    return intents;
  }

  /** A JS object as the bridge hands it over: keys and values in turn. */
  public static ReadableMap body(Object... keysAndValues) {
    Bundle bundle = new Bundle();
    // Even indexes are keys and odd ones are values, so body("timerValue", 60, "timerType",
    // "TIMER") puts the int 60 and the string TIMER; an odd count throws
    // ArrayIndexOutOfBoundsException.
    for (int i = 0; i < keysAndValues.length; i += 2) {
      String key = (String) keysAndValues[i];
      Object value = keysAndValues[i + 1];
      if (value instanceof Integer) {
        bundle.putInt(key, (Integer) value);
      } else if (value instanceof Boolean) {
        bundle.putBoolean(key, (Boolean) value);
      } else {
        // Anything that is not Integer or Boolean is cast to String, so other types throw
        // ClassCastException and null is stored as a null string.
        bundle.putString(key, (String) value);
      }
    }
    return Arguments.fromBundle(bundle);
  }
}
