// Stand-in for the vendor framework class android.util.FtDeviceInfo: the device type read from the
// system configuration, "tablet" from a smallest screen width of 600dp, else "phone".
package android.util;

import android.content.res.Resources;

public class FtDeviceInfo {
    public static String getDeviceType() {
        return Resources.getSystem().getConfiguration().smallestScreenWidthDp >= 600 ? "tablet" : "phone";
    }
}
