package com.cymerio.secure.screentimeusagestats;

import android.net.Uri;

/**
 * Tables of the time-manager app's provider. The family-care app publishes the same tables under
 * its own authority and is preferred when installed.
 */
public final class ProviderUtils {
    public static final String AUTHORITY = "com.cymerio.secure.TimeManagerAppProvider";
    public static final String FAMILY_AUTHORITY = "com.vivo.familycare.local.TimeManagerAppProvider";

    public static final Uri APP_TYPE_DATA_TABLE_URI = Uri.parse("content://" + AUTHORITY + "/app_type_data");
    public static final Uri APP_TYPE_DATA_TABLE_FAMILY_URI = Uri.parse("content://" + FAMILY_AUTHORITY + "/app_type_data");

    // Foreground time per app and day (columns package, usage_time in ms, day_start = local midnight in ms).
    public static final Uri APP_USAGE_TABLE_URI = Uri.parse("content://" + AUTHORITY + "/app_usage_data");
    public static final Uri APP_USAGE_TABLE_FAMILY_URI = Uri.parse("content://" + FAMILY_AUTHORITY + "/app_usage_data");

    private ProviderUtils() {
    }
}
