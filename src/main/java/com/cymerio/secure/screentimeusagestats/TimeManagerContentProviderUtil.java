package com.cymerio.secure.screentimeusagestats;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import logging.StackTraceUtil;
import util.FileUtil;

/**
 * Usage lists from the time-manager app's own data (its provider's usage and app type tables),
 * used instead of the platform's usage events when the app declares that it keeps them.
 */
public final class TimeManagerContentProviderUtil {
    private static final String TAG = "TimeManagerContentProviderUtil";
    // Meta-data flag of the time-manager app (family-care app first) saying its provider keeps usage data.
    private static final String META_PROVIDER_DATA = "time_manager_provider_data";

    private TimeManagerContentProviderUtil() {
    }

    private static boolean isFamilyInstalled(Context context) {
        return TimeManagerUtils.isAppInstalled(context, TimeManagerUtils.FAMILY_LOCAL_PACKAGE);
    }

    public static boolean isSupportTimeManagerProviderData(Context context) {
        if (context == null) {
            return false;
        }
        String pkg = isFamilyInstalled(context) ? TimeManagerUtils.FAMILY_LOCAL_PACKAGE : "com.cymerio.secure";
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(pkg, PackageManager.GET_META_DATA);
            return info.metaData != null && info.metaData.getBoolean(META_PROVIDER_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Groups the apps by the type the provider's type table gives them, named as the table names
     * them; apps the table lacks go to the "other" type. Sorted like the app list.
     */
    public static List<AppUsageInfo> getAppTimeUsageByTypeList(Context context, List<AppUsageInfo> dataList) {
        HashMap<String, AppTypeData> types = TimeManagerUtils.queryAppTypeDataList(context);
        Map<Integer, AppUsageInfo> groups = new LinkedHashMap<>();
        for (AppUsageInfo item : dataList) {
            AppTypeData type = types.get(item.packageName);
            int typeId = type != null ? type.typeId : TimeManagerUtils.APP_TYPE_FROM_IQOO_OTHER;
            AppUsageInfo group = groups.get(typeId);
            if (group == null) {
                group = new AppUsageInfo();
                group.typeId = typeId;
                group.label = type != null && !TextUtils.isEmpty(type.typeName) ? type.typeName
                        : context.getResources().getString(TimeManagerUtils.getTypeNameId(typeId));
                groups.put(typeId, group);
            }
            group.values += item.values;
            group.mAppUsageInfoList.add(item);
        }
        List<AppUsageInfo> list = new ArrayList<>(groups.values());
        TimeManagerUtils.sortAppUsageInfoList(list);
        return list;
    }

    /**
     * The provider's foreground time per app for the helper's first day, for installed apps with
     * time, labelled and sorted. Several rows of one app are summed.
     */
    public static List<AppUsageInfo> getAppTimeUsageList(Context context, TimeStatsHelper helper) {
        List<AppUsageInfo> list = new ArrayList<>();
        Map<String, AppUsageInfo> usage = new HashMap<>();
        Uri uri = isFamilyInstalled(context) ? ProviderUtils.APP_USAGE_TABLE_FAMILY_URI : ProviderUtils.APP_USAGE_TABLE_URI;
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, new String[]{"package", "usage_time"},
                    "day_start=?", new String[]{String.valueOf(helper.getStartTime())}, null);
            while (cursor != null && cursor.moveToNext()) {
                String pkg = cursor.getString(0);
                AppUsageInfo item = usage.get(pkg);
                if (item == null) {
                    item = new AppUsageInfo();
                    item.packageName = pkg;
                    usage.put(pkg, item);
                }
                item.values += cursor.getLong(1);
            }
        } catch (Exception e) {
            StackTraceUtil.logException(TAG, "query usage failed", e);
        } finally {
            FileUtil.closeQuietly(cursor);
        }
        PackageManager pm = context.getPackageManager();
        for (PackageInfo packageInfo : pm.getInstalledPackages(0)) {
            AppUsageInfo item = usage.get(packageInfo.packageName);
            if (item != null && item.values > 0) {
                TimeManagerUtils.getLabel(item, packageInfo.packageName, packageInfo, pm);
                list.add(item);
            }
        }
        TimeManagerUtils.sortAppUsageInfoList(list);
        return list;
    }
}
