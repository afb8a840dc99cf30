// Stand-in for the analytics SDK's event proxy (com.vivo.vcode.transbaseproxy.EventTransferProxy):
// there is no analytics service here, so each event is written to the log with its parameters.
package com.vivo.vcode.transbaseproxy;

import java.util.Map;

import util.EffectEngineLog;

public final class EventTransferProxy {
    private EventTransferProxy() {
    }

    public static void singleEvent(String moduleId, String eventId, long startTime, long duration,
            Map<String, String> params) {
        EffectEngineLog.logInfo("EventTransferProxy", "singleEvent " + moduleId + " " + eventId
                + " start=" + startTime + " duration=" + duration + " params=" + params);
    }
}
