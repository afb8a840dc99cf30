/*
 * Sends the user from a live wallpaper to a page of the health app through a fixed chain of gates:
 * the app must be installed, its version supported and privacy consent given. After that, some
 * tags need further checks before HealthUtils.jumpUri opens the page. Each failed gate ends the
 * call by opening the install or store flow, returning silently, launching the app's home screen,
 * or opening the menstruation settings page. The JUMP_TAG_* values are the tags the switch knows;
 * any other value opens the main page.
 */
package com.vivo.effectengine.data.updater.health;

import util.IntentJumpUtils;

import android.content.Context;
import android.text.TextUtils;

public class HealthDeeplinkUtils {

    public static final String TAG_NAME = "HealthDeeplinkUtils";

    public static final String JUMP_TAG_DISTANCE_DETAIL = "health_distance_detail";
    public static final String JUMP_TAG_HEALTH_MAIN = "health_main";
    public static final String JUMP_TAG_MENSTRUATION = "health_menstruation";
    public static final String JUMP_TAG_MENSTRUATION_SETTING_FROM = "health_menstruation_setting_from";
    public static final String JUMP_TAG_STEP_DETAIL = "health_step_detail";
    public static final String JUMP_TAG_CALORIE_DETAIL = "health_calorie_detail";
    public static final String JUMP_TAG_MENSTRUATION_DETAIL_FROM = "health_menstruation_detail_from";
    public static final String JUMP_TAG_DAILY_ACTIVITY_DETAIL = "health_daily_detail";
    public static final String JUMP_TAG_STAND_DETAIL = "health_stand_detail";
    public static final String JUMP_TAG_MEDIUM_HIGH_INTENSITY_DETAIL = "health_medium_hight_detail";
    public static final String JUMP_TAG_CLIMB_DETAIL = "health_climb_detail";

    /**
     * 动态壁纸跳转健康，共用此方法
     *
     * @param context
     * @param intentTag JUMP_TAG_*
     */
    public static void handlerIntentTagJumpCommand(final Context context, String intentTag) {
        if (context == null) return;

        // 1.如果健康未下载，提示下载
        if (!IntentJumpUtils.isPackageInstalled(context, HealthUtils.PACKAGE_NAME_OF_HEALTH)) {
            IntentJumpUtils.installApkOrOpenStore(context, HealthUtils.PACKAGE_NAME_OF_HEALTH, "/system/custom/app/ihealth/ihealth.apk");
            return;
        }

        // 2.判断版本是否支持，不支持则直接返回
        if (!HealthUtils.isHealthVersionSupport(context)) {
            return;
        }

        // Consent is read by a provider call, and a failed call counts as no consent, so the app
        // is launched instead.
        if (!HealthUtils.getPrivateState(context)) {
            // 3.如果已安装但是用户未同意隐私条约,则拉起健康
            HealthUtils.launchHealthApp(context);
            return;
        }

        // 4.用户已安装且同意隐私条约，则路由到指定页面
        if (TextUtils.isEmpty(intentTag)) {
            intentTag = JUMP_TAG_HEALTH_MAIN;
        }
        // The main page stays the target for JUMP_TAG_HEALTH_MAIN and for any tag the switch does
        // not list.
        String targetUrlString = HealthUtils.DEEPLINK_HEALTH_MAIN;

        // intentTag cannot be null here because of the default set above; a switch on a null
        // String would throw NullPointerException.
        switch (intentTag) {
            case JUMP_TAG_STEP_DETAIL:
                // Step, distance and calorie details share one gate: with the sensor step switch
                // off, or its provider call failing, the app's home screen opens instead.
                if (!HealthUtils.getAssistantState(context)) {
                    // 判断是否开启传感器计步,未开启则拉起健康
                    HealthUtils.launchHealthApp(context);
                    return;
                } else {
                    targetUrlString = HealthUtils.DEEPLINK_STEP_DETAIL;
                }
                break;
            case JUMP_TAG_MENSTRUATION:
                // getMenstruation also returns null when the query fails or the row holds no JSON,
                // so any of these sends the user to the settings page.
                if (null == HealthUtils.getMenstruation(context)) {
                    HealthUtils.jumpUri(context, HealthUtils.DEEPLINK_MENSTRUATION_SETTING_FROM);
                    return;
                }
                targetUrlString = HealthUtils.DEEPLINK_MENSTRUATION_DETAIL_FROM;
                break;
            case JUMP_TAG_DISTANCE_DETAIL:
                if (!HealthUtils.getAssistantState(context)) {
                    // 判断是否开启传感器计步,未开启则拉起健康
                    HealthUtils.launchHealthApp(context);
                    return;
                } else {
                    targetUrlString = HealthUtils.DEEPLINK_DISTANCE_DETAIL;
                }
                break;
            case JUMP_TAG_CALORIE_DETAIL:
                if (!HealthUtils.getAssistantState(context)) {
                    // 判断是否开启传感器计步,未开启则拉起健康
                    HealthUtils.launchHealthApp(context);
                    return;
                } else {
                    targetUrlString = HealthUtils.DEEPLINK_CALORIE_DETAIL;
                }
                break;
            // Unlike JUMP_TAG_MENSTRUATION, this tag opens the detail page without checking for
            // data.
            case JUMP_TAG_MENSTRUATION_DETAIL_FROM:
                targetUrlString = HealthUtils.DEEPLINK_MENSTRUATION_DETAIL_FROM;
                break;
            case JUMP_TAG_DAILY_ACTIVITY_DETAIL:
                targetUrlString = HealthUtils.DEEPLINK_DAILY_ACTIVITY_DETAIL;
                break;
            case JUMP_TAG_MENSTRUATION_SETTING_FROM:
                HealthUtils.jumpUri(context, HealthUtils.DEEPLINK_MENSTRUATION_SETTING_FROM);
                return;
            case JUMP_TAG_STAND_DETAIL:
                targetUrlString = HealthUtils.DEEPLINK_STAND_DETAIL;
                break;
            case JUMP_TAG_MEDIUM_HIGH_INTENSITY_DETAIL:
                targetUrlString = HealthUtils.DEEPLINK_MEDIUM_HIGH_INTENSITY_DETAIL;
                break;
            case JUMP_TAG_CLIMB_DETAIL:
                targetUrlString = HealthUtils.DEEPLINK_CLIMB_DETAIL;
                break;
            default:
                break;
        }

        // jumpUri checks installation again, then starts the view intent and logs any launch
        // failure.
        HealthUtils.jumpUri(context, targetUrlString);
    }
}
