/*
 * Static helpers for a screen-time feature: they read the feature's on switch and enable time from
 * secure settings, choose which of two packages supplies type data and the settings screen, and
 * build per-app and per-category usage lists. Per-app lists come from
 * TimeManagerContentProviderUtil when it reports provider support. Otherwise they come from
 * TimeStatsHelper totals, filtered to installed packages and labelled through a static label and
 * pinyin cache. Category lists use the same provider check, or else a package-to-type map read
 * through ContentResolver, with unmapped apps put in a system or other group. Both list builders
 * finish with one shared sort: most time first, ties broken by pinyin.
 */
package com.cymerio.secure.screentimeusagestats;

import com.vivo.effectengine.R;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.provider.Settings;
import android.text.TextUtils;

import java.text.Collator;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import logging.StackTraceUtil;
import util.FileUtil;

public class TimeManagerUtils {
    private static final String TAG = "TimeManagerUtils";
    /**
     * Process-wide cache from package name to loaded label and pinyin, filled only by getLabel and
     * never cleared here, so a label stays as first loaded for the life of the process.
     */
    public static HashMap<String, AppLabelInfo> sAppLabelMap = new HashMap<>();

    /**
     * When this package is installed it is preferred both as the source of app type data and as
     * the target of the settings screen.
     */
    public final static String FAMILY_LOCAL_PACKAGE = "com.vivo.familycare.local";
    public static  final int WEEK_DAY_NUM = 7;
    /**
     * Category ids as stored in the type table; 100 (system) and 111 (other) are also assigned
     * locally to apps the table does not list.
     */
    public static  final int APP_TYPE_FROM_IQOO_SYSTEM = 100;
    public static  final int APP_TYPE_FROM_IQOO_VIDEO = 101;
    public static  final int APP_TYPE_FROM_IQOO_CHAT = 102;
    public static  final int APP_TYPE_FROM_IQOO_CAMERA = 103;
    public static  final int APP_TYPE_FROM_IQOO_READ = 104;
    public static  final int APP_TYPE_FROM_IQOO_TOOLS = 105;
    public static  final int APP_TYPE_FROM_IQOO_MONEY = 106;
    public static  final int APP_TYPE_FROM_IQOO_WORK = 107;
    public static  final int APP_TYPE_FROM_IQOO_LIFE = 108;
    public static  final int APP_TYPE_FROM_IQOO_TRADE = 109;
    public static  final int APP_TYPE_FROM_IQOO_GAME = 110;
    public static  final int APP_TYPE_FROM_IQOO_OTHER = 111;


    //屏幕使用时间开关
    public static final String KEY_TIME_MANAGER_FUNCTION_SWITCH = "key_time_manager_function_switch";
    //屏幕使用时间开启时间
    private static final String KEY_TIME_MANAGER_FUNCTION_OPEN_TIME = "key_time_manager_function_open_time";

    /**
     * Only the exact value 1 counts as on; a missing setting reads as 0 and so as off.
     */
    public static boolean isTimeManagerFunctionOpen(Context context) {
        ContentResolver rv = context.getContentResolver();
        return Settings.Secure.getInt(rv, KEY_TIME_MANAGER_FUNCTION_SWITCH, 0) == 1;
    }

    /**
     * Returns 0 when the setting has never been written.
     */
    public static long getTimeManagerSwitchOpenTime(Context context) {
        ContentResolver rv = context.getContentResolver();
        return Settings.Secure.getLong(rv, KEY_TIME_MANAGER_FUNCTION_OPEN_TIME, 0L);
    }

    public static  String formatToDate(long milliseconds)
    {
        // Uses the default locale and time zone; a new formatter per call means no formatter
        // instance is shared between threads.
        SimpleDateFormat format = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss");
        Date date = new Date(milliseconds);
        return format.format(date);
    }
    /**
     * Fills the usage item's label and pinyin, loading them from PackageManager only on the first
     * request for a package and reusing the cached pair afterwards.
     */
    public static void getLabel( AppUsageInfo appUsage, String packageName, PackageInfo packageInfo, PackageManager pm) {
        AppLabelInfo labelInfo = sAppLabelMap.get(packageName);
        if (labelInfo == null) {
            labelInfo = new AppLabelInfo();
            labelInfo.label = packageInfo.applicationInfo.loadLabel(pm).toString();
            labelInfo.pinYin = TMIndexUtils.getPinYinByLabel(labelInfo.label);
            sAppLabelMap.put(packageName, labelInfo);
        }
        appUsage.label = labelInfo.label;
        appUsage.mPinYin = labelInfo.pinYin;
    }


    /**
     * True when both instants fall on the same calendar day in the given zone.
     */
    public static boolean isSameDay(long millis1, long millis2, TimeZone timeZone) {
        long diff = millis1 - millis2;
        // The 24-hour bound rejects far-apart values cheaply before the two day indexes are
        // compared.
        return (diff < 86400000L) && (diff > -86400000L) &&  millis2Days(millis1, timeZone) == millis2Days(millis2, timeZone);


    }
    /**
     * Shifts the UTC instant by the zone's offset at that instant, then integer-divides into a day
     * count, so local midnight starts a new index.
     */
    private static long millis2Days(long millis, TimeZone timeZone) {
        return (millis + timeZone.getOffset(millis)) / 86400000L;
    }

    /**
     * A NameNotFoundException leaves packageInfo null, so a missing package simply yields false.
     */
    public static boolean isAppInstalled(Context context, String app) {
        PackageManager manager = context.getPackageManager();
        PackageInfo packageInfo = null;
        try {
            packageInfo = manager.getPackageInfo(app, 0);
        } catch (PackageManager.NameNotFoundException localNameNotFoundException) {
        }
        return packageInfo != null;
    }
    /**
     * Supported when the family app is installed, or when com.cymerio.secure has versionCode 611000
     * or higher. If that package is missing, the result is false.
     */
    public static  boolean isSupportScreenTime(Context context)
    {
        PackageManager manager = context.getPackageManager();
        try
        {
            boolean isAppInstalled = isAppInstalled(context,FAMILY_LOCAL_PACKAGE);
            if(isAppInstalled) return true;

            // Reached only when the family package is absent; a missing package here throws into
            // the catch and the method returns false.
            PackageInfo info = manager.getPackageInfo("com.cymerio.secure", 0);
            if (info.versionCode >= 611000)
                return true;
        }
        catch (PackageManager.NameNotFoundException  localNameNotFoundException)
        {
        }
        return false;

    }
    /**
     * Local midnight of the day compareToday days before today: 0 gives today's start, 1 gives
     * yesterday's.
     */
    public static long getStartTimeForLastDay(int compareToday)
    {
        Calendar calendar = Calendar.getInstance();
        // Calendar is lenient by default, so day 1 minus 1 rolls back to the last day of the
        // previous month rather than failing.
        calendar.set(Calendar.DATE, calendar.get(Calendar.DATE) - compareToday);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime().getTime();
    }
    /**
     * Truncates any instant to 00:00:00.000 of its day in the default time zone.
     */
    public static long getTimeStartForAnyDay(Long time)
    {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }
    /**
     * Returns a map keyed by package; it is empty when the context is null, the feature switch is
     * off, the query returns no cursor, or an exception occurs before any row is read.
     */
    public static HashMap<String, AppTypeData> queryAppTypeDataList(Context context)
    {
        HashMap<String ,AppTypeData> appTypeList=new HashMap<>();
        Cursor cursor = null;
        if(null == context)
        {
            return appTypeList;
        }
        if(!isTimeManagerFunctionOpen(context))
        {
            return appTypeList;
        }

        ContentResolver resolver = context.getContentResolver();
        try {
            // The family package's table is queried when that package exists; otherwise the local
            // table is used, with the same four columns.
            boolean isAppInstalled = isAppInstalled(context, "com.vivo.familycare.local");
            if (isAppInstalled) {
                cursor = resolver.query(ProviderUtils.APP_TYPE_DATA_TABLE_FAMILY_URI, new String[]{"package","app_type_name","app_type_id","app_top"},null, null, null);
            }
            else
            {
                cursor = resolver.query(ProviderUtils.APP_TYPE_DATA_TABLE_URI, new String[]{"package","app_type_name","app_type_id","app_top"},null, null, null);
            }


            if(cursor!=null)
            {
                int packageIndex = cursor.getColumnIndex("package");
                int typeNameIndex = cursor.getColumnIndex("app_type_name");
                int typeIdIndex = cursor.getColumnIndex("app_type_id");
                int topndex = cursor.getColumnIndex("app_top");


                AppTypeData typeData;
                // A later row for the same package replaces the earlier one, since put overwrites
                // by key.
                while (cursor.moveToNext())
                {
                    typeData=new AppTypeData();
                    typeData.pkgName = cursor.getString(packageIndex);
                    typeData.typeName = cursor.getString(typeNameIndex);
                    typeData.typeId = cursor.getInt(typeIdIndex);
                    typeData.top= cursor.getInt(topndex);
                    appTypeList.put(typeData.pkgName, typeData);
                }
            }

        } catch (Exception e) {
            // Exceptions are logged and swallowed, so rows already read stay in the returned map.
            StackTraceUtil.logError(TAG, "Exception: " + e.getMessage());
        } finally {

            // Runs on both normal and failing paths, so the cursor is always closed.
            FileUtil.closeQuietly(cursor);
        }
        return appTypeList;
    }
    /**
     * Sorts in place: larger values first, and equal values ordered by pinyin.
     */
    public static void sortAppUsageInfoList(List<AppUsageInfo> dataList)
    {
        Collections.sort(dataList, new Comparator<AppUsageInfo>()
        {
            @Override
            public int compare(AppUsageInfo o1, AppUsageInfo o2)
            {
                    // Among equal times, an item with an empty pinyin sorts before one with
                    // pinyin; two items both with pinyin are compared with the default-locale
                    // Collator.
                    if(o1.values==o2.values){

                        if (TextUtils.isEmpty(o1.mPinYin)||TextUtils.isEmpty(o2.mPinYin)) {
                            if (TextUtils.isEmpty(o1.mPinYin) && TextUtils.isEmpty(o2.mPinYin)){
                                return 0;
                            }
                            else if(TextUtils.isEmpty(o1.mPinYin))
                                return -1;
                            else if(TextUtils.isEmpty(o2.mPinYin))
                                return 1;
                            return Collator.getInstance().compare(o1.label,   o2.label);
                        } else {
                            return Collator.getInstance().compare(o1.mPinYin, o2.mPinYin);
                        }

                    }else
                        return Long.compare(o2.values,o1.values);
            }
        });

    }
    /**
     * Formats as hours:minutes:seconds'milliseconds with no zero padding; for example, 3723456 ms
     * gives 3723 s, so h=1, remainder 123 gives m=2, s=3, producing "1:2:3'456".
     */
    public static String timeFormat(long millis) {
        // Zero and negative durations share this fixed string, which has no millisecond part.
        if (millis <= 0)
            return "0:0:0";

        long ms = millis % 1000;
        millis = millis / 1000;
        long h = 0;
        if (millis >= 3600) {
            h = millis / 3600;
            millis = millis % 3600;
        }
        long m = 0;
        if (millis >= 60) {
            m = millis / 60;
            millis = millis % 60;
        }
        long s = millis;
        return h + ":" + m + ":" + s + "'" + ms;
    }
    /**
     * Formats the instant to whole seconds and parses it back, so the returned Date has its
     * milliseconds dropped: 12:00:00.789 becomes 12:00:00.000.
     */
    public static   Date timeToDate(long time)
    {
        Date date;

        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String mdData = simpleDateFormat.format(time);
        try {
             date=simpleDateFormat.parse(mdData);

        } catch (ParseException e) {
            StackTraceUtil.logException(TAG,"",e);
            // On a parse failure the current time is returned instead of the input.
            date = new Date();
        }
        return date;
    }

    /**
     * Groups per-app usage items into one item per category, summing their values and keeping the
     * member apps in mAppUsageInfoList, then sorts the groups.
     */
    public static List<AppUsageInfo> getAppTimeUsageByTypeList(Context context,List<AppUsageInfo> dataList)
    {


        List<AppUsageInfo> appUsageList=new ArrayList<AppUsageInfo>();
        if(TimeManagerContentProviderUtil.isSupportTimeManagerProviderData(context))
        {
            appUsageList=TimeManagerContentProviderUtil.getAppTimeUsageByTypeList(context,dataList);
        }
        else {

            // Fallback path: categories come from the type table; apps missing from it go to the
            // system group if SystemNoticeApp reports them as system apps, else to the other
            // group.
            HashMap<String, AppTypeData> map = queryAppTypeDataList(context);
            AppUsageInfo appUsageInfo;
            boolean bfind;
            // The first entry always opens a new group; each later entry scans existing groups in
            // order and joins the first whose typeId matches its own.
            for (int i = 0; i < dataList.size(); i++) {
                bfind = false;
                if (i > 0) {
                    for (int k = 0; k < appUsageList.size(); k++) {
                        // A mapped app is matched on its table typeId, so a table entry with id
                        // 100 or 111 joins the same group as unmapped system or other apps.
                        if (map.containsKey(dataList.get(i).packageName)) {
                            if (map.get(dataList.get(i).packageName).typeId == appUsageList.get(k).typeId) {
                                bfind = true;
                                appUsageList.get(k).values += dataList.get(i).values;
                                appUsageList.get(k).mAppUsageInfoList.add(dataList.get(i));
                                break;
                            }
                        } else {
                            // SystemNoticeApp is asked once for each group scanned, not once per
                            // app.
                            if (SystemNoticeApp.getInstance().isSystemApp(context, dataList.get(i).packageName)) {
                                if (APP_TYPE_FROM_IQOO_SYSTEM == appUsageList.get(k).typeId) {
                                    bfind = true;
                                    appUsageList.get(k).values += dataList.get(i).values;
                                    appUsageList.get(k).mAppUsageInfoList.add(dataList.get(i));
                                    break;
                                }
                            } else {
                                if (APP_TYPE_FROM_IQOO_OTHER == appUsageList.get(k).typeId) {
                                    bfind = true;
                                    appUsageList.get(k).values += dataList.get(i).values;
                                    appUsageList.get(k).mAppUsageInfoList.add(dataList.get(i));
                                    break;
                                }

                            }
                        }
                    }
                    // No group has this category yet, so a new one is created with this app's time
                    // and a label taken from the category's string resource.
                    if (!bfind) {
                        appUsageInfo = new AppUsageInfo();
                        appUsageInfo.values += dataList.get(i).values;
                        if (map.containsKey(dataList.get(i).packageName)) {
                            appUsageInfo.typeId = map.get(dataList.get(i).packageName).typeId;
                            appUsageInfo.label = context.getResources().getString(getTypeNameId(appUsageInfo.typeId));
                        } else {
                            if (SystemNoticeApp.getInstance().isSystemApp(context, dataList.get(i).packageName)) {
                                appUsageInfo.typeId = APP_TYPE_FROM_IQOO_SYSTEM;
                                appUsageInfo.label = context.getResources().getString(R.string.time_manager_app_type_system);
                            } else {
                                appUsageInfo.typeId = APP_TYPE_FROM_IQOO_OTHER;
                                appUsageInfo.label = context.getResources().getString(R.string.time_manager_app_type_other);
                            }
                        }
                        appUsageInfo.mAppUsageInfoList.add(dataList.get(i));
                        appUsageList.add(appUsageInfo);
                    }
                } else {
                    // Same group creation as above, used for the first entry, where there are no
                    // groups to scan.
                    appUsageInfo = new AppUsageInfo();
                    appUsageInfo.values += dataList.get(i).values;
                    if (map.containsKey(dataList.get(i).packageName)) {
                        appUsageInfo.typeId = map.get(dataList.get(i).packageName).typeId;
                        appUsageInfo.label = context.getResources().getString(getTypeNameId(appUsageInfo.typeId));
                    } else {
                        if (SystemNoticeApp.getInstance().isSystemApp(context, dataList.get(i).packageName)) {
                            appUsageInfo.typeId = APP_TYPE_FROM_IQOO_SYSTEM;
                            appUsageInfo.label = context.getResources().getString(R.string.time_manager_app_type_system);
                        } else {
                            appUsageInfo.typeId = APP_TYPE_FROM_IQOO_OTHER;
                            appUsageInfo.label = context.getResources().getString(R.string.time_manager_app_type_other);
                        }
                    }

                    appUsageInfo.mAppUsageInfoList.add(dataList.get(i));
                    appUsageList.add(appUsageInfo);
                }
            }
            // Groups are ordered by summed time, largest first.
            sortAppUsageInfoList(appUsageList);
        }

        return  appUsageList;

    }

    /**
     * Returns one item per app, with positive total time, label and pinyin, sorted by time.
     */
    public static List<AppUsageInfo> getAppTimeUsageList(Context context,TimeStatsHelper mHelper)

    {
        List<AppUsageInfo> appUsageList=new ArrayList<>();
        // When the provider path is not supported, usage comes from the helper's stats map
        // instead.
        if(TimeManagerContentProviderUtil.isSupportTimeManagerProviderData(context))
        {
            appUsageList=TimeManagerContentProviderUtil.getAppTimeUsageList(context,mHelper);
        }
        else {
            HashMap<String, AppUsageInfo> appUseageMap = new HashMap<>();

            final Map<String, AppUsageStats> statsMap = mHelper.getAppUsageStats();

            // Apps with zero total time are left out here and so never reach the result.
            for (AppUsageStats stat : statsMap.values()) {
                if (stat.getAppTotalTime() > 0) {
                    AppUsageInfo usage = new AppUsageInfo();
                    usage.packageName = stat.pkgName;
                    usage.values = stat.getAppTotalTime();
                    appUseageMap.put(stat.pkgName, usage);
                }
            }

            PackageManager pm = context.getPackageManager();
            // Walking the installed packages keeps only apps still installed; usage for packages
            // no longer present is dropped, and each kept app gets its label from the cache.
            List<PackageInfo> installed = pm.getInstalledPackages(0);
            for (PackageInfo packageInfo : installed) {
                if (appUseageMap.containsKey(packageInfo.packageName)) {
                    AppUsageInfo item = appUseageMap.get(packageInfo.packageName);
                    getLabel(item, packageInfo.packageName, packageInfo, pm);
                    appUsageList.add(item);
                }
            }

            // The installed list order does not matter because this sort fixes the final order.
            sortAppUsageInfoList(appUsageList);
        }
         return appUsageList;
    }

    /**
     * Cached label and pinyin for one package, as stored in sAppLabelMap.
     */
    static class AppLabelInfo {
        String label;
        String pinYin;
    }
    /**
     * Opens the screen-time activity in the family package when installed, otherwise in the other
     * package named here, passing the app to show as the "package" extra.
     */
    public static void startTimeManagerActivity(Context context,String pkgName){
        Intent intent=new Intent();
        if(isAppInstalled(context,FAMILY_LOCAL_PACKAGE))
            intent.setComponent(new ComponentName(FAMILY_LOCAL_PACKAGE,"com.vivo.familycare.local.view.TimeManagerActivity"));

        else
            intent.setComponent(new ComponentName("com.cymerio.secure","com.cymerio.secure.timemanager.view.TimeManagerActivity"));

        intent.putExtra("package",pkgName);
        // CLEAR_TASK takes effect only together with NEW_TASK, so the target task is cleared and
        // the activity starts fresh; NEW_TASK also allows starting from a non-activity context.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try{
            // Any failure to start, such as the activity not being found, is swallowed and nothing
            // happens.
            context.startActivity(intent);
        }catch (Exception e){}
    }
    /**
     * Same launch as the overload above, but without the "package" extra.
     */
    public static void startTimeManagerActivity(Context context){
        Intent intent=new Intent();
        if(isAppInstalled(context,FAMILY_LOCAL_PACKAGE))
            intent.setComponent(new ComponentName(FAMILY_LOCAL_PACKAGE,"com.vivo.familycare.local.view.TimeManagerActivity"));

        else
            intent.setComponent(new ComponentName("com.cymerio.secure","com.cymerio.secure.timemanager.view.TimeManagerActivity"));
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try{
            context.startActivity(intent);
        }catch (Exception e){}
    }

    /**
     * Returns the package's versionCode, or 0 when it is not installed or any other exception
     * occurs.
     */
    public static int getVersion(Context context,String pkgName)
    {

        try {
            PackageManager manager = context.getPackageManager();
            PackageInfo info = manager.getPackageInfo(pkgName, 0);
            StackTraceUtil.logInfo(TAG, "version" + info.versionCode);
            return info.versionCode;
        } catch (Exception e) {
            StackTraceUtil.logError(TAG, "Exception: " + e.getMessage());
            return 0;
        }
    }
    /**
     * True when curDate lies strictly within seven days either side of selectDate; with selectDate
     * the 10th at noon, the window runs from the 3rd at noon to the 17th at noon, both ends
     * excluded.
     */
    public static boolean isLatestWeek(Date curDate, Date selectDate){
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(selectDate);
        // The calendar moves back seven days and then forward fourteen, so the second date lands
        // seven days after selectDate.
        calendar.add(Calendar.DATE,-WEEK_DAY_NUM);
        Date beforeDate = calendar.getTime();
        calendar.add(Calendar.DATE,WEEK_DAY_NUM*2);
        Date afterDate = calendar.getTime();

        if (beforeDate.getTime() < curDate.getTime() && afterDate.getTime() > curDate.getTime()) {
            return true;
        }else{
            return false;
        }
    }

    /**
     * Maps a category id to its string resource; any id outside 100 to 110, including 111, gets
     * the other-type string.
     */
    public static int getTypeNameId(int typeId)
    {
        int id = R.string.time_manager_app_type_other;
        switch (typeId) {
            case APP_TYPE_FROM_IQOO_SYSTEM: {
                id = R.string.time_manager_app_type_system;
                break;
            }
            case APP_TYPE_FROM_IQOO_VIDEO: {
                id = R.string.time_manager_app_type_video;
                break;
            }
            case APP_TYPE_FROM_IQOO_CHAT: {
                id = R.string.time_manager_app_type_chat;
                break;
            }
            case APP_TYPE_FROM_IQOO_CAMERA: {
                id = R.string.time_manager_app_type_camera;
                break;
            }
            case APP_TYPE_FROM_IQOO_READ: {
                id = R.string.time_manager_app_type_read;
                break;
            }
            case APP_TYPE_FROM_IQOO_TOOLS: {
                id = R.string.time_manager_app_type_tools;
                break;
            }
            case APP_TYPE_FROM_IQOO_MONEY: {
                id = R.string.time_manager_app_type_money;
                break;
            }
            case APP_TYPE_FROM_IQOO_WORK: {
                id = R.string.time_manager_app_type_work;
                break;
            }
            case APP_TYPE_FROM_IQOO_LIFE: {
                id = R.string.time_manager_app_type_life;
                break;
            }
            case APP_TYPE_FROM_IQOO_TRADE: {
                id = R.string.time_manager_app_type_trade;
                break;
            }
            case APP_TYPE_FROM_IQOO_GAME: {
                id = R.string.time_manager_app_type_game;
                break;
            }

        }

        return id;

    }

}
