/*
 * Static helpers that decide which of two provider packages supplies the out-of-time app list, and
 * that read that list. The familycare package wins when installed, otherwise the secure provider
 * is used. The observer makes the same choice when it registers, so queries and notifications
 * target one URI. isTimeManagerSupported reads a boolean meta-data flag, and queryOutOfTimeApps
 * returns the distinct package names from the provider's package column.
 */
package outoftime;

import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

public abstract class OutOfTimeAppProvider {
    
    public static final Uri secureUri = Uri.parse("content://com.cymerio.secure.TimeManagerAppProvider/out_of_time_app_list");
    public static final Uri familycareUri  = Uri.parse("content://com.vivo.familycare.local.TimeManagerAppProvider/out_of_time_app_list");

    /**
     * Shared mutable static state; the observer sets it false on each change.
     */
    public static boolean needsRefresh = true;

    public static boolean isTimeManagerSupported(Context context) {
        // A null context counts as supported rather than failing.
        if (context == null) return true;
        PackageManager pm = context.getPackageManager();
        try {
            // try familycare
            ApplicationInfo applicationInfo = pm.getApplicationInfo("com.vivo.familycare.local", PackageManager.GET_META_DATA);
            // Familycare is checked first. If its meta-data exists, its flag decides even when
            // false, and the secure package is consulted only when familycare is missing or has no
            // meta-data. A missing time_manager_support key reads as false.
            if (applicationInfo.metaData != null) {
                return applicationInfo.metaData.getBoolean("time_manager_support");
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        try {
            // try secure
            ApplicationInfo applicationInfo = pm.getApplicationInfo("com.cymerio.secure", PackageManager.GET_META_DATA);
            if (applicationInfo.metaData != null) {
                return applicationInfo.metaData.getBoolean("time_manager_support");
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // Reached only when neither package was found with meta-data.
        return false;
    }

    public static boolean isPackageInstalled(Context context, String packageName) {
        PackageInfo info = null;
        try {
            // Installation is inferred from this call succeeding; NameNotFoundException leaves
            // info null, so the result is false.
            info = context.getPackageManager().getPackageInfo(packageName,0);
        } catch (PackageManager.NameNotFoundException e) {

        }
        return info != null;
    }

    public static List<String> queryOutOfTimeApps(Context context) {
        // A null context gives null, but a failed query gives an empty list, so callers must
        // handle both.
        if (context == null) return null;
        List<String> result = new ArrayList<>();
        ContentResolver contentResolver = context.getContentResolver();
        Cursor cursor = null;
        try {
            if (OutOfTimeAppProvider.isPackageInstalled(context, "com.vivo.familycare.local")) {
                // familycare
                cursor = contentResolver.query(OutOfTimeAppProvider.familycareUri, new String[] {"package"}, null, null, null);
            } else {
                // secure
                cursor = contentResolver.query(OutOfTimeAppProvider.secureUri, new String[] {"package"}, null, null, null);
            }
            if (cursor != null) {
                // If the package column is absent, this yields -1 and getString throws on the
                // first row; the catch then returns the list still empty.
                int columnIndex = cursor.getColumnIndex("package");
                if (cursor.getCount() > 0) {
                    result.clear();
                }
                while (cursor.moveToNext()) {
                    String packageName = cursor.getString(columnIndex);
                    // Duplicates are dropped by a linear contains check that keeps first-seen
                    // order, e.g. rows a, b, a give [a, b].
                    if (!result.contains(packageName)) {
                        result.add(packageName);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Closing in finally frees the cursor after success or failure.
            try {
                if (cursor != null) {
                    cursor.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }
}
