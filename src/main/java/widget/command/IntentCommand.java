/*
 * Launches an activity or sends a broadcast when the command performs, using the target described
 * by an IntentTask parsed from XML. The intent is built by start, or lazily by perform, and then
 * reused. prepare pauses the command until attach or detach clears the flag. perform first handles
 * payment and theme edit-mode targets by fixed package and class pairs. It then sends widget roots
 * through jumpToWidget, which installs or redirects missing apps and adds per-target extras, while
 * other roots start the intent directly. An exception in perform falls back to a broadcast of the
 * task's action.
 */
package widget.command;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.text.TextUtils;

import app.intentrouter.IntentTask;
import app.intentrouter.QuickPayManager;

import com.vivo.effectengine.EngineWidgetRoot;
import com.vivo.effectengine.data.EditableBean;
import com.vivo.effectengine.data.updater.health.HealthDeeplinkUtils;
import com.vivo.effectengine.data.updater.health.HealthUtils;
import com.vivo.effectengine.widget.WidgetBundleInfo;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

import util.DataStore;
import util.EffectEngineLog;
import util.EngineUtils;
import util.EngineWorkerThreadManager;
import util.GsonUtils;
import util.IntentJumpUtils;

/**
 * Intent command, handle Intent command, will launch a Activity or send a Broadcast
 */
public class IntentCommand extends BaseCommand {
    /**
     * Built on the first perform if still null, and rebuilt on each start. It stays null when
     * jumpInfo cannot build an intent.
     */
    private Intent intent;
    /**
     * Parsed once in the constructor; its package, class, action, flags and params drive every
     * branch below.
     */
    private IntentTask jumpInfo;
    /**
     * Set by prepare and cleared by attach and detach; while true, perform returns at once.
     */
    private boolean paused = false;

    public IntentCommand(EngineWidgetRoot root, Element e) {
        super(root);
        // IntentTask.fromXml reads the target from the element; the intent itself is built later
        // by start or perform.
        this.jumpInfo = IntentTask.fromXml(e);
    }

    /**
     * This method is used to get system global setting value by key
     * @param key the key of value
     * @return value by key
     */
    public static String getGlobalString(Context context, String key) {
        // Returns "" if the lookup throws, and null when the setting does not exist, as
        // Settings.Global.getString does.
        String var = "";
        try {
            ContentResolver cr = context.getContentResolver();
            var = Settings.Global.getString(cr, key);
        } catch (Exception e) {
            EffectEngineLog.logErrorWithThrowable("IntentCommand", "getGlobalString", e);
        }
        return var;
    }

    /**
     * Handles a widget-root jump using jumpInfo's package and class rather than the intent's
     * component. Most branches either launch something else and return, or add extras to intent
     * and fall through to the shared startActivity at the end. Any exception, including a bad
     * number in params, is logged and ends the jump.
     */
    private void jumpToWidget(Intent intent, EngineWidgetRoot root) {
        try {
            String packageName = jumpInfo.packageName;
            String className = jumpInfo.className;
            EffectEngineLog.logInfo("IntentCommand", "handleWidgetJump, packageName:" + packageName + ",className" + className);

            // The dialer target is started as built, without the install check below.
            if (TextUtils.equals(IntentTask.dialerPackage, packageName)) {
                root.startActivity(intent);
                return;
            } else if (TextUtils.equals("com.vivo.familycare.local", packageName)) {
                IntentJumpUtils.openTimeManager(root.getContext());
                return;
            }

            // 判断应用是否安装
            if (!IntentJumpUtils.isPackageInstalled(root.getContext(), packageName)) {

                if (TextUtils.equals(IntentTask.weatherPackage, packageName)) {
                    // 安装天气
                    IntentJumpUtils.installSystemApk(root.getContext(),
                            "system/custom/app/BBKWeather/BBKWeather.apk", packageName);
                } else if (TextUtils.equals(IntentTask.clockPackage, packageName)) {
                    // 安装时钟
                    IntentJumpUtils.installSystemApk(root.getContext(),
                            "system/custom/app/BBKTimer/BBKTimer.apk", packageName);
                } else if (TextUtils.equals(IntentTask.calendarPackage, packageName)) {
                    // 安装日历
                    IntentJumpUtils.installSystemApk(root.getContext(),
                            "system/custom/app/VivoCalendar/VivoCalendar.apk", packageName);
                } else {
                    if (TextUtils.equals(IntentTask.healthPackage, packageName)) {
                        IntentJumpUtils.installApkOrOpenStore(root.getContext(),
                                HealthUtils.PACKAGE_NAME_OF_HEALTH, "/system/custom/app/ihealth/ihealth.apk");
                        return;
                    }
                    IntentJumpUtils.jumpToAppStoreDetail(root.getContext(), packageName);
                }
            } else {
                // The health activity is opened through a deeplink helper fed with params, not
                // through intent.
                if (TextUtils.equals(IntentTask.healthPackage, packageName)
                        && TextUtils.equals(IntentTask.healthActivity, className)) {
                    HealthDeeplinkUtils.handlerIntentTagJumpCommand(root.getContext(),
                            jumpInfo.params);
                    return;
                } else if (TextUtils.equals(IntentTask.clockPackage, packageName)
                        && TextUtils.equals(IntentTask.clockTimerActivity, className)
                        && !TextUtils.isEmpty(jumpInfo.params)) {
                    // params must be a decimal integer. For example "2" puts extra 2 under the
                    // clock index key, while a non-number throws and the outer catch ends the jump
                    // without launching.
                    int param = Integer.parseInt(jumpInfo.params);
                    intent.putExtra(IntentTask.clockIndexExtra, param);
                } else if (TextUtils.equals(IntentTask.weatherPackage, packageName)
                        && TextUtils.equals(IntentTask.weatherActivity, className)) {
                    // params 1, 2 and 3 pick the air, PM 2.5 and UV index URL variables. A
                    // non-empty URL is opened as a view intent on a new task instead of intent. An
                    // empty URL, or any other params, falls through and starts intent unchanged.
                    if (TextUtils.equals("1", jumpInfo.params)) {
                        String stringValue = EngineUtils.getStringValue(
                                "weather_air_url", root.getVariables());
                        if (!TextUtils.isEmpty(stringValue)) {
                            Intent intent1 = new Intent(Intent.ACTION_VIEW, Uri.parse(stringValue));
                            intent1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                    | Intent.FLAG_ACTIVITY_SINGLE_TOP
                                    | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            root.startActivity(intent1);
                            return;
                        }
                    } else if (TextUtils.equals("2", jumpInfo.params)) {
                        String stringValue = EngineUtils.getStringValue(
                                "weather_pm_2_5_url",
                                root.getVariables());
                        if (!TextUtils.isEmpty(stringValue)) {
                            Intent intent1 = new Intent(Intent.ACTION_VIEW, Uri.parse(stringValue));
                            intent1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                    | Intent.FLAG_ACTIVITY_SINGLE_TOP
                                    | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            root.startActivity(intent1);
                            return;
                        }
                    } else if (TextUtils.equals("3", jumpInfo.params)) {
                        String stringValue = EngineUtils.getStringValue(
                                "weather_uv_index_url", root.getVariables());
                        if (!TextUtils.isEmpty(stringValue)) {
                            Intent intent1 = new Intent(Intent.ACTION_VIEW, Uri.parse(stringValue));
                            intent1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                    | Intent.FLAG_ACTIVITY_SINGLE_TOP
                                    | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            root.startActivity(intent1);
                            return;
                        }
                    }
                } else if (TextUtils.equals(IntentTask.themePackage, packageName)
                        && TextUtils.equals(IntentTask.attendanceActivity, className)) {
                    // Reads a boolean meta-data flag of the theme package. Edit info is attached
                    // only when that flag is false or the widget id is "test"; otherwise the
                    // method logs and returns without launching.
                    boolean themeSupport = EngineUtils.getBooleanMetaData(
                            root.getContext().getPackageManager(), "com.evmerel.theme",
                            "theme_support_transparent_widget");
                    if (!themeSupport || TextUtils.equals("test", root.getWidgetId())) {
                        // Edit info is stored per XML path hash; an empty value logs an error and
                        // stops the jump.
                        String widgetEditInfo = DataStore.getData(root.getXmlPathHashCode());

                        if (TextUtils.isEmpty(widgetEditInfo)) {
                            EffectEngineLog.logError("IntentCommand", "widgetEditInfo is null !");
                            return;
                        }
                        // Refreshes numeric values in the stored JSON from the current variables
                        // before sending it; see updateEditInfo.
                        widgetEditInfo = updateEditInfo(widgetEditInfo);
                        String uuid = DataStore.getUuid(root.getXmlPathHashCode());

                        // This block is reached only when the flag is false or the widget id is
                        // "test", so this branch means both a test id and a true flag. It packs
                        // everything into one JSON bundle under "value", with an empty background
                        // alpha.
                        if (themeSupport && TextUtils.equals("test", root.getWidgetId())) {
                            Map param = new HashMap();
                            param.put("path", root.getXmlPath());
                            param.put("widget_edit_info", widgetEditInfo);
                            param.put("widgetId", root.getWidgetId());
                            param.put("widget_background_alpha", "");
                            String paramJson = GsonUtils.toJson(param);
                            WidgetBundleInfo bundleInfo = new WidgetBundleInfo(widgetEditInfo,
                                    paramJson, root.getWidgetWidthCellNum(),
                                    root.getWidgetHeightCellNum());
                            String bundleJson = GsonUtils.toJson(bundleInfo);
                            intent.putExtra("value", bundleJson);
                        } else {
                            // Flag false: each field goes in its own extra, including the uuid
                            // stored for the same path hash.
                            intent.putExtra("widgetPath", root.getXmlPath());
                            intent.putExtra("widgetEditInfo", widgetEditInfo);

                            intent.putExtra("widgetWidthCellNum", root.getWidgetWidthCellNum());
                            intent.putExtra("widgetHeightCellNum", root.getWidgetHeightCellNum());

                            intent.putExtra("uuid", uuid);
                            intent.putExtra("widgetId", root.getWidgetId());
                            EffectEngineLog.logInfo("IntentCommand", "uuid:" + uuid);
                            EffectEngineLog.logInfo("IntentCommand",
                                    "widgetWidthCellNum:" + root.getWidgetWidthCellNum()
                                            + ", widgetHeightCellNum:"
                                            + root.getWidgetHeightCellNum());

                            EffectEngineLog.logInfo("IntentCommand",
                                    "widgetPath:" + root.getXmlPath());
                            EffectEngineLog.logInfo("IntentCommand", "editInfo:" + widgetEditInfo);
                        }
                    } else {
                        EffectEngineLog.logInfo("IntentCommand",
                                "theme_support_transparent_widget is true !");
                        return;
                    }
                }
                // Shared launch for installed targets that did not return above, carrying any
                // extras the branches added.
                root.startActivity(intent);
                EffectEngineLog.logInfo("IntentCommand",
                        intent.getComponent().getPackageName() + "--------"
                                + intent.getComponent().getClassName());
            }
        } catch (Exception ex) {
            EffectEngineLog.logError("IntentCommand", "handleWidgetJump ex:" + ex.getMessage());
        }
    }

    @Override
    protected void perform() {
        if (paused) {
            return;
        }

        try {
            // Covers the case where start has not run yet.
            if (intent == null) {
                intent = jumpInfo.buildIntent(root);
            }

            // A null intent means jumpInfo could not build one. Outside the "test" widget id, the
            // package's launcher intent is started with the task's flags instead, and nothing
            // happens if the package is empty or has no launcher activity. With id "test", the
            // flow continues with a null intent.
            if (intent == null && !TextUtils.equals("test", root.getWidgetId())) {
                // 意味着当前版本不支持此intent,直接打开程序
                String packageName = jumpInfo.packageName;
                EffectEngineLog.logInfo("IntentCommand", "exception packageName:" + packageName);
                if (!TextUtils.isEmpty(packageName)) {
                    Intent intent1 = root.getContext().getPackageManager()
                            .getLaunchIntentForPackage(packageName);
                    if (intent1 != null) {
                        intent1.addFlags(jumpInfo.flags);
                        root.startActivity(intent1);
                    }
                }
                return;
            }

            String packageName = jumpInfo.packageName;
            String className = jumpInfo.className;
            EffectEngineLog.logInfo("IntentCommand", "packageName:" + packageName + ",className:"
                    + className);
            // Four payment package and class pairs share one pattern. A widget root broadcasts the
            // target to this app, and any other root posts a QuickPayManager call on the engine
            // worker thread with a fixed code per pair. The intent is not started for them, and
            // errors inside the posted task are only logged.
            if (TextUtils.equals(IntentTask.wechatPackage, packageName)
                    && TextUtils.equals(IntentTask.scanActivity, className)) {
                if (root.isWidget()) {
                    sendJumpBroadcast(packageName, className);
                } else {
                    // Posted rather than run inline, so perform returns before the payment call
                    // runs, and its failures never reach the outer catch.
                    EngineWorkerThreadManager.getHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // 调用支付平台代码处理
                                QuickPayManager quickPayManager = QuickPayManager.getInstance(root
                                        .getEngineContext());

                                quickPayManager.startFunction(5, false);
                            } catch (Exception e) {
                                EffectEngineLog.logError("IntentCommand", "start pay service error : " + e);
                            }
                        }
                    });
                }
                return;
            } else if (TextUtils.equals(IntentTask.wechatPackage, packageName)
                    && TextUtils.equals(IntentTask.walletActivity, className)) {
                if (root.isWidget()) {
                    sendJumpBroadcast(packageName, className);
                } else {
                    EngineWorkerThreadManager.getHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // 调用支付平台代码处理
                                QuickPayManager quickPayManager = QuickPayManager.getInstance(root
                                        .getEngineContext());

                                quickPayManager.startFunction(-10, false);
                            } catch (Exception e) {
                                EffectEngineLog.logError("IntentCommand", "start pay service error : " + e);
                            }
                        }
                    });
                }
                return;
            } else if (TextUtils.equals(IntentTask.alipayPackage, packageName)
                    && TextUtils.equals(IntentTask.alipayScanActivity, className)) {
                if (root.isWidget()) {
                    sendJumpBroadcast(packageName, className);
                } else {
                    EngineWorkerThreadManager.getHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // 调用支付平台代码处理
                                QuickPayManager quickPayManager = QuickPayManager.getInstance(root
                                        .getEngineContext());

                                quickPayManager.startFunction(10, false);
                            } catch (Exception e) {
                                EffectEngineLog.logError("IntentCommand", "start pay service error : " + e);
                            }
                        }
                    });
                }
                return;
            } else if (TextUtils.equals(IntentTask.alipayPackage, packageName)
                    && TextUtils.equals(IntentTask.alipayFastStartActivity, className)) {
                if (root.isWidget()) {
                    sendJumpBroadcast(packageName, className);
                } else {
                    EngineWorkerThreadManager.getHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // 调用支付平台代码处理
                                QuickPayManager quickPayManager = QuickPayManager.getInstance(root
                                        .getEngineContext());

                                quickPayManager.startFunction(-5, false);
                            } catch (Exception e) {
                                EffectEngineLog.logError("IntentCommand", "start pay service error : " + e);
                            }
                        }
                    });
                }
                return;
            } else if (TextUtils.equals(IntentTask.themePackage, packageName)
                    && TextUtils.equals(IntentTask.editModeActivity, className)) {
                // The theme edit-mode target is ignored in widget roots and while the root is
                // already in edit mode.
                if (root.isWidget()) {
                    return;
                }

                if (root.mIsEditMode) {
                    return;
                }

                if (intent != null) {

                    // Adds the current page id and the lock screen resource id read from global
                    // settings, with resource type 1. A failed start is logged here, so the outer
                    // broadcast fallback does not run.
                    intent.putExtra("current_pageid", root.getCurrentPageId());

                    String lockScreenResId = getGlobalString(root.getContext(),
                            "lock_screen_theme_resid");
                    intent.putExtra("resId", lockScreenResId);
                    intent.putExtra("resType", 1);
                    try {
                        root.startActivity(intent);
                    } catch (Exception e) {
                        EffectEngineLog.logDebug("IntentCommand", "start activity error, ex:" + e.getMessage());
                    }
                }
                return;
            }

            // All other targets: widget roots go through the install checks and extras in
            // jumpToWidget, and other roots start the intent as built.
            if (root.isWidget()) {
                jumpToWidget(intent, root);
            } else {
                root.startActivity(intent);
            }
        } catch (Exception ex) {
            EffectEngineLog.logDebug("IntentCommand", "start activity error, ex:" + ex.getMessage());
            // Fallback for any exception above: a broadcast with the task's action, limited to its
            // package when one is set.
            if (jumpInfo != null) {
                Intent intent = new Intent(jumpInfo.action);
                if (!TextUtils.isEmpty(jumpInfo.packageName)) {
                    intent.setPackage(jumpInfo.packageName);
                }
                root.getContext().sendBroadcast(intent);
            } else {
                root.getContext().sendBroadcast(intent);
            }
        }
    }

    /**
     * Prepare command, forbid execute this command
     */
    @Override
    public void prepare() {
        super.prepare();
        paused = true;
    }

    /**
     * Rebuild the intent from the jump info
     */
    @Override
    public void start() {
        // Rebuilt on every start, replacing any intent that perform built lazily.
        if (jumpInfo != null) {
            intent = jumpInfo.buildIntent(root);
        }
    }

    /**
     * Allow execute this command
     */
    @Override
    public void attach() {
        paused = false;
    }

    /**
     * Allow execute this command
     */
    @Override
    public void detach() {
        super.detach();
        paused = false;
    }

    public String updateEditInfo(String widgetEditInfo) {
        // A null list yields "", which the caller then sends as the edit info.
        List<EditableBean> list = GsonUtils.fromJsonList(widgetEditInfo, EditableBean.class);
        if (list == null) {
            return "";
        }
        for (int i = 0; i < list.size(); i ++) {
            EditableBean bean = list.get(i);
            // Only type 1 beans with a key are refreshed. The key's numeric variable is read and
            // truncated to long, so 12.7 becomes 12; all other beans are written back unchanged.
            if (bean.getType() == 1) {
                if (!TextUtils.isEmpty(bean.getCurrNumKey())) {
                    long num = (long) EngineUtils
                            .getNumberValue(bean.getCurrNumKey(), root.getVariables());
                    bean.setCurrNum(num);
                }
            }
        }
        return GsonUtils.toJson(list);
    }

    /**
     * Sends the jump target as a broadcast to this application
     * @param packageName package to jump to
     * @param className activity to jump to
     */
    public void sendJumpBroadcast(String packageName, String className) {
        // The broadcast is limited to this application's own package, so only this app receives
        // it; the target app is not contacted directly.
        Intent intent = new Intent();
        intent.putExtra("JumpPackageName", packageName);
        intent.putExtra("JumpClassName", className);
        intent.setAction("com.vivo.effectEngine.jump");
        intent.setPackage(root.getContext().getPackageName());
        EffectEngineLog.logInfo("IntentCommand", "sendJumpBroadcast");
        root.getContext().sendBroadcast(intent);
    }
}
