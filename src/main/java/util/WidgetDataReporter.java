/*
 * Builds widget analytics events and sends them through EventTransferProxy under event id A835,
 * either one event per widget message or one batch covering every widget. Both public report
 * methods hand the work to ThreadPoolManager's limited executor, so sending happens off the
 * caller's thread. The batch path parses each JSON string in the given set into a
 * WidgetMessageBean and sends a single JSON array. The single path builds a flat map through
 * buildParams. Both paths turn raw state codes into card_status with getCardStatus and source
 * names into zone with getZoneCode.
 */
package util;

import android.text.TextUtils;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.vivo.effectengine.widget.WidgetMessageBean;
import com.vivo.effectengine.wrapper.WidgetExtraBean;
import com.vivo.vcode.transbaseproxy.EventTransferProxy;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * 数据上报。
 */
public class WidgetDataReporter {

    /**
     * Private, so the only instance is the one held by InstanceHolder and returned by getInstance.
     */
    private WidgetDataReporter() {
    }

    public static WidgetDataReporter getInstance() {
        return WidgetDataReporter.InstanceHolder.INSTANCE;
    }

    /**
     * 全量上报。
     */
    public void reportAllWidgetStates(final Set widgetMsgSet) {
        EffectEngineLog.logInfo("EnginDataReporter", "reportAllWidgetState");
        // The caller's set is read, and may have entries removed, on a pool thread after this
        // method has already returned.
        ThreadPoolManager.getInstance().executeLimited(new Runnable() {
            @Override
            public void run() {
                sendWidgetStates(widgetMsgSet);
            }
        });
    }

    /**
     * 单卡片状态上报。
     */
    public void reportWidgetEvent(final WidgetMessageBean message) {
        ThreadPoolManager.getInstance().executeLimited(new Runnable() {
            @Override
            public void run() {
                String state;
                // A non-empty dependAppNotSupportCode takes precedence over useStat as the
                // reported state; TextUtils.isEmpty counts null as empty.
                if (TextUtils.isEmpty(message.dependAppNotSupportCode)) {
                    state = message.useStat;
                } else {
                    state = message.dependAppNotSupportCode;
                }
                HashMap params = buildParams(message, state, false);
                // buildParams returns null when building throws, for example when widgetExtra
                // fails to parse; in that case no event is sent.
                if (params != null) {
                    EventTransferProxy.singleEvent("A835",
                            "A835|10001", System.currentTimeMillis(), 0, params);
                }
            }
        });
    }

    /**
     * Every element of the set must be a JSON string, since the elements are read through an
     * Iterator of String.
     */
    private void sendWidgetStates(Set widgetMsgSet) {
        JsonArray dataArray = new JsonArray();
        // Ends up as the userId of the last valid message in iteration order, or stays empty if no
        // message is valid.
        String uid = "";
        // Removal waits until the loop ends, because changing a standard collection while its
        // iterator is active makes the iteration fail.
        Set dirtySet = new HashSet();
        Iterator<String> iterator = widgetMsgSet.iterator();
        while (iterator.hasNext()) {
            String msgStr = iterator.next();
            WidgetMessageBean msg = GsonUtils.fromJson(msgStr, WidgetMessageBean.class);
            // A message with a widgetId of zero or less is not reported and is later removed from
            // the caller's set.
            if (msg.widgetId <= 0) {
                dirtySet.add(msgStr);
                continue;
            }
            JsonObject obj = new JsonObject();
            obj.addProperty("resid", msg.resid);
            obj.addProperty("widgetId", msg.widgetId);
            obj.addProperty("themetype", "16");
            if (msg.widgetExtra != null) {
                WidgetExtraBean extra = GsonUtils.fromJson(msg.widgetExtra, WidgetExtraBean.class);
                obj.addProperty("templet_type", extra.getType());
                obj.addProperty("card_id", extra.getId());
            }
            obj.addProperty("card_size", msg.widgetName);
            obj.addProperty("card_status", getCardStatus(msg.useStat));
            // The zone is stored as a string, so "launcher" becomes "1" and an unknown source
            // becomes "-1".
            obj.addProperty("zone", getZoneCode(msg.source) + "");
            dataArray.add(obj);
            uid = msg.userId;
        }
        Iterator<String> dirtyIter = dirtySet.iterator();
        while (dirtyIter.hasNext()) {
            widgetMsgSet.remove(dirtyIter.next());
        }

        // The event is sent even when no entry was valid; it then carries data "[]" and userid "".
        HashMap params = new HashMap();
        params.put("data", dataArray.toString());
        params.put("userid", uid);
        EventTransferProxy.singleEvent("A835",
                "A835|10002", System.currentTimeMillis(), 0, params);
    }

    /**
     * 组织数据.
     */
    public HashMap buildParams(WidgetMessageBean message, String currentState, boolean isReportAll) {
        // Any exception while parsing or building is swallowed, and the method returns null.
        try {
            String type = "";
            String cardId = "";
            if (message.widgetExtra != null) {
                WidgetExtraBean extra = GsonUtils.fromJson(message.widgetExtra, WidgetExtraBean.class);
                type = extra.getType();
                cardId = extra.getId();
            }
            String cardStatus = getCardStatus(currentState);
            HashMap params = new HashMap();
            // When isReportAll is true, a "data" JSON string repeats the card fields but leaves
            // out zone and userid.
            if (isReportAll) {
                JsonObject obj = new JsonObject();
                obj.addProperty("resid", message.resid);
                obj.addProperty("themetype", "16");
                obj.addProperty("templet_type", type);
                obj.addProperty("card_id", cardId);
                obj.addProperty("card_size", message.widgetName);
                obj.addProperty("card_status", cardStatus);
                params.put("data", obj.toString());
            }
            params.put("resid", message.resid);
            params.put("themetype", "16");
            params.put("zone", getZoneCode(message.source) + "");
            params.put("templet_type", type);
            params.put("card_id", cardId);
            params.put("card_size", message.widgetName);
            params.put("card_status", cardStatus);
            params.put("userid", message.userId);
            EffectEngineLog.logInfo("EnginDataReporter", "getParams："
                    + "resid=" + message.resid + ", source=" + message.source + ", templet_type=" + type
                    + ",card_id=" + cardId + ",card_size=" + message.widgetName + ",usestate=" + currentState
                    + ",userid=" + message.userId + ",isApply=" + isReportAll);
            return params;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The match ignores case, so "HiBoard" gives 2; null or any other source gives -1.
     */
    public int getZoneCode(String source) {
        int zone = -1;
        if ("launcher".equalsIgnoreCase(source)) {
            zone = 1;
        }
        if ("hiboard".equalsIgnoreCase(source)) {
            zone = 2;
        }
        return zone;
    }

    /**
     * 将状态码映射为上报的卡片状态.
     */
    public String getCardStatus(String currentState) {
        // "5" is the fallback for any unmatched code, null included: "1006" gives "1", while "404"
        // gives "5".
        String status = "5";
        if ("200".equalsIgnoreCase(currentState)) {
            status = "0";
        } else if (String.valueOf(1007).equalsIgnoreCase(currentState)
                || String.valueOf(1006).equalsIgnoreCase(currentState)
                || String.valueOf(1001).equalsIgnoreCase(currentState)) {
            status = "1";
        } else if (String.valueOf(403).equalsIgnoreCase(currentState)
                || String.valueOf(1002).equalsIgnoreCase(currentState)
                || String.valueOf(1004).equalsIgnoreCase(currentState)
                || String.valueOf(1005).equalsIgnoreCase(currentState)) {
            status = "2";
        } else if (String.valueOf(400).equalsIgnoreCase(currentState)) {
            status = "3";
        } else if (String.valueOf(401).equalsIgnoreCase(currentState)) {
            status = "4";
        }
        return status;
    }

    /**
     * 创建单例.
     */
    private static class InstanceHolder {
        /**
         * The holder class creates the instance only when getInstance first touches it, and JVM
         * class initialization makes that creation happen once.
         */
        private static WidgetDataReporter INSTANCE = new WidgetDataReporter();
    }
}
