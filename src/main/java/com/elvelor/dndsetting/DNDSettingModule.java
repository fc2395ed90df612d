/*
 * Exposes two promise-based methods to JavaScript under the name "DNDSettingBridge".
 * updateDNDSetting changes the system interruption filter only if the app holds notification
 * policy access, and resolves whether it did. turnOnDNDChange resolves true when that access is
 * already granted. Otherwise it opens the system access settings screen and resolves false at
 * once, so JavaScript must check again after the user comes back. The constructor stores the
 * context statically, caches the NotificationManager and registers the module for activity events.
 */
package com.elvelor.dndsetting;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.facebook.react.bridge.ActivityEventListener;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

public class DNDSettingModule extends ReactContextBaseJavaModule implements ActivityEventListener {

    /**
     * Static, so it holds the context of the most recently constructed module.
     */
    private static ReactApplicationContext reactContext;
    private static final String TAG = "PomoWatchBridge";
    private static final String EVENT_TAG = "com.elvelor.dndsetting.";
    /**
     * For example, this evaluates to "com.elvelor.dndsetting.callSettingDndUpdate".
     */
    public static final String CALL_SETTINGS_DND_UPDATE = EVENT_TAG + "callSettingDndUpdate";

    private static final int CHANGED_DND_SETTING = 0xFF;

    private Promise mPickerPromise;
    private NotificationManager mNotificationManager;

    DNDSettingModule(ReactApplicationContext context) {
        super(context);

        reactContext = context;
        mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The static context has to be assigned before it is used to register the listener.
        reactContext.addActivityEventListener(this);
    }

    
    @Override
    public String getName() {
        return "DNDSettingBridge";
    }


    @ReactMethod
    public void updateDNDSetting(Boolean isOnDND, Promise promise) {
        // setInterruptionFilter throws SecurityException without policy access, so the check runs
        // first and the promise resolves false instead.
        if(mNotificationManager.isNotificationPolicyAccessGranted()) {
            if(isOnDND) {
                //현재 DND가 켜져 있다면
                changeDND(NotificationManager.INTERRUPTION_FILTER_PRIORITY);
            } else {
                // INTERRUPTION_FILTER_ALL lets all notifications through, which turns Do Not
                // Disturb off.
                changeDND(NotificationManager.INTERRUPTION_FILTER_ALL);
            }
            promise.resolve(true);
        } else {
            promise.resolve(false);
        }
    }

    @ReactMethod
    public void turnOnDNDChange(Promise promise) {
        requestDoNotDisturbPermissionOrSetDoNotDisturbApi23AndUp(promise);
    }

    private void requestDoNotDisturbPermissionOrSetDoNotDisturbApi23AndUp(Promise promise) {


        if(mNotificationManager.isNotificationPolicyAccessGranted()) {
            //설정 접근 권한 O
            promise.resolve(true);

        }
        else {
          //설정 접근 권한 X
          Intent intent = new Intent(android.provider.Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS );

          //권한 요청
          intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
          // FLAG_ACTIVITY_NEW_TASK is required because the screen is started from a non-activity
          // context.
          reactContext.startActivity(intent);
          // Resolves before the user has acted, so false means only that access was missing when
          // the call was made.
          promise.resolve(false);
        }

    }

    private void changeDND(int interruptionFilter) {
        mNotificationManager.setInterruptionFilter(interruptionFilter);
    }


    private void requestDoNotDisturbPermissionOrSetDoNotDisturbApi23AndUpOld(Promise promise) {

        if (mNotificationManager.isNotificationPolicyAccessGranted()) {
            promise.resolve(true);
            return;
        }

        final Activity activity = getCurrentActivity();
        if (activity == null) {
            promise.reject(String.valueOf(false));
            return;
        }

        mPickerPromise = promise;

        try {
            Intent intent = new Intent(android.provider.Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivityForResult(intent, CHANGED_DND_SETTING);
        } catch (Exception e) {
            mPickerPromise.reject(String.valueOf(false));
            mPickerPromise = null;
        }
    }

    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent intent) {
    }

    @Override
    public void onNewIntent(Intent intent) {
      
          // Do nothing

    }
}
