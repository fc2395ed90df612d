/*
 * Runs a home-screen countdown timer widget whose whole look comes from state stored in the
 * "PomoWatchBridge" SharedPreferences file. Broadcasts arrive in onReceive. dispatchReceiveAction
 * sends "receive" actions on to CountdownTimerService as new, reset or cancel requests, and passes
 * "call" actions to a headless JS service. onUpdate then redraws every instance. Each redraw reads
 * the stored event name, timer type, values, theme, device and client, and builds one RemoteViews
 * from them. Button taps broadcast "call" actions back to this same provider, so dispatch must run
 * before the redraw for preferences written there to show.
 */
package com.elvelor.pomowatchwidget;

import android.app.ActivityManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;

import com.facebook.react.HeadlessJsTaskService;
import com.elvelor.MainActivity;
import com.elvelor.R;
import com.elvelor.service.CountdownTimerService;

import java.util.List;

/**
 * Each widget instance gets the same view, because the state lives in one shared preference file
 * rather than per widget id.
 */
public class PomoWatchWidgetProvider extends AppWidgetProvider {

  /**
   * Used only as the log tag. The preference file name below is written as its own literal, so
   * renaming one does not rename the other.
   */
  private static final String TAG = "PomoWatchBridge";
  /**
   * Routing prefix: dispatchReceiveAction tests actions against this plus "receive" or "call". An
   * action constant that does not start with it is neither forwarded to the timer service nor to
   * JS.
   */
  private static final String EVENT_TAG = "com.elvelor.pomowatchwidget.";

  /**
   * Values expected in the "timerType" preference. BREAK_TYPE swaps the task title for the break
   * title and shows a disabled break icon instead of play/pause.
   */
  public static final String TIMER_TYPE = "TIMER";
  public static final String BREAK_TYPE = "BREAK";
  /**
   * Values expected in the "themeType" preference, which defaults to light. AUTO keeps the light
   * backgrounds and colours but leaves the white break and phone icons.
   */
  public static final String AUTO_THEME_TYPE = "auto";
  public static final String DARK_THEME_TYPE = "dark";
  public static final String LIGHT_THEME_TYPE = "light";

  private static final String MAIN_TIMER_SELECTED = "mainTimerSelected";
  public static int curCount = 0;

  public static boolean endServiceFlag = false;

  /**
   * Incoming state events. The one stored under "eventName" picks which layout branch
   * getUpdateWidgetState draws.
   */
  public static final String RECEIVE_TIMER_INIT_ACTION = "com.elvelor.pomowatchwidget.receive.timerInit";
  public static final String RECEIVE_TIMER_START_ACTION = "com.elvelor.pomowatchwidget.receive.timerStart";
  public static final String RECEIVE_TIMER_PAUSE_ACTION = "com.elvelor.pomowatchwidget.receive.timerPause";
  public static final String RECEIVE_TIMER_STOP_ACTION = "com.elvelor.pomowatchwidget.receive.timerStop";
  public static final String RECEIVE_TIMER_RESTORE_ACTION = "com.elvelor.pomowatchwidget.receive.timerRestore";
  public static final String RECEIVE_TIMER_SHUT_DOWN_ACTION = "com.elvelor.pomowatchwidget.receive.timerShutdown";
  public static final String RECEIVE_TIMER_CLEAR_ACTION = "com.elvelor.pomowatchwidget.receive.timerClear";
  public static final String RECEIVE_TIMER_UPDATE_TASK_ACTION = "com.elvelor.pomowatchwidget.receive.timerUpdateTask";
  public static final String RECEIVE_TIMER_CHANGE_SIZE_ACTION = "com.elvelor.pomowatchwidget.receive.timerChangeSize";

  public static final String RECEIVE_THEME_TYPE_UPDATE_ACTION = "com.elvelor.pomowatchwidget.receive.themeTypeChange";

  /**
   * Outgoing requests produced by widget buttons. callHeadlessJSTaskService passes the action
   * string unchanged as the JS "eventName" extra.
   */
  public static final String CALL_TIMER_START_ACTION = "com.elvelor.pomowatchwidget.callTimerStart";
  public static final String CALL_TIMER_PAUSE_ACTION = "com.elvelor.pomowatchwidget.callTimerPause";
  public static final String CALL_TIMER_STOP_ACTION = "com.elvelor.pomowatchwidget.callTimerStop";
  public static final String CALL_TIMER_SYNC_ACTION = "com.elvelor.pomowatchwidget.callTimerSync";
  public static final String CALL_TIMER_RESUME_ACTION = "com.elvelor.pomowatchwidget.callTimerResume";

  /**
   * Remote-timer requests. Of these, only the stop action is wired to a button in
   * getUpdateWidgetState.
   */
  public static final String CALL_REMOTE_TIMER_START_ACTION = "com.elvelor.pomowatchwidget.callRemoteTimerStart";
  public static final String CALL_REMOTE_TIMER_PAUSE_ACTION = "com.elvelor.pomowatchwidget.callRemoteTimerPause";
  public static final String CALL_REMOTE_TIMER_STOP_ACTION = "com.elvelor.pomowatchwidget.callRemoteTimerStop";
  public static final String CALL_REMOTE_TIMER_SYNC_ACTION = "com.elvelor.pomowatchwidget.callRemoteTimerSync";
  public static final String CALL_REMOTE_TIMER_RESUME_ACTION = "com.elvelor.pomowatchwidget.callRemoteTimerResume";

  public static final String RECEIVE_REMOTE_TIMER_START_ACTION = "com.elvelor.pomowatchwidget.receive.remoteTimerStart";
  public static final String RECEIVE_REMOTE_TIMER_PAUSE_ACTION = "com.elvelor.pomowatchwidget.receive.remoteTimerPause";
  public static final String RECEIVE_REMOTE_TIMER_STOP_ACTION = "com.elvelor.pomowatchwidget.receive.remoteTimerStop";
  public static final String RECEIVE_REMOTE_TIMER_CLEAR_ACTION = "com.elvelor.pomowatchwidget.receive.remoteTimerClear";

  /**
   * Takes a count of seconds and keeps only minutes and seconds, dropping whole hours through the
   * modulo. For example, 3725 gives 62 minutes, then 62 % 60 = 2, so the result is "02:05"; 1500
   * gives "25:00".
   */
  public static String getShowableTimeFormat(int time){
    int minutes = (time / 60) % 60;
    int second = time % 60;
    return String.format("%02d:%02d", minutes, second);
  }


  /**
   * Builds a fresh RemoteViews on every call, so any view property a branch does not set falls
   * back to what the layout declares. Missing preferences default to empty strings, 0 and false,
   * and an empty eventName lands in the idle default branch.
   */
  private static RemoteViews getUpdateWidgetState(Context context){
    RemoteViews rv = buildRemoteView(context);
    SharedPreferences sharedPreferences = context.getSharedPreferences("PomoWatchBridge", Context.MODE_PRIVATE);
    String taskTitle = sharedPreferences.getString("taskTitle", "");
    String eventName = sharedPreferences.getString("eventName", "");
    String client = sharedPreferences.getString("client", "");
    String device = sharedPreferences.getString("device", "");
    String timerType = sharedPreferences.getString("timerType", "");
    int timerValue = sharedPreferences.getInt("timerValue", 0);
    int timerCapacity = sharedPreferences.getInt("timerCapacity", 0);
    boolean isTimerActive = sharedPreferences.getBoolean("isTimerActive", false);
    boolean isTimerPaused = sharedPreferences.getBoolean("isTimerPaused", false);

    String themeType = sharedPreferences.getString("themeType", LIGHT_THEME_TYPE);

    // These defaults serve the light and auto themes; only the dark branch replaces backgrounds
    // and text colours.
    int backGroundDrawableID = R.drawable.rounded_corner;
    int contentBackGroundDrawableID = R.drawable.rounded_corner_content;
    int txtViewTextColor = R.color.txtTimerTitleColor;
    int txtTimerViewTextColor = R.color.txtTimerColor;

    // Icon of the device running a remote timer
    int deviceIconRes = R.drawable.ic_phone_android_white_18dp;
    int breakIconRes = R.drawable.ic_free_breakfast_white_18dp;

    // A break always shows the break title string, whatever task title was stored.
    if (timerType.equals(BREAK_TYPE)) {
      taskTitle = context.getResources().getString(R.string.break_timer_title);
    }
    // Icon selection: a "desktop" device maps client "web" to the web icon, "osx" to the Mac icon,
    // and any other client to the Windows icon. Any non-desktop device, including an empty one,
    // gets the phone icon.
    switch (themeType) {
      case AUTO_THEME_TYPE:
        break;
      case LIGHT_THEME_TYPE:
        breakIconRes = R.drawable.ic_free_breakfast_black_18dp;
        if ("desktop".equals(device)) {
            switch (client) {
              case "web":
                deviceIconRes = R.drawable.ic_web_asset_black_18dp;
                break;
              case "osx":
                deviceIconRes = R.drawable.ic_desktop_mac_black_18dp;
                break;
              default:
                deviceIconRes = R.drawable.ic_desktop_windows_black_18dp;
                break;
            }
        } else {
          deviceIconRes = R.drawable.ic_phone_android_black_18dp;
        }
        break;
      case DARK_THEME_TYPE:
        if ("desktop".equals(device)) {
           switch (client) {
              case "web":
                deviceIconRes = R.drawable.ic_web_asset_white_18dp;
                break;
              case "osx":
                deviceIconRes = R.drawable.ic_desktop_mac_white_18dp;
                break;
              default:
                deviceIconRes = R.drawable.ic_desktop_windows_white_18dp;
                break;
            }
        } else {
          deviceIconRes = R.drawable.ic_phone_android_white_18dp;
        }

        backGroundDrawableID = R.drawable.rounded_dark_corner;
        contentBackGroundDrawableID = R.drawable.rounded_dark_corner_content;
        txtViewTextColor = R.color.darkTxtColor;
        txtTimerViewTextColor = R.color.darkTxtColor;
        break;
      default:
        break;
    }

    // Backgrounds for the dark and light themes
    rv.setInt(R.id.titleLayout, "setBackgroundResource", backGroundDrawableID);
    rv.setInt(R.id.widgetContentLayout, "setBackgroundResource", contentBackGroundDrawableID);

    // Shown by default here; only the idle default branch hides it again.
    rv.setInt(R.id.taskTitleTxt, "setVisibility", View.VISIBLE);
    rv.setTextColor(R.id.taskTitleTxt, context.getResources().getColor(txtViewTextColor));
    rv.setTextViewText(R.id.taskTitleTxt, taskTitle);
    // Resets the normal timer size on every build, because the idle branch shrinks it to
    // widget_empty_text. getDimension returns pixels, which is why the unit is COMPLEX_UNIT_PX.
    rv.setTextViewTextSize(R.id.timerTxtView, TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.widget_timer_text));

    // Tapping the title, timer text or logo opens MainActivity.
    Intent intent = new Intent(context, MainActivity.class);

    PendingIntent pendingIntent;
    // From Android 12, a PendingIntent must declare mutability, hence FLAG_IMMUTABLE there. Older
    // versions use FLAG_UPDATE_CURRENT. Both use request code 0.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
    } else {
      pendingIntent =PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }


    // The outer layouts start disabled so only the child views react to taps. The idle branch
    // re-enables them and gives them the open-app intent.
    rv.setBoolean(R.id.titleLayout, "setEnabled", false);
    rv.setBoolean(R.id.contentLayout, "setEnabled", false);

    rv.setOnClickPendingIntent(R.id.taskTitleTxt, pendingIntent);
    rv.setOnClickPendingIntent(R.id.timerTxtView, pendingIntent);
    rv.setOnClickPendingIntent(R.id.logoGreyView, pendingIntent);
    // Branches on the last event stored by the app, not on the broadcast currently being handled.
    switch (eventName) {
      // Ready state: the timer shows the full capacity, for example 1500 gives "25:00". Stop is
      // INVISIBLE rather than GONE, so it keeps its space. For a break, the left button shows a
      // disabled icon and gets no click intent.
      case RECEIVE_TIMER_INIT_ACTION:
      case RECEIVE_TIMER_STOP_ACTION:
        rv.setInt(R.id.logoGreyView, "setVisibility", View.GONE);
        rv.setInt(R.id.rightImgBtn, "setVisibility", View.INVISIBLE);
        rv.setInt(R.id.leftImgBtn, "setVisibility", View.VISIBLE);
        rv.setInt(R.id.taskTitleTxt, "setVisibility", View.VISIBLE);
        if (timerType.equals(BREAK_TYPE)) {
          rv.setImageViewResource(R.id.leftImgBtn, breakIconRes);
          rv.setBoolean(R.id.leftImgBtn, "setEnabled", false);
        } else {
          rv.setImageViewResource(R.id.leftImgBtn, R.drawable.ic_play_arrow);
          rv.setOnClickPendingIntent(R.id.leftImgBtn, getPendingIntent(context, R.id.leftImgBtn, CALL_TIMER_START_ACTION));
          rv.setBoolean(R.id.leftImgBtn, "setEnabled", true);
        }
        rv.setTextColor(R.id.timerTxtView, context.getResources().getColor(txtTimerViewTextColor));
        rv.setTextViewText(R.id.timerTxtView, getShowableTimeFormat(timerCapacity));
        break;
      // Running state: this branch sets no timer text, so the text is whatever the layout holds
      // for this new RemoteViews. Left pauses (except during a break), and right stops.
      case RECEIVE_TIMER_START_ACTION:
        rv.setTextColor(R.id.timerTxtView, context.getResources().getColor(txtTimerViewTextColor));
        rv.setInt(R.id.logoGreyView, "setVisibility", View.GONE);
        rv.setInt(R.id.rightImgBtn, "setVisibility", View.VISIBLE);
        rv.setInt(R.id.leftImgBtn, "setVisibility", View.VISIBLE);
        rv.setInt(R.id.taskTitleTxt, "setVisibility", View.VISIBLE);
        if (timerType.equals(BREAK_TYPE)) {
          rv.setImageViewResource(R.id.leftImgBtn, breakIconRes);
          rv.setBoolean(R.id.leftImgBtn, "setEnabled", false);
        } else {
          rv.setImageViewResource(R.id.leftImgBtn, R.drawable.ic_pause_arrow);
          rv.setOnClickPendingIntent(R.id.leftImgBtn, getPendingIntent(context, R.id.leftImgBtn, CALL_TIMER_PAUSE_ACTION));
          rv.setBoolean(R.id.leftImgBtn, "setEnabled", true);
        }

        rv.setImageViewResource(R.id.rightImgBtn, R.drawable.ic_stop_arrow);
        rv.setOnClickPendingIntent(R.id.rightImgBtn, getPendingIntent(context, R.id.rightImgBtn, CALL_TIMER_STOP_ACTION));
        rv.setBoolean(R.id.rightImgBtn, "setEnabled", true);
        break;
      // Paused state shows the stored remaining timerValue. The left button always resumes through
      // CALL_TIMER_START_ACTION, without the break check used in the other local branches.
      case RECEIVE_TIMER_PAUSE_ACTION:
        rv.setInt(R.id.logoGreyView, "setVisibility", View.GONE);
        rv.setInt(R.id.rightImgBtn, "setVisibility", View.VISIBLE);
        rv.setInt(R.id.leftImgBtn, "setVisibility", View.VISIBLE);
        rv.setInt(R.id.taskTitleTxt, "setVisibility", View.VISIBLE);
        rv.setTextColor(R.id.timerTxtView, context.getResources().getColor(txtTimerViewTextColor));
        rv.setTextViewText(R.id.timerTxtView, getShowableTimeFormat(timerValue));

        rv.setImageViewResource(R.id.leftImgBtn, R.drawable.ic_play_arrow);
        rv.setOnClickPendingIntent(R.id.leftImgBtn, getPendingIntent(context, R.id.leftImgBtn, CALL_TIMER_START_ACTION));
        rv.setBoolean(R.id.leftImgBtn, "setEnabled", true);

        rv.setImageViewResource(R.id.rightImgBtn, R.drawable.ic_stop_arrow);
        rv.setOnClickPendingIntent(R.id.rightImgBtn, getPendingIntent(context, R.id.rightImgBtn, CALL_TIMER_STOP_ACTION));
        rv.setBoolean(R.id.rightImgBtn, "setEnabled", true);

        break;
      // Only the timer text is set, to the capacity. Buttons and logo keep their layout defaults.
      case RECEIVE_TIMER_CHANGE_SIZE_ACTION:
        rv.setTextViewText(R.id.timerTxtView, getShowableTimeFormat(timerCapacity));
        break;
      // A timer running on another device: the left slot shows that device's icon and is disabled,
      // so only the remote stop action is offered.
      case RECEIVE_REMOTE_TIMER_START_ACTION:
        rv.setInt(R.id.logoGreyView, "setVisibility", View.GONE);
        rv.setInt(R.id.rightImgBtn, "setVisibility", View.VISIBLE);
        rv.setInt(R.id.leftImgBtn, "setVisibility", View.VISIBLE);
        rv.setInt(R.id.taskTitleTxt, "setVisibility", View.VISIBLE);

        rv.setImageViewResource(R.id.leftImgBtn, deviceIconRes);
        rv.setBoolean(R.id.leftImgBtn, "setEnabled", false);

        rv.setTextViewText(R.id.taskTitleTxt, taskTitle);

        rv.setImageViewResource(R.id.rightImgBtn, R.drawable.ic_stop_arrow);
        rv.setOnClickPendingIntent(R.id.rightImgBtn, getPendingIntent(context, R.id.rightImgBtn, CALL_REMOTE_TIMER_STOP_ACTION));
        rv.setBoolean(R.id.rightImgBtn, "setEnabled", true);
        rv.setTextColor(R.id.timerTxtView, context.getResources().getColor(txtTimerViewTextColor));
        rv.setTextViewText(R.id.timerTxtView, getShowableTimeFormat(timerValue));

        break;
      // Hides both buttons but leaves logo and title visibility at layout defaults.
      case RECEIVE_REMOTE_TIMER_PAUSE_ACTION:
        rv.setTextColor(R.id.timerTxtView, context.getResources().getColor(txtTimerViewTextColor));
        rv.setTextViewText(R.id.timerTxtView, getShowableTimeFormat(timerValue));
        rv.setInt(R.id.rightImgBtn, "setVisibility", View.INVISIBLE);
        rv.setInt(R.id.leftImgBtn, "setVisibility", View.INVISIBLE);
        break;
      // An update event stored as eventName leaves the view as the common setup built it.
      case AppWidgetManager.ACTION_APPWIDGET_UPDATE:
        break;
      // Idle state for shutdown, clears, remote stop and any unknown or empty event. It shows grey
      // placeholder text and the logo, and makes the whole widget a tap target for MainActivity.
      case RECEIVE_TIMER_SHUT_DOWN_ACTION:
      case RECEIVE_REMOTE_TIMER_STOP_ACTION:
      case RECEIVE_REMOTE_TIMER_CLEAR_ACTION:
      case RECEIVE_TIMER_CLEAR_ACTION:
      default:
        rv.setTextViewTextSize(R.id.timerTxtView, TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.widget_empty_text));
        rv.setTextColor(R.id.timerTxtView, context.getResources().getColor(R.color.txtGreyColor));
        rv.setTextViewText(R.id.timerTxtView, context.getResources().getString(R.string.appwidget_init_text));
        rv.setInt(R.id.logoGreyView, "setVisibility", View.VISIBLE);
        rv.setInt(R.id.taskTitleTxt, "setVisibility", View.INVISIBLE);
        rv.setInt(R.id.leftImgBtn, "setVisibility", View.INVISIBLE);
        rv.setInt(R.id.rightImgBtn, "setVisibility", View.INVISIBLE);
        rv.setOnClickPendingIntent(R.id.titleLayout, pendingIntent);
        rv.setOnClickPendingIntent(R.id.contentLayout, pendingIntent);
        rv.setBoolean(R.id.titleLayout, "setEnabled", true);
        rv.setBoolean(R.id.contentLayout, "setEnabled", true);
        break;
    }
    return rv;
  }


  private static void updateAppWidget(Context context,
                                      AppWidgetManager appWidgetManager,
                                      int appWidgetId) {
    // Replaces the entire view of one widget id with the state built from the shared preferences.
    appWidgetManager.updateAppWidget(appWidgetId, getUpdateWidgetState(context));
  }

  /**
   * Explicit broadcast back to this provider carrying the button's action. The view id is the
   * request code, so the left and right buttons get separate PendingIntents. The action also
   * differs between requests, which keeps play and pause intents for the same view apart.
   */
  private static PendingIntent getPendingIntent(Context context, int viewId, String action) {
    Intent transIntent = new Intent(context, PomoWatchWidgetProvider.class);
    transIntent.setAction(action);
    transIntent.putExtra("viewId", viewId);
    return PendingIntent.getBroadcast(context, viewId, transIntent, PendingIntent.FLAG_IMMUTABLE);
  }

  /**
   * Pushes a bare layout, with none of the stored state applied, to every instance of this
   * provider. It does this only when at least one instance exists.
   */
  private static void updateWidgetState(Context context){
    AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context.getApplicationContext());
    ComponentName watchWidget = new ComponentName(context.getApplicationContext(), PomoWatchWidgetProvider.class);
    int[] appWidgetIds = appWidgetManager.getAppWidgetIds(watchWidget);
    RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.pomo_watch_widget);

    if (appWidgetIds != null && appWidgetIds.length > 0) {
      appWidgetManager.updateAppWidget(watchWidget, rv);
    }

  }

  /**
   * Every redraw starts from this empty layout.
   */
  public static RemoteViews buildRemoteView(Context context) {
    return new RemoteViews(context.getPackageName(), R.layout.pomo_watch_widget);
  }

  /**
   * All ids receive the same view, since getUpdateWidgetState reads only global preferences.
   */
  @Override
  public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
      if (appWidgetIds != null && appWidgetIds.length > 0) {
        // Perform this loop procedure for each widget that belongs to this provider
        for (int appWidgetId : appWidgetIds) {
          updateAppWidget(context, appWidgetManager, appWidgetId);
        }
      }

  }
  @Override
  public void onEnabled(Context context) {
  }

  /**
   * Overload with an extra action argument. It does not match the framework's onUpdate signature,
   * so the framework does not call it, and its body is empty.
   */
  public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds, String action) {
  }
    @Override
    public void onReceive(Context context, Intent intent) {

      // The base class handles the standard widget broadcasts first, so for
      // ACTION_APPWIDGET_UPDATE onUpdate runs here and again after dispatch.
      super.onReceive(context, intent);
      Context applicationContext = context.getApplicationContext();
      AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(applicationContext);
      ComponentName watchWidget = new ComponentName(applicationContext, PomoWatchWidgetProvider.class);
      int[] appWidgetIds = appWidgetManager.getAppWidgetIds(watchWidget);

      String action = intent.getAction();
      Log.d(TAG, "action:  " + action);
      // Nothing is dispatched or redrawn when no widget instance is placed, so timer service
      // requests and JS calls from buttons are dropped then.
      if (appWidgetIds != null && appWidgetIds.length > 0) {
          dispatchReceiveAction(applicationContext, appWidgetIds, action);
          onUpdate(applicationContext, appWidgetManager, appWidgetIds);
      }

  }

  @Override
  public void onDeleted (Context context, int[] appWidgetIds) {

  }

  @Override
  public void onDisabled (Context context) {
  }


  /**
   * Reads timerValue once up front and passes it to the start and pause requests. strCase replaces
   * a null action with "", because switching on a null String throws.
   */
  private void dispatchReceiveAction (Context applicationContext, int[] appWidgetIds, String action) {
    SharedPreferences sharedPreferences = applicationContext.getSharedPreferences("PomoWatchBridge", Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = sharedPreferences.edit();
    int timerValue = sharedPreferences.getInt("timerValue", 0);
    String strCase = (action != null) ? action : "";

    Log.e(TAG, action);
    // A system update also asks JS to sync. Its action does not start with EVENT_TAG, so none of
    // the branches below run for it.
    if (AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(action)) {
      callHeadlessJSTaskService(applicationContext, CALL_TIMER_SYNC_ACTION);
    }

    // When the first instance is placed, the event is set to shutdown so the redraw shows the idle
    // state. apply() updates the in-memory preferences at once, so the onUpdate that follows
    // already reads the new value.
    if (AppWidgetManager.ACTION_APPWIDGET_ENABLED.equals(action)) {
      editor.putString("eventName", RECEIVE_TIMER_SHUT_DOWN_ACTION);
      editor.apply();
    } else if ( action.startsWith(EVENT_TAG + "receive")) {
      // Local and remote variants of each event lead to the same timer service request.
      switch (strCase)
      {
        case  RECEIVE_REMOTE_TIMER_PAUSE_ACTION:
        // Pause sends ACTION_RESET_WIDGET with the stored remaining seconds as the duration.
        case RECEIVE_TIMER_PAUSE_ACTION: pauseTimerService(applicationContext, appWidgetIds, timerValue);
          break;
        case RECEIVE_REMOTE_TIMER_START_ACTION:
        case RECEIVE_TIMER_START_ACTION:
          // Start sends ACTION_NEW_TIMER with the stored remaining seconds, so resuming after a
          // pause continues from timerValue.
          startTimerService(applicationContext, appWidgetIds, timerValue);
          break;
        case RECEIVE_REMOTE_TIMER_STOP_ACTION:
        case RECEIVE_REMOTE_TIMER_CLEAR_ACTION:
        case RECEIVE_TIMER_STOP_ACTION:
        case RECEIVE_TIMER_CLEAR_ACTION:
        case RECEIVE_TIMER_INIT_ACTION:
        case RECEIVE_TIMER_SHUT_DOWN_ACTION:
          // Every stop, clear, init or shutdown event cancels the countdown service.
          stopTimerService(applicationContext, appWidgetIds);
          break;
        default:
          // Other receive actions, such as task update, size change and theme change, reach this
          // branch and only cause the redraw in onReceive.
          Log.e("", "no case");
          break;
      }
    } else if (action.startsWith(EVENT_TAG + "call")) {
      // Button presses arrive here and go to JS, which is expected to answer with a receive
      // broadcast that updates the stored state.
      callHeadlessJSTaskService(applicationContext, action);
    }
  }

  /**
   * The widget ids travel with the request so the service knows which instances to update.
   */
  private void startTimerService(Context context, int[] appWidgetIds, int timerValue){

    if (appWidgetIds != null && appWidgetIds.length > 0) {
      Intent it = new Intent(context.getApplicationContext(), CountdownTimerService.class);

      it.setAction("com.elvelor.pomowatchwidget.ACTION_NEW_TIMER");
      it.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
      it.putExtra("com.elvelor.pomowatchwidget.DURATION", timerValue);
      context.startService(it);
    }
  }

  private void pauseTimerService(Context context, int[]appWidgetIds, int timerValue){
    if (appWidgetIds != null && appWidgetIds.length > 0) {

      Intent it = new Intent(context.getApplicationContext(), CountdownTimerService.class);
      it.setAction("com.elvelor.pomowatchwidget.ACTION_RESET_WIDGET");
      it.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
      it.putExtra("com.elvelor.pomowatchwidget.DURATION", timerValue);

      context.startService(it);
    }

  }

  private void stopTimerService(Context context, int[]appWidgetIds) {
    if (appWidgetIds != null && appWidgetIds.length > 0) {

      Intent it = new Intent(context.getApplicationContext(), CountdownTimerService.class);
      it.setAction("com.elvelor.pomowatchwidget.ACTION_CANCEL_TIMER");

      it.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
      context.startService(it);
    }

  }

  /**
   * Events reach JS only when the "isBackground" preference is true; otherwise they are dropped.
   * An exception from starting the service is logged as an error.
   */
  private void callHeadlessJSTaskService(Context applicationContext, String eventName) {
      // Read on every call, so the flag takes effect for the next event without restarting
      // anything.
      SharedPreferences sharedPreferences = applicationContext.getSharedPreferences("PomoWatchBridge", Context.MODE_PRIVATE);

      boolean isBackground = sharedPreferences.getBoolean("isBackground", false);
      if (isBackground) {
        try {

          Log.d(TAG, "callHeadlessJSTaskService:  " + eventName);
          Intent myIntent = new Intent(applicationContext, PomoWatchHeadlessJsService.class);
          myIntent.putExtra("eventName", eventName);
          applicationContext.startService(myIntent);
          // Holds a wake lock so the device stays awake long enough for the headless JS task to
          // run.
          HeadlessJsTaskService.acquireWakeLockNow(applicationContext);
        } catch (Exception err) {
          Log.e(TAG, "callHeadlessJSTaskService failed: " + eventName, err);
        }
      }

  }

  /**
   * Returns true unless a process with foreground importance lists this package in its pkgList.
   * The result starts as true, so an empty list gives true.
   */
  private boolean isAppInBackground(Context context) {
    boolean isInBackground = true;
    ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
    List<ActivityManager.RunningAppProcessInfo> runningProcesses = am.getRunningAppProcesses();
    for (ActivityManager.RunningAppProcessInfo processInfo : runningProcesses) {
      if (processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
        for (String activeProcess : processInfo.pkgList) {
          if (activeProcess.equals(context.getPackageName())) {
            isInBackground = false;
          }
        }
      }
    }
    return isInBackground;
  }

  /**
   * Checks the process name instead of pkgList. A null process list counts as not in the
   * foreground, and the loop stops at the first foreground process whose name equals the package
   * name.
   */
  private boolean isAppOnForeground(Context context) {
    ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
    List<ActivityManager.RunningAppProcessInfo> appProcesses =
      activityManager.getRunningAppProcesses();
    if (appProcesses == null) {
      return false;
    }
    final String packageName = context.getPackageName();
    Log.d(TAG, "packageName:  " + packageName);
    for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
      if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND && appProcess.processName.equals(packageName)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Same test as isAppInBackground: any foreground process whose pkgList contains this package
   * makes the result false.
   */
  private boolean isAppIsInBackground(Context context) {
    boolean isInBackground = true;
    ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
    List<ActivityManager.RunningAppProcessInfo> runningProcesses = am.getRunningAppProcesses();
    for (ActivityManager.RunningAppProcessInfo processInfo : runningProcesses) {
      if (processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
        for (String activeProcess : processInfo.pkgList) {
          if (activeProcess.equals(context.getPackageName())) {
            isInBackground = false;
          }
        }
      }
    }

    return isInBackground;
  }
}
