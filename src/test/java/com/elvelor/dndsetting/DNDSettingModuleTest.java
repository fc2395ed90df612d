/*
 * Drives DNDSettingModule as JS would, with a recording Promise, while the shadow
 * NotificationManager decides whether notification policy access is granted. Each test starts from
 * the unfiltered state and checks both the answer and the filter change or settings screen that
 * follows.
 */
package com.elvelor.dndsetting;

import static com.elvelor.HostSteps.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import com.facebook.react.bridge.Promise;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DNDSettingModuleTest {
  private DNDSettingModule bridge;
  private NotificationManager notificationManager;
  /**
   * Holds the last answer: a Boolean from resolve or a "rejected ..." string from reject, so a
   * rejection fails any assertEquals against true or false.
   */
  private Object answer;

  /** Records what the module answers JS. */
  private final Promise promise = new Promise() {
    @Override
    public void resolve(Object value) {
      answer = value;
    }

    @Override
    public void reject(String message) {
      answer = "rejected " + message;
    }
  };

  @Before
  public void setUp() {
    launch();
    bridge = module("DNDSettingBridge");
    notificationManager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
    // Resetting to INTERRUPTION_FILTER_ALL makes every test begin with Do Not Disturb off, so any
    // later filter change is visible.
    notificationManager.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_ALL);
  }

  @Test
  public void updateDNDSettingSwitchesTheFilterWithAccess() {
    shadowOf(notificationManager).setNotificationPolicyAccessGranted(true);
    bridge.updateDNDSetting(true, promise);
    // With access granted the module resolves true and switches to priority-only; the call with
    // false then switches back to all.
    assertEquals(true, answer);
    assertEquals(NotificationManager.INTERRUPTION_FILTER_PRIORITY, notificationManager.getCurrentInterruptionFilter());

    bridge.updateDNDSetting(false, promise);
    assertEquals(NotificationManager.INTERRUPTION_FILTER_ALL, notificationManager.getCurrentInterruptionFilter());
  }

  @Test
  public void updateDNDSettingWithoutAccessChangesNothing() {
    shadowOf(notificationManager).setNotificationPolicyAccessGranted(false);
    bridge.updateDNDSetting(true, promise);
    assertEquals(false, answer);
    assertEquals(NotificationManager.INTERRUPTION_FILTER_ALL, notificationManager.getCurrentInterruptionFilter());
  }

  @Test
  public void turnOnDNDChangeResolvesTrueWithAccess() {
    shadowOf(notificationManager).setNotificationPolicyAccessGranted(true);
    bridge.turnOnDNDChange(promise);
    assertEquals(true, answer);
    // With access already granted no settings activity may be started.
    assertNull(shadowOf(app()).getNextStartedActivity());
  }

  @Test
  public void turnOnDNDChangeOpensTheAccessScreenWithoutAccess() {
    shadowOf(notificationManager).setNotificationPolicyAccessGranted(false);
    bridge.turnOnDNDChange(promise);
    assertEquals(false, answer);
    // Without access the module answers false and opens the notification policy access screen in a
    // new task instead.
    Intent opened = shadowOf(app()).getNextStartedActivity();
    assertEquals(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS, opened.getAction());
    assertTrue((opened.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
  }
}
