/*
 * On a locale change, reads the stored widget list, where each entry is a JSON string. It collects
 * the distinct widget types and sends one self-update broadcast per type to the provider resolved
 * for that type. A null intent or any other action is ignored, and exceptions in either step are
 * logged and swallowed.
 */
package com.vivo.effectengine.widget;

import util.SharedPrefUtil;
import util.GsonUtils;
import util.IntentJumpUtils;
import util.EffectEngineLog;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class LocaleChangedReceiver extends BroadcastReceiver {
    public static final String TAG = "LocaleChangedReceiver";

    /**
     * A HashSet removes repeats, so two stored widgets of the same type produce one broadcast; an
     * empty input returns an empty set.
     */
    public Set<Integer> getTypeCount(Set<String> set) {
        HashSet hashSet = new HashSet();
        if (!set.isEmpty()) {
            for (String json : set) {
                hashSet.add(GsonUtils.fromJson(json, WidgetMessageBean.class).type);
            }
        }
        return hashSet;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            if (intent == null) {
                return;
            }
            if ("android.intent.action.LOCALE_CHANGED".equals(intent.getAction())) {
                // The stored list is copied into a new set before it is counted and iterated.
                Set set = new CopyOnWriteArraySet(SharedPrefUtil.getWidgetList("widget_list_value", new HashSet()));
                EffectEngineLog.logInfo(TAG, "onReceive == size:" + set.size());
                sendBroadCast(context, set);
            }
        } catch (Exception e) {
            EffectEngineLog.logError(TAG, "LocaleChangedReceiver, ex:" + e.getMessage());
        }
    }

    /**
     * The try surrounds the whole loop, so one failure stops the remaining broadcasts; the
     * explicit component targets only the resolved provider.
     */
    public void sendBroadCast(Context context, Set<String> set) {
        try {
            Set<Integer> typeCount = getTypeCount(set);
            if (!typeCount.isEmpty()) {
                for (Integer num : typeCount) {
                    String widgetProvider = IntentJumpUtils.getWidgetProvider(num);
                    Intent intent = new Intent();
                    intent.setComponent(new ComponentName("com.vivo.effectengine", widgetProvider));
                    intent.setAction("com.vivo.effectengine.widget_self_update.action");
                    context.sendBroadcast(intent);
                }
            }
        } catch (Exception e) {
            EffectEngineLog.logError(TAG, "sendBroadCast, ex:" + e.getMessage());
        }
    }
}
