/*
 * Collects the fields of one fault report and packs them into an android Bundle under the fixed
 * keys that FfpmReporter.report reads back. level and trouble are set in the constructor, and the
 * setters return this so that calls can chain before toBundle.
 */
package report;

import android.os.Bundle;

public class FfpmBundleBuilder {

    private String subType;
    private String reason;
    private String expose;
    private String exValue;
    private String expsrc;
    private int level;
    private int trouble;

    public FfpmBundleBuilder(int level, int trouble) {
        this.level = level;
        this.trouble = trouble;
    }

    /**
     * String fields that were never set go into the bundle as null, and getString on the reading
     * side then gives null for them.
     */
    public Bundle toBundle() {
        Bundle bundle = new Bundle();
        bundle.putInt("level", this.level);
        bundle.putInt("trouble", this.trouble);
        bundle.putString("subType", this.subType);
        bundle.putString("reason", this.reason);
        bundle.putString("expose", this.expose);
        bundle.putString("expsrc", this.expsrc);
        bundle.putString("exValue", this.exValue);
        return bundle;
    }

    public FfpmBundleBuilder setExValue(String exValue) {
        this.exValue = exValue;
        return this;
    }

    public FfpmBundleBuilder setExpose(String expose) {
        this.expose = expose;
        return this;
    }

    public FfpmBundleBuilder setSubType(String subType) {
        this.subType = subType;
        return this;
    }
}
