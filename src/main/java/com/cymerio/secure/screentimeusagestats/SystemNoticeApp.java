package com.cymerio.secure.screentimeusagestats;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

/**
 * Tells system apps (preinstalled, updated or not) from user-installed ones.
 */
public final class SystemNoticeApp {
    private static final SystemNoticeApp INSTANCE = new SystemNoticeApp();

    private SystemNoticeApp() {
    }

    public static SystemNoticeApp getInstance() {
        return INSTANCE;
    }

    /**
     * A package that is not installed is not a system app.
     */
    public boolean isSystemApp(Context context, String packageName) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(packageName, 0);
            return (info.flags & (ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) != 0;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
