package com.cymerio.secure.screentimeusagestats;

import java.util.ArrayList;
import java.util.List;

/**
 * A row of a usage list: one app (packageName, label, pinyin) or one app type (typeId, label)
 * whose mAppUsageInfoList holds the apps summed into values (milliseconds).
 */
public class AppUsageInfo {
    public String label;
    public String mPinYin;
    public String packageName;
    public long values;
    public int typeId;
    public List<AppUsageInfo> mAppUsageInfoList = new ArrayList<>();
}
