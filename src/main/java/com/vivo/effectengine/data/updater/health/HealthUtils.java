/*
 * Handles all contact with the health app. Boolean flags come from a content-provider call that
 * returns a Bundle, and sport and menstruation data come from provider queries whose JSON column
 * is decoded with Gson. Version support comes from the app's manifest meta-data, and pages open
 * through view or launch intents. The flag and data reads turn a null context, a null Bundle or
 * cursor, empty JSON or any exception into false or null. Observers are registered on the same
 * URIs the queries read, and HealthDeeplinkUtils uses the deeplink constants.
 */
package com.vivo.effectengine.data.updater.health;

import util.EffectEngineLog;
import util.IntentJumpUtils;
import util.GsonUtils;
import util.OsVersionUtils;

import app.intentrouter.IntentTask;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

public class HealthUtils {
    private static final String TAG = "HealthUtils";

    /**
     * Keys read from the Bundle returned by the provider call; a missing key reads as false.
     */
    private static final String PRIVACY_STATE = "PRIVACY_STATE";
    private static final String ASSISTANT_SWITCH_STATE = "ASSISTANT_SWITCH_STATE";
    /**
     * Base of the query URIs and, parsed alone, the target of the provider call.
     */
    private static final String HEALTH_AUTHORITY = "content://com.vivo.health.external.provider";
    private static final String URI_STRING_SPORT = HEALTH_AUTHORITY + "/getSportData";
    private static final String URI_STRING_MENSTRUATION = HEALTH_AUTHORITY + "/getMenstruationData";
    /**
     * Parsed once and shared by the queries and the observer registrations.
     */
    private static final Uri URI_SPORT = Uri.parse(URI_STRING_SPORT);
    private static final Uri URI_MENSTRUATION = Uri.parse(URI_STRING_MENSTRUATION);
    /**
     * The query methods read the JSON string from this column.
     */
    private static final String COLUMN_SPORT_DATA = "COLUMN_SPORT_DATA";
    private static final String COLUMN_MENSTRUATION_DATA = "COLUMN_MENSTRUATION_DATA";
    public static final String PACKAGE_NAME_OF_HEALTH = IntentTask.healthPackage;

    /**
     * HealthDeeplinkUtils uses these as jumpUri targets, with the main page as its fallback.
     */
    public static final String DEEPLINK_HEALTH_MAIN = "sporthealth://health-h5.vendor.example/openApp?to=main&from=launcher";
    public static final String DEEPLINK_STEP_DETAIL = "sporthealth://health-h5.vendor.example/openApp?to=stepDetail&param_from=daily_activity_widget&param_page_from=launcher";
    public static final String DEEPLINK_DISTANCE_DETAIL = "sporthealth://health-h5.vendor.example/openApp?to=distanceDetail&param_from=daily_activity_widget&param_page_from=launcher";
    public static final String DEEPLINK_CALORIE_DETAIL = "sporthealth://health-h5.vendor.example/openApp?to=calorieDetail&param_from=daily_activity_widget&param_page_from=launcher";
    public static final String DEEPLINK_MENSTRUATION_DETAIL_FROM = "sporthealth://health-h5.vendor.example/openApp?to=menstruationDetail&from=launcher";
    public static final String DEEPLINK_DAILY_ACTIVITY_DETAIL = "sporthealth://health-h5.vendor.example/openApp?to=dailyActivityDetail&param_from=daily_activity_widget&param_page_from=launcher";
    public static final String DEEPLINK_STAND_DETAIL = "sporthealth://health-h5.vendor.example/openApp?to=standDetail&param_from=daily_activity_widget&param_page_from=launcher";
    public static final String DEEPLINK_MEDIUM_HIGH_INTENSITY_DETAIL = "sporthealth://health-h5.vendor.example/openApp?to=mediumHighIntensityDetail&param_from=daily_activity_widget&param_page_from=launcher";
    public static final String DEEPLINK_CLIMB_DETAIL = "sporthealth://health-h5.vendor.example/openApp?to=climbDetail&param_from=daily_activity_widget&param_page_from=launcher";
    public static final String DEEPLINK_MENSTRUATION_SETTING_FROM = "sporthealth://health-h5.vendor.example/openApp?to=menstruationSetting&from=launcher";

    /**
     * 获取传感器计步开关
     *
     * @param context
     * @return
     */
    public static boolean getAssistantState(Context context) {
        if (context == null) {
            return false;
        }
        try {
            ContentResolver contentResolver = context.getContentResolver();
            // Consent and the step switch come from one provider call with an empty method name. Each
            // read makes its own call. As in getPrivateState, an exception thrown here gives false.
            Bundle bundle = contentResolver.call(Uri.parse(HEALTH_AUTHORITY), "", null, null);
            if (bundle == null) {
                return false;
            }
            return bundle.getBoolean(ASSISTANT_SWITCH_STATE, false);
        } catch (Exception e) {
            EffectEngineLog.logInfo(TAG, "getAssistantState, ex:" + e.getMessage());
            return false;
        }
    }

    /**
     * 获取健康隐私条约同意状态
     *
     * @param context
     * @return
     */
    public static boolean getPrivateState(Context context) {
        if (context == null) {
            return false;
        }
        try {
            ContentResolver contentResolver = context.getContentResolver();
            // Same call as getAssistantState, read with another key, so asking for both flags
            // costs two provider calls.
            Bundle bundle = contentResolver.call(Uri.parse(HEALTH_AUTHORITY), "", null, null);
            if (bundle == null) {
                return false;
            }
            return bundle.getBoolean(PRIVACY_STATE, false);
        } catch (Exception e) {
            EffectEngineLog.logInfo(TAG, "getPrivateState, ex:" + e.getMessage());
            return false;
        }
    }

    /**
     * 获取健康运动数据
     * @param context
     * @return
     */
    public static SportAndBodyData getSportAndBody(Context context) {
        if (context == null) {
            return null;
        }
        Cursor cursor = null;
        try {
            // Null projection, selection and sort ask for every column of every row the provider
            // returns.
            cursor = context.getContentResolver().query(URI_SPORT, null, null, null, null);
            String jsonString = "";
            if (cursor != null && !cursor.isClosed()) {
                // The column index does not depend on the row. The loop therefore either reads the
                // first row and breaks, or walks every row without finding the column and leaves
                // the JSON empty. A failure while reading is caught below and gives null.
                cursor.moveToFirst();
                int columnIndex;
                do {
                    columnIndex = cursor.getColumnIndex(COLUMN_SPORT_DATA);
                    EffectEngineLog.logDebug(TAG, "sportAndBodyJsonString column = " + columnIndex);
                    if (columnIndex >= 0) {
                        jsonString = cursor.getString(columnIndex);
                        EffectEngineLog.logDebug(TAG, "sportAndBodyJsonString = " + jsonString);
                        break;
                    }
                } while (cursor.moveToNext());
            }
            // Empty or null JSON gives null without parsing, and a parse failure lands in the
            // catch and also gives null.
            return TextUtils.isEmpty(jsonString) ? null : GsonUtils.fromJson(jsonString, SportAndBodyData.class);
        } catch (Exception ex) {
            EffectEngineLog.logError(TAG, ex.getMessage());
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * 获取健康生理期数据
     * @param context
     * @return
     */
    public static MenstruationInfoModel getMenstruation(Context context) {
        if (context == null) {
            return null;
        }
        Cursor cursor = null;
        try {
            // Same read pattern as getSportAndBody, on the menstruation URI and column;
            // HealthDeeplinkUtils treats a null result as no menstruation data.
            cursor = context.getContentResolver().query(URI_MENSTRUATION, null, null, null, null);
            String jsonString = "";
            if (cursor != null && !cursor.isClosed()) {
                cursor.moveToFirst();
                int columnIndex;
                do {
                    columnIndex = cursor.getColumnIndex(COLUMN_MENSTRUATION_DATA);
                    EffectEngineLog.logDebug(TAG, "menstruationJsonString column = " + columnIndex);
                    if (columnIndex >= 0) {
                        jsonString = cursor.getString(columnIndex);
                        EffectEngineLog.logDebug(TAG, "menstruationJsonString = " + jsonString);
                        break;
                    }
                } while (cursor.moveToNext());
            }
            return TextUtils.isEmpty(jsonString) ? null : GsonUtils.fromJson(jsonString, MenstruationInfoModel.class);
        } catch (Exception ex) {
            EffectEngineLog.logError(TAG, ex.getMessage());
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * 健康版本号判断
     *
     * @param context
     * @return
     */
    public static boolean isHealthVersionSupport(Context context) {
        if (context == null) return false;
        try {
            // GET_META_DATA is needed for metaData to be filled; without it the field is null and
            // the method returns false.
            ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(PACKAGE_NAME_OF_HEALTH, PackageManager.GET_META_DATA);
            if (applicationInfo.metaData == null) {
                return false;
            }
            // getInt gives 0 when the key is absent, so the check fails; 1 fails, and 2 or higher
            // passes.
            int supportVersion = applicationInfo.metaData.getInt("support_daily_activity");
            EffectEngineLog.logDebug(TAG, "metaData.getInt(support_daily_activity) = " + supportVersion);

            return supportVersion >= 2;
        } catch (PackageManager.NameNotFoundException e) {
            EffectEngineLog.logError(TAG, e.getMessage());
            return false;
        }
    }


    /**
     * 路由跳转
     * @param context
     * @param targetUrlString
     */
    public static void jumpUri(final Context context, final String targetUrlString) {
        // An empty target returns before the install check, so no install prompt appears for it.
        if (TextUtils.isEmpty(targetUrlString)) {
            return;
        }
        if (context == null) return;
        if (!IntentJumpUtils.isPackageInstalled(context, HealthUtils.PACKAGE_NAME_OF_HEALTH)) {
            IntentJumpUtils.installApkOrOpenStore(context, HealthUtils.PACKAGE_NAME_OF_HEALTH, "/system/custom/app/ihealth/ihealth.apk");
            return;
        }
        try {
            Uri uri = Uri.parse(targetUrlString);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            // NEW_TASK lets the activity start from a context that is not an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception ex) {
            EffectEngineLog.logError(TAG, ex.getMessage());
        }
    }


    /**
     * 拉起健康app
     *
     * @param context
     */
    public static boolean launchHealthApp(Context context) {
        // Returns true only after starting the launch intent; it returns false for a null context,
        // a missing app or no launch intent.
        if (context == null) return false;
        if (!IntentJumpUtils.isPackageInstalled(context, HealthUtils.PACKAGE_NAME_OF_HEALTH)) {
            IntentJumpUtils.installApkOrOpenStore(context, HealthUtils.PACKAGE_NAME_OF_HEALTH, "/system/custom/app/ihealth/ihealth.apk");
            return false;
        }

        Intent intent = context.getPackageManager().getLaunchIntentForPackage(HealthUtils.PACKAGE_NAME_OF_HEALTH);
        if (intent == null) {
            return false;
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Unlike jumpUri, startActivity here is not wrapped in try, so a launch failure reaches
        // the caller.
        context.startActivity(intent);
        return true;
    }

    /**
     * 注册生理期提醒数据observer
     *
     * @param context
     * @param observer
     */
    public static void registerMenstruationObserver(Context context, ContentObserver observer) {
        // With notifyForDescendants false, only changes notified for exactly this URI reach the
        // observer. A null context throws NullPointerException, as in the other observer helpers.
        context.getContentResolver().registerContentObserver(URI_MENSTRUATION, false, observer);
    }

    /**
     * 注册运动数据的observer
     *
     * @param context
     * @param observer
     */
    public static void registerSportAndBodyObserver(Context context, ContentObserver observer) {
        context.getContentResolver().registerContentObserver(URI_SPORT, false, observer);
    }

    /**
     * 取消运动数据的observer监听
     *
     * @param context
     * @param observer
     */
    public static void unRegisterSportAndBodyObserver(Context context, ContentObserver observer) {
        // Unregistering takes only the observer and removes it from every URI it was registered
        // on, so this method and unRegisterMenstruationObserver behave the same.
        context.getContentResolver().unregisterContentObserver(observer);
    }

    /**
     * 取消生理期提醒数据observer
     *
     * @param context
     * @param observer
     */
    public static void unRegisterMenstruationObserver(Context context, ContentObserver observer) {
        context.getContentResolver().unregisterContentObserver(observer);
    }

    // 跳转语音助手设置页
    public static void openJoviSettingSwitch(Context mContext) {
        String jumpTo = "";
        // The ROM version check picks which of two assistant settings pages opens.
        if (OsVersionUtils.isRomVersionAtLeast13()) {
            jumpTo = "assistant://vendor.example/guide?to=schedulesettings";
        } else {
            jumpTo = "assistant://vendor.example/guide?to=scenemoresettings";
        }
        try {
            // With flags 0, a plain URI is parsed into a view intent that carries that URI as its
            // data.
            Intent in = Intent.parseUri(jumpTo, 0);
            in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            in.addCategory(Intent.CATEGORY_BROWSABLE);
            // Clearing the selector and component leaves resolution to the action, data and
            // BROWSABLE category.
            in.setSelector(null);
            in.setComponent(null);
            mContext.startActivity(in);
        } catch (Exception e) {
            EffectEngineLog.logError(TAG, "jumpTo exception " + e.getMessage());
        }
    }

}
