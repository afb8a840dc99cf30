/*
 * Reacts to package added and removed broadcasts by reading the stored widget list. When the
 * package qualifies, it sends a self-update broadcast to the provider for each distinct widget
 * type, carrying whether the package was added. Any other action returns before a broadcast is
 * sent.
 */
package com.vivo.effectengine.widget;

import util.SharedPrefUtil;
import util.GsonUtils;
import util.EffectEngineLog;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Only the theme package "com.evmerel.theme" being added or removed triggers widget updates.
 */
public class PackageReceiver extends BroadcastReceiver {
    private static final String TAG = "PackageReceiver";

    /**
     * Maps type 1, 2 or 3 to a provider class, so type 2 gives Widget4x2Provider; any other type
     * gives an empty class name.
     */
    public String getApplyWidgetType(int i) {
        return i == 3 ? "com.vivo.effectengine.widget.Widget4x4Provider" : i == 2 ? "com.vivo.effectengine.widget.Widget4x2Provider" : i == 1 ? "com.vivo.effectengine.widget.Widget2x2Provider" : "";
    }

    /**
     * Collects distinct widget types only for the matching package; otherwise it returns an empty
     * set and nothing is sent.
     */
    public Set<Integer> getTypeCount(String packageName, Set<String> set) {
        HashSet hashSet = new HashSet();
        if (TextUtils.equals(packageName, "com.evmerel.theme") && set.size() > 0) {
            for (String json : set) {
                hashSet.add(GsonUtils.fromJson(json, WidgetMessageBean.class).type);
            }
        }
        return hashSet;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        boolean isAdded;
        // The list is read and logged before the action is checked, so this happens for every
        // intent received.
        Set set = new CopyOnWriteArraySet(SharedPrefUtil.getWidgetList("widget_list_value", new HashSet()));
        EffectEngineLog.logInfo(TAG, "onReceive\uff1a" + intent.getDataString() + ";size:" + set.size());
        if (TextUtils.equals(intent.getAction(), "android.intent.action.PACKAGE_REMOVED")) {
            isAdded = false;
        } else if (!TextUtils.equals(intent.getAction(), "android.intent.action.PACKAGE_ADDED")) {
            return;
        } else {
            isAdded = true;
        }
        sendBroadCast(context, intent, set, isAdded);
    }

    public void sendBroadCast(Context context, Intent intent, Set<String> set, boolean isAdded) {
        // A package broadcast carries a "package:" data URI, whose scheme-specific part is the
        // package name.
        Set<Integer> typeCount = getTypeCount(intent.getData().getSchemeSpecificPart(), set);
        if (typeCount.size() > 0) {
            for (Integer num : typeCount) {
                String applyWidgetType = getApplyWidgetType(num);
                Intent updateIntent = new Intent();
                updateIntent.setComponent(new ComponentName("com.vivo.effectengine", applyWidgetType));
                updateIntent.setAction("com.vivo.effectengine.widget_self_update.action");
                // The flag lets the provider tell an install apart from a removal.
                updateIntent.putExtra("isAdded", isAdded);
                context.sendBroadcast(updateIntent);
            }
        }
    }
}
