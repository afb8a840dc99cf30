/*
 * Publishes device state into the widget root's variable store: battery level and state code,
 * power-save type, today's screen-use hours and minutes, and a screen-state flag with its text.
 * Battery readings are posted onto the engine worker thread on resume and on each notification
 * passed to onNotify. The screen-state check runs directly in resume and, when the flag is set,
 * posts a screen-time query onto the worker handler. State kept across calls is the last plug
 * value, the last screen check time and the cached BatteryManager, and each battery state change
 * ends with widgetRoot.requestRender.
 */
package app.updater;

import app.engine.data.DoubleVariable;
import app.engine.data.StringVariable;

import timing.TimeChecker;

import util.ScreenTimeUtil;
import util.EngineUtils;
import util.EngineWorkerThreadManager;
import util.EffectEngineLog;
import util.DeviceUtils;

import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.provider.Settings;

import com.cymerio.secure.screentimeusagestats.TimeStatsHelper;
import com.vivo.effectengine.EngineWidgetRoot;
import com.vivo.effectengine.FormatUtils;
import com.vivo.effectengine.R;

/**
 * 系统设备状态实时信息
 * 包括：电池、省电模式、息屏时间、屏幕状态
 */
public class DeviceVariableUpdater extends BaseUpdater {

  /**
   * 屏幕状态检测间隔时间
   */
  private static final long SCREEN_CHECK_INTERVAL = 30 * 1000;
  /**
   * 电池
   */
  private DoubleVariable batteryStateVar, batteryLevelVar, batteryTypeVar;

  /**
   * 息屏时间
   */
  private DoubleVariable screenHourVar, screenMinuteVar;
  private StringVariable screenOffTextVar;

  /**
   * 屏幕状态
   */
  private DoubleVariable screenStateVar;

  private EngineWidgetRoot widgetRoot;
  private TimeStatsHelper timeStatsHelper;
  private long todayScreenTime;
  private int screenHour;
  private int screenMinute;
  private int[] screenTimes;
  /**
   * Version code of the package checked in getPenWriteVersion, or -1 when it is not installed;
   * read once in the constructor and used by isBatteryLow to pick the low-battery threshold.
   */
  private int penWriteVersion;

  /**
   * 屏幕状态
   */
  private boolean screenOn;
  /**
   * 最近一次屏幕状态检测时间
   */
  private long lastScreenCheck = 0;

  /**
   * Fetched on the first updateBattery call and reused afterwards.
   */
  private BatteryManager batteryManager;


  /**
   * 充电状态
   * -1 未初始化
   * 0 没充电
   */
  private int lastPlugged = -1;


  public DeviceVariableUpdater(EngineWidgetRoot widgetRoot) {
    super("SystemDeviceVariableUpdater", widgetRoot.getContext());


    this.widgetRoot = widgetRoot;


    // Each variable is bound by name into widgetRoot's variable store, so anything reading these
    // names from the store sees the values set by the update methods.
    batteryStateVar = new DoubleVariable("battery_state", this.widgetRoot.getVariables());
    batteryLevelVar = new DoubleVariable("battery_level", this.widgetRoot.getVariables());
    batteryTypeVar = new DoubleVariable("battery_type", this.widgetRoot.getVariables());
    screenHourVar = new DoubleVariable("screen_hour", this.widgetRoot.getVariables());
    screenMinuteVar = new DoubleVariable("screen_minute", this.widgetRoot.getVariables());
    screenStateVar = new DoubleVariable("screen_state", this.widgetRoot.getVariables());
    screenOffTextVar = new StringVariable("screen_off_text", this.widgetRoot.getVariables());


    penWriteVersion = getPenWriteVersion(this.widgetRoot.getContext());

  }


  @Override
  public void resume() {
    super.resume();
    EffectEngineLog.logInfo("SystemDeviceVariableUpdater", "resume SystemDeviceVariableUpdater");

    // The battery query is posted to the worker thread, while the screen-state check runs on the
    // calling thread and posts its own screen-time query only when the flag is set.
    postBatteryUpdate();
    updateScreenState();
  }

  /**
   * 省电模式
   */
  private int getPowerSaveType(Context context) {
    // The secure setting wins whenever it exists: secure 2 with system 1 returns 2 from the first
    // branch, secure 2 with system 2 returns 2 from the second, and a missing secure value (-1)
    // returns the system value, which itself defaults to 1.
    int powerSaveType = Settings.Secure.getInt(context.getContentResolver(), "power_save_type", -1);
    int systemPowerSaveType = Settings.System.getInt(context.getContentResolver(), "power_save_type", 1);
    if (powerSaveType != -1 && systemPowerSaveType != powerSaveType) {
      return powerSaveType;
    } else {
      return powerSaveType == -1 ? systemPowerSaveType : powerSaveType;
    }
  }


  private void postScreenTimeUpdate() {
    widgetRoot.getEngineWorkerThread().getHandler().post(this::updateScreenTime);
  }


  private boolean isBatteryLow(int batteryLevel) {
    // An absent package gives -1, so the 15 threshold applies; for example, level 18 counts as low
    // only on version 2067 or later.
    if (penWriteVersion >= 2067) {
      return batteryLevel <= 20;
    } else {
      return batteryLevel <= 15;
    }
  }

  /**
   * 更新息屏时间
   */
  private void updateScreenTime() {
    timeStatsHelper = new TimeStatsHelper(widgetRoot.getContext(), TimeStatsHelper.TYPE_TODAY);
    todayScreenTime = ScreenTimeUtil.getTotalUsedTime(timeStatsHelper);
    // splitDuration returns hours at index 0 and minutes at index 1 for today's total usage.
    screenTimes = FormatUtils.splitDuration(todayScreenTime, widgetRoot.getContext());
    screenHour = screenTimes[0];
    screenMinute = screenTimes[1];
    // 每次更新的时候判断分和小时不能都为0
    if (screenHour == 0 && screenMinute == 0) {
      // A total under one minute, read as 0 h 0 min, is published as 0 h 1 min.
      screenHourVar.setValue(screenHour);
      screenMinuteVar.setValue(1d);
    } else {
      screenHourVar.setValue(screenHour);
      screenMinuteVar.setValue(screenMinute);
    }

    EffectEngineLog.logDebug("SystemDeviceVariableUpdater", "handleScreenTime mScreen_hour:" + screenHour + ", mScreen_min:" + screenMinute + "");
  }


  private void onBatteryChanged(Intent intent) {
    if (intent != null && Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction())) {

      // The plug extra is 0 on battery; a missing extra reads as -1, which also differs from 0 and
      // so counts as powered.
      int plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
      int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
      boolean power = plugged != 0;

      // A missing level (-1) leaves battery_level untouched here; values above 100 are stored as
      // 100.
      if (level != -1) {
        batteryLevelVar.setValue(level >= 100 ? 100 : level);
      }

      // On the first broadcast lastPlugged is -1, so the refresh runs when the plug value differs
      // from -1; once a value is stored, the first operand makes every later broadcast refresh the
      // state.
      if (lastPlugged != -1 || plugged != lastPlugged) {
        lastPlugged = plugged;
        updateBatteryState(level, power);
      }

    } else { // 省电模式变化监听
      // A power-save change triggers a full re-read through updateBattery, which also refreshes
      // battery_type.
      if (intent != null && "power_save_type".equals(intent.getAction())) {
        postBatteryUpdate();
      }
    }
  }


  private void updateBattery() {

    try {

      if (batteryManager == null) {
        batteryManager = (BatteryManager) widgetRoot.getContext().getSystemService(Context.BATTERY_SERVICE);
      }

      // Only the CHARGING status counts as charging, so any other status, including a full one,
      // goes through the not-charging branch of updateBatteryState.
      int level = batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
      int ac = batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_STATUS);
      boolean charging = BatteryManager.BATTERY_STATUS_CHARGING == ac;

      updateBatteryState(level, charging);
      batteryTypeVar.setValue(getPowerSaveType(widgetRoot.getContext()));

    } catch (Exception ex) {
      EffectEngineLog.logError("SystemDeviceVariableUpdater", ex.getMessage());
    }
  }

  /**
   * @param level    电量
   * @param charging 是否在充电
   */
  private void updateBatteryState(int level, boolean charging) {
    String val;
    int valInt;
    // A negative level skips the level variable but still selects a state below; battery_state
    // codes are 0 Normal, 1 Charging, 2 BatteryLow and 3 BatteryFull.
    if (level >= 0) {
      batteryLevelVar.setValue(level >= 100 ? 100 : level);
    }
    if (charging) { // 充电中
      if (level >= 100) {  // 充满电
        val = "BatteryFull";
        valInt = 3;
      } else {
        val = "Charging";
        valInt = 1;
      }
    } else { // 没充电
      if (isBatteryLow(level)) { // 低电量
        val = "BatteryLow";
        valInt = 2;
      } else {
        val = "Normal";
        valInt = 0;
      }
    }
    batteryStateVar.setValue(valInt);

    if (widgetRoot != null) {
      // A failure in the widget root's battery callback is swallowed so the render request still
      // runs.
      try {
        widgetRoot.onRefreshBatteryInfo(val, charging, level);
      } catch (Exception e) {
      }
      widgetRoot.requestRender();
    }
  }

  private void postBatteryUpdate() {
    widgetRoot.getEngineWorkerThread().getHandler().post(this::updateBattery);
  }


  private void updateScreenState() {
    try {
      screenOn = ScreenTimeUtil.isTimeManagerOpen(widgetRoot.getContext());

      int curState = screenOn ? 1 : 0;

      // Returns early when the last check falls within the interval and the state matches the
      // stored screen_state; a state change or an expired window falls through and restamps
      // lastScreenCheck.
      if (TimeChecker.INSTANCE.isWithinLimitCopy(lastScreenCheck, SCREEN_CHECK_INTERVAL) && curState == screenStateVar.getValue()) {
        return;
      }

      lastScreenCheck = System.currentTimeMillis();
      screenStateVar.setValue(curState);

      // When set, negative or absent hour and minute values, such as the -1 written by the other
      // branch, become 0 h 1 min until the posted screen-time query writes real figures.
      if (screenOn) {
        screenOffTextVar.setValue(" ");
        if (screenHourVar.getValue() == null || screenHourVar.getValue() < 0) {
          screenHourVar.setValue(0d);
        }
        if (screenMinuteVar.getValue() == null || screenMinuteVar.getValue() < 0) {
          screenMinuteVar.setValue(1d);
        }
        postScreenTimeUpdate();
      } else {
        // -1 in both variables marks the cleared state, which the branch above checks for.
        screenHourVar.setValue(-1d);
        screenMinuteVar.setValue(-1d);
        screenOffTextVar.setValue(widgetRoot.getContext().getString(R.string.widget_time_manager_close));
      }
      EffectEngineLog.logDebug("SystemDeviceVariableUpdater", "curScreenTimeValues mScreen_hour:" + screenHourVar.getValue() + ", mScreen_min:" +
              screenMinuteVar.getValue() + "");
    } catch (Exception ex) {
      EffectEngineLog.logError("SystemDeviceVariableUpdater", ex.getMessage());
    }

  }


  // 充电状态，省电模式变化监听
  @Override
  public void onNotify(Context context, final Intent intent, final Object obj) {
    try {
      // Broadcast handling moves off the calling thread onto EngineWorkerThreadManager's handler;
      // a failure to post is only logged.
      EngineWorkerThreadManager.getHandler().post(() -> onBatteryChanged(intent));
    } catch (Exception ex) {
      EffectEngineLog.logError("SystemDeviceVariableUpdater", ex.getMessage());
    }
  }


  public int getPenWriteVersion(Context context) {


    // Returns the installed version code, or -1 when the package is absent, which isBatteryLow
    // treats like an older version.
    boolean installed = EngineUtils.isPackageInstalled(context, "com.vivo.penwrite");

    if (installed) {
      return DeviceUtils.getVersionCode(context, "com.vivo.penwrite");
    } else {
      return -1;
    }
  }

}
