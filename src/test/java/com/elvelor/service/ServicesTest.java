/*
 * Robolectric tests of the countdown and task-removal services. Events go through PomoWatchModule
 * as JS sends them, and the CountdownTimerService starts they cause are delivered by hand to one
 * service controller; its timer thread redraws the widget while the tests move the shadow clock
 * and wait in real time. JUnit makes a new instance for each test, so countdown starts null in
 * each.
 */
package com.elvelor.service;

import static com.elvelor.HostSteps.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Intent;

import com.elvelor.MainActivity;
import com.elvelor.R;
import com.elvelor.pomowatchwidget.PomoWatchModule;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ServicesTest {
  private PomoWatchModule bridge;
  private int widgetId;
  /**
   * Created from the first countdown start and then reused, so later starts reach the same running
   * service, as they would on a device.
   */
  private ServiceController<CountdownTimerService> countdown;

  @Before
  public void setUp() {
    launch();
    bridge = module("PomoWatchBridge");
  }

  /** Sends the event as JS would and runs the countdown service with what the widget asked of it. */
  private void event(String name, Object... body) {
    bridge.updateWatchEvent(name, body(body));
    runCountdown();
  }

  private void runCountdown() {
    idle();
    for (Intent intent : startedServices(CountdownTimerService.class)) {
      if (countdown == null) {
        countdown = Robolectric.buildService(CountdownTimerService.class, intent).create();
      }
      countdown.withIntent(intent).startCommand(0, 1);
    }
  }

  private String timerText() {
    return widgetText(widgetId, R.id.timerTxtView);
  }

  /** Moves the device clock on and waits for the countdown's timer thread to show the text. */
  private void assertShownAfter(int seconds, String expected) throws InterruptedException {
    ShadowSystemClock.advanceBy(Duration.ofSeconds(seconds));
    // The countdown redraws from another thread, so the text is polled every 50 ms for up to 5 s
    // of real time before the final check.
    for (long end = System.currentTimeMillis() + 5000; !expected.equals(timerText()) && System.currentTimeMillis() < end; ) {
      Thread.sleep(50);
    }
    assertEquals(expected, timerText());
  }

  /** Moves the device clock on past a tick and checks that the text stays. */
  private void assertFrozenAt(String expected) throws InterruptedException {
    ShadowSystemClock.advanceBy(Duration.ofSeconds(30));
    Thread.sleep(1500);
    assertEquals(expected, timerText());
  }

  @Test
  public void timerStartCountsTheWidgetDownToZero() throws InterruptedException {
    widgetId = placeWidget();
    event("timerInit", "timerCapacity", 1500, "timerType", "TIMER");
    event("timerStart", "timerValue", 2);
    assertNotNull(countdown);
    // timerValue 2 drops by one per one-second clock step: 00:01 after the first, 00:00 after the
    // second.
    assertShownAfter(1, "00:01");
    assertShownAfter(1, "00:00");
  }

  @Test
  public void pauseFreezesTheTimeAndStopCancelsTheCountdown() throws InterruptedException {
    widgetId = placeWidget();
    event("timerInit", "timerCapacity", 1500, "timerType", "TIMER");
    event("timerStart", "timerValue", 600);
    event("timerPause", "timerValue", 590);
    // 590 s is 9 × 60 + 50, so 09:50, and it must not move while paused.
    assertFrozenAt("09:50");

    event("timerStart", "timerValue", 590);
    // Restarted from 590, ten seconds later the widget shows 580 s, which is 09:40.
    assertShownAfter(10, "09:40");
    event("timerStop");
    // Stop resets the text to the full capacity, 1500 s as 25:00, and nothing counts down after
    // it.
    assertFrozenAt("25:00");
  }

  @Test
  public void newTimerWithoutDurationAndCancelWithoutIdsAreIgnored() throws InterruptedException {
    widgetId = placeWidget();
    event("timerInit", "timerCapacity", 1500, "timerType", "TIMER");
    event("timerStart", "timerValue", 2);
    int[] ids = {widgetId};
    // A new-timer intent with ids but no duration, then a cancel with no ids: neither may disturb
    // the running countdown, which still reaches 00:00.
    countdown.withIntent(new Intent(CountdownTimerService.INTENT_NEW_TIMER).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids))
        .startCommand(0, 2);
    countdown.withIntent(new Intent(CountdownTimerService.INTENT_CANCEL_TIMER)).startCommand(0, 3);
    assertShownAfter(2, "00:00");
  }

  @Test
  public void eventsWithNoWidgetPlacedStartNoCountdown() {
    event("timerStart", "timerValue", 60);
    // With no widget placed the countdown service is never asked to start, so the controller is
    // never built.
    assertNull(countdown);
  }

  @Test
  public void taskRemovedShutsTheWidgetDownAndStopsTheService() {
    widgetId = placeWidget();
    event("timerStart", "timerValue", 60, "timerType", "TIMER");
    AppKillCaptureService service = Robolectric.buildService(AppKillCaptureService.class).create().get();
    service.onTaskRemoved(new Intent(app(), MainActivity.class));
    runCountdown();
    assertEquals("com.elvelor.pomowatchwidget.receive.timerShutdown",
        bridgePrefs().getString("eventName", null));
    assertEquals(app().getString(R.string.appwidget_init_text), timerText());
    assertTrue(shadowOf(service).isStoppedBySelf());
  }
}
