// Stand-in for the vendor framework's fault recorder (vivo.app.ffpm.FFPMBuilder): keeps the fields
// it is given and, on buildAndRecord, writes the finished record to the log, as there is no fault
// recording service here.
package vivo.app.ffpm;

import android.util.SparseArray;

import util.EffectEngineLog;

public class FFPMBuilder {
    private final int moduleId;
    private final String version;
    private final int level;
    private final int protocol;
    private String subType;
    private String reason;
    private String expose;
    private String expsrc;
    private final SparseArray<String> exData = new SparseArray<>();

    public FFPMBuilder(int moduleId, String version, int level, int protocol) {
        this.moduleId = moduleId;
        this.version = version;
        this.level = level;
        this.protocol = protocol;
    }

    public FFPMBuilder setSubType(String subType) {
        this.subType = subType;
        return this;
    }

    public FFPMBuilder setReason(String reason) {
        this.reason = reason;
        return this;
    }

    public FFPMBuilder setExpose(String expose) {
        this.expose = expose;
        return this;
    }

    public FFPMBuilder setExpsrc(String expsrc) {
        this.expsrc = expsrc;
        return this;
    }

    /**
     * Extra value number index (1-based), e.g. setExData(1, text).
     */
    public FFPMBuilder setExData(int index, String value) {
        exData.put(index, value);
        return this;
    }

    public void buildAndRecord() {
        EffectEngineLog.logWarning("FFPM", "record module=" + moduleId + " version=" + version
                + " level=" + level + " protocol=" + protocol + " subType=" + subType
                + " reason=" + reason + " expose=" + expose + " expsrc=" + expsrc + " exData=" + exData);
    }
}
