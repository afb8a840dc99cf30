/*
 * Static helpers that read display-related system settings and attach accessibility behaviour to
 * views. Night mode comes from a system setting unless the caller passes the test widget id, in
 * which case TestUtils supplies the answer.
 */
package com.vivo.effectengine.utils;

import util.SettingsUtil;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;

import java.util.List;

import accessibility.AccessibilityDelegate;
import accessibility.WidgetAccessibilityUtil;

import nodeinfo.AccessibilityNodeInfoCompat;

public class ThemeUtils {
    public static final String SCREEN_OFF_REMIND_AOD_TYPE = "screen_off_remind_aod_type";

    /**
     * True only when the secure setting equals 1; an absent setting reads as 0 and gives false.
     */
    public static boolean currentIsFullAodStyle(Context context) {
        return Settings.Secure.getInt(context.getContentResolver(), SCREEN_OFF_REMIND_AOD_TYPE, 0) == 1;
    }

    public static int getNightMode(Context context) {
        // Returns -2 when the setting is absent, and isNightMode treats that value as off.
        return SettingsUtil.getSystemInt(context, "vivo_nightmode_used", -2);
    }

    public static boolean isAndroidPorLater() {
        return true;
    }

    public static boolean isAndroidVorLater() {
        // True on API level 35 or higher.
        return Build.VERSION.SDK_INT >= 35;
    }

    public static boolean isListEmpty(List<?> list) {
        return list == null || list.isEmpty();
    }

    public static boolean isNightMode(Context context, String str) {
        if (context == null) {
            return false;
        }
        // Matches TestUtils.testWidgetId while ignoring case, so "TEST" also takes the test path.
        if ("test".equalsIgnoreCase(str)) {
            return TestUtils.getTestNightMode();
        }
        return 1 == getNightMode(context) ? true : false;
    }

    public static void setContentDescription(View view, String str) {
        if (view != null && !TextUtils.isEmpty(str)) {
            view.setContentDescription(str);
        }
    }

    /**
     * Unlike setContentDescription, this sets the description even when str is null or empty.
     * About 100 ms later, through the view's message queue, it sends a hover-enter accessibility
     * event from the view.
     */
    public static void setPriorityFocus(final View view, String str) {
        if (view != null) {
            view.setContentDescription(str);
            view.postDelayed(new Runnable() {
                @Override
                public void run() {
                    view.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_HOVER_ENTER);
                }
            }, 100L);
        }
    }

    /**
     * Replaces the view's accessibility delegate with one that keeps the default node info and
     * adds charSequence as the role description.
     */
    public static void setTalkBackType(View view, final CharSequence charSequence) {
        WidgetAccessibilityUtil.setAccessibilityDelegate(view, new AccessibilityDelegate() {
            @Override
            public void onInitializeNodeInfo(View view2, AccessibilityNodeInfoCompat accessibilityNodeInfoCompat) {
                super.onInitializeNodeInfo(view2, accessibilityNodeInfoCompat);
                accessibilityNodeInfoCompat.setRoleDescription(charSequence);
            }
        });
    }
}
