/*
 * Robolectric tests of the home-screen widget as PomoWatchModule drives it: each test launches the
 * app, places one widget, sends watch events as JS would, idles the main looper and reads the
 * widget's views back from the shadow AppWidgetManager. Icons and backgrounds are compared by the
 * resource id they were created from. Taps are checked in both app states: from the background
 * they must reach JS through PomoWatchHeadlessJsService, from the foreground not.
 */
package com.elvelor.pomowatchwidget;

import static com.elvelor.HostSteps.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvelor.MainActivity;
import com.elvelor.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPowerManager;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PomoWatchWidgetTest {
  private PomoWatchModule bridge;
  private int widgetId;

  @Before
  public void setUp() {
    launch();
    bridge = module("PomoWatchBridge");
    widgetId = placeWidget();
  }

  private void event(String name, Object... body) {
    bridge.updateWatchEvent(name, body(body));
    idle();
  }

  private String text(int viewId) {
    return widgetText(widgetId, viewId);
  }

  private int image(int viewId) {
    // getCreatedFromResId gives the drawable resource the image was loaded from, so icons compare
    // as R.drawable ids.
    return shadowOf(((ImageView) widgetView(widgetId, viewId)).getDrawable()).getCreatedFromResId();
  }

  private int background(int viewId) {
    return shadowOf(widgetView(widgetId, viewId).getBackground()).getCreatedFromResId();
  }

  private int visibility(int viewId) {
    return widgetView(widgetId, viewId).getVisibility();
  }

  private void tap(int viewId) {
    // Idling runs whatever the click posted to the main looper before anything is read.
    widgetView(widgetId, viewId).performClick();
    idle();
  }

  private void assertIdleLook() {
    assertEquals(app().getString(R.string.appwidget_init_text), text(R.id.timerTxtView));
    assertEquals(View.VISIBLE, visibility(R.id.logoGreyView));
    assertEquals(View.INVISIBLE, visibility(R.id.leftImgBtn));
    assertEquals(View.INVISIBLE, visibility(R.id.rightImgBtn));
  }

  /** Runs the headless JS service that a forwarded call asked for, and gives the task's event. */
  private String forwardedEvent() {
    // Exactly one start is required, so a tap that forwarded twice or not at all fails here; the
    // queue is drained for later calls.
    List<Intent> intents = startedServices(PomoWatchHeadlessJsService.class);
    assertEquals(1, intents.size());
    PomoWatchHeadlessJsService service =
        Robolectric.buildService(PomoWatchHeadlessJsService.class, intents.get(0)).create().startCommand(0, 1).get();
    assertEquals("PomoWatchWidgetTask", service.getTaskConfig(intents.get(0)).getTaskKey());
    return service.getTaskConfig(intents.get(0)).getData().getString("eventName");
  }

  @Test
  public void watchEventsFromJsRedrawTheWidget() {
    event("timerInit", "timerCapacity", 1500, "timerValue", 1500, "timerType", "TIMER", "taskTitle", "Write");
    // 1500 seconds shown as minutes and seconds: 1500 / 60 = 25 remainder 0, so 25:00.
    assertEquals("25:00", text(R.id.timerTxtView));
    assertEquals("Write", text(R.id.taskTitleTxt));
    assertEquals(R.drawable.ic_play_arrow, image(R.id.leftImgBtn));
    assertEquals(View.INVISIBLE, visibility(R.id.rightImgBtn));

    // An empty body is enough to turn the left button into pause and show stop on the right.
    event("timerStart");
    assertEquals(R.drawable.ic_pause_arrow, image(R.id.leftImgBtn));
    assertEquals(R.drawable.ic_stop_arrow, image(R.id.rightImgBtn));
    assertEquals(View.VISIBLE, visibility(R.id.rightImgBtn));

    event("timerPause", "timerValue", 600);
    assertEquals("10:00", text(R.id.timerTxtView));
    assertEquals(R.drawable.ic_play_arrow, image(R.id.leftImgBtn));
    assertEquals(View.VISIBLE, visibility(R.id.rightImgBtn));

    // A size change shows the new capacity, 300 s as 05:00, even though the timer was paused at
    // 600.
    event("timerChangeSize", "timerCapacity", 300);
    assertEquals("05:00", text(R.id.timerTxtView));

    event("timerShutdown");
    assertIdleLook();
    assertEquals(View.INVISIBLE, visibility(R.id.taskTitleTxt));
  }

  @Test
  public void themeTypeRedrawsEveryPlacedWidget() {
    // A second widget checks that the theme reaches every placed id, not only the one the helpers
    // read.
    int secondWidgetId = placeWidget();
    event("remoteTimerStart", "device", "desktop", "client", "osx", "timerValue", 90);
    assertEquals(R.drawable.ic_desktop_mac_black_18dp, image(R.id.leftImgBtn));
    assertEquals(R.drawable.rounded_corner, background(R.id.titleLayout));

    // A theme change is not a watch event, so the looper is idled by hand before the redraw is
    // read.
    bridge.updateThemeType("dark");
    idle();
    assertEquals(R.drawable.rounded_dark_corner, background(R.id.titleLayout));
    assertEquals(R.drawable.rounded_dark_corner_content, background(R.id.widgetContentLayout));
    assertEquals(app().getColor(R.color.darkTxtColor), ((TextView) widgetView(widgetId, R.id.timerTxtView)).getCurrentTextColor());
    assertEquals(R.drawable.ic_desktop_mac_white_18dp, image(R.id.leftImgBtn));
    assertEquals(R.drawable.rounded_dark_corner,
        shadowOf(widgetView(secondWidgetId, R.id.titleLayout).getBackground()).getCreatedFromResId());
  }

  @Test
  public void deviceIconFollowsDeviceClientAndTheme() {
    // Rows are theme, device, client and the expected left-button icon; the same widget is reused,
    // so each row overwrites the last.
    Object[][] cases = {
      {"light", "desktop", "web", R.drawable.ic_web_asset_black_18dp},
      {"light", "desktop", "linux", R.drawable.ic_desktop_windows_black_18dp},
      {"light", "mobile", "web", R.drawable.ic_phone_android_black_18dp},
      {"dark", "desktop", "web", R.drawable.ic_web_asset_white_18dp},
      {"auto", "desktop", "osx", R.drawable.ic_phone_android_white_18dp},
    };
    for (Object[] c : cases) {
      // The theme is set first, and the event's idle then redraws with it.
      bridge.updateThemeType((String) c[0]);
      event("remoteTimerStart", "device", c[1], "client", c[2]);
      assertEquals(c[0] + " " + c[1] + " " + c[2], c[3], image(R.id.leftImgBtn));
    }
  }

  @Test
  public void remoteTimerDisablesTheLeftButtonAndItsPauseHidesBoth() {
    event("remoteTimerStart", "device", "mobile", "timerValue", 90);
    // 90 s is 1 × 60 + 30, so 01:30.
    assertEquals("01:30", text(R.id.timerTxtView));
    assertFalse(widgetView(widgetId, R.id.leftImgBtn).isEnabled());
    assertEquals(R.drawable.ic_stop_arrow, image(R.id.rightImgBtn));

    event("remoteTimerPause");
    assertEquals(View.INVISIBLE, visibility(R.id.leftImgBtn));
    assertEquals(View.INVISIBLE, visibility(R.id.rightImgBtn));
  }

  @Test
  public void breakTimerShowsBreakTitleAndIcon() {
    event("timerInit", "timerCapacity", 300, "timerType", "BREAK", "taskTitle", "Write");
    // A BREAK timer shows the break title from the resources instead of the task title passed in.
    assertEquals(app().getString(R.string.break_timer_title), text(R.id.taskTitleTxt));
    assertEquals(R.drawable.ic_free_breakfast_black_18dp, image(R.id.leftImgBtn));
    assertEquals("05:00", text(R.id.timerTxtView));
  }

  @Test
  public void buttonTapsReachJsInTheBackground() {
    event("timerInit", "timerCapacity", 1500, "timerType", "TIMER");
    app().onAppBackgrounded();
    tap(R.id.leftImgBtn);
    // Checked before forwardedEvent, because running the stub service releases the wake lock that
    // the tap left held.
    assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
    assertEquals(PomoWatchWidgetProvider.CALL_TIMER_START_ACTION, forwardedEvent());

    event("timerStart");
    tap(R.id.rightImgBtn);
    // After timerStart the right button is stop, so its tap forwards the stop action.
    assertEquals(PomoWatchWidgetProvider.CALL_TIMER_STOP_ACTION, forwardedEvent());
  }

  @Test
  public void buttonTapsAreNotForwardedInTheForeground() {
    event("timerStart", "timerType", "TIMER");
    app().onAppForegrounded();
    tap(R.id.leftImgBtn);
    assertTrue(startedServices(PomoWatchHeadlessJsService.class).isEmpty());
  }

  @Test
  public void tapOnTimerTextOpensTheApp() {
    event("timerInit", "timerCapacity", 1500);
    tap(R.id.timerTxtView);
    assertEquals(MainActivity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
  }

  @Test
  public void firstWidgetShowsIdleLookAndUpdateAsksJsToSync() {
    event("timerStart", "timerValue", 60);
    // setClass makes the broadcast explicit to the provider; ENABLED must bring back the idle look
    // even though a timer had started.
    app().sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED).setClass(app(), PomoWatchWidgetProvider.class));
    idle();
    assertIdleLook();

    app().onAppBackgrounded();
    // An UPDATE for the placed id while backgrounded asks JS to sync through the headless service
    // and leaves the idle look in place.
    app().sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setClass(app(), PomoWatchWidgetProvider.class)
        .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {widgetId}));
    idle();
    assertEquals(PomoWatchWidgetProvider.CALL_TIMER_SYNC_ACTION, forwardedEvent());
    assertIdleLook();
  }
}
