/*
 * Supplies workday and free-day lists as Julian day numbers for a date range, filling an in-memory
 * cache from one of two content providers. The synchronous getHolidays queries the unified config
 * provider on the caller's thread; there onConfigGot copies the holiday string into shared
 * preferences whenever the file version changes, and updateCache parses that string.
 * getHolidaysAsync first asks the work-free provider through QueryHandler, falls back to the
 * unified config query when that returns no rows, and reports through the listener. A
 * ContentObserver empties and refills the cache on provider changes, and release cancels queries,
 * clears the cache and unregisters the observer.
 */
package com.evmerel.calendar.sdk.impl.holiday;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Xml;

import com.evmerel.calendar.sdk.VivoTime;
import com.evmerel.calendar.sdk.callbacks.OnHolidayGotListener;
import com.evmerel.calendar.sdk.impl.AsyncQueryService;
import com.evmerel.calendar.sdk.impl.AsyncQueryServiceHelper;
import com.evmerel.calendar.sdk.models.HolidayInfo;
import com.evmerel.calendar.sdk.models.WorkFreeData;
import com.evmerel.calendar.sdk.utils.ReflectUtils;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;

import logging.StackTraceUtil;

import org.xmlpull.v1.XmlPullParser;

public class HolidayManager implements AsyncQueryServiceHelper.OnConfigGotListener {

    private static final Uri workFreeUri = Uri.parse("content://com.vivo.calendar.WorkFreeProvider/");

    /**
     * Read by position in cacheFromCursor: 0 year, 1 day of year, 2 workday flag, 3 free-day flag,
     * 4 version.
     */
    private static final String[] queryColumns = new String[] {"year",
                                                               "date",
                                                               "work",
                                                               "free",
                                                               "version"};

    /**
     * Years are strings, while workdays and holidays hold Integer Julian days. The cache counts as
     * loaded only when all three lists are non-empty; an empty one sends the next call back to a
     * provider.
     */
    private List years = new ArrayList();

    private List workdays = new ArrayList();

    private List holidays = new ArrayList();

    /**
     * Last version read by updateCache or cacheFromCursor; it is left unchanged when the version
     * text is not a number.
     */
    private int dataVersion;

    private Context context;

    private QueryHandler queryHandler;

    private ContentObserver observer;

    private boolean observerRegistered = false;

    public HolidayManager(Context context) {
        this.context = context;
        // Built with no Handler. onChange swaps in new empty lists so that the getHolidays call
        // finds an empty cache and reloads from the provider; that call's result is discarded.
        observer = new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange) {
                StackTraceUtil.debug("CalendarSDK",
                        "holidays config in calendar provider have new version, update the cache");
                workdays = new ArrayList();
                holidays = new ArrayList();
                years = new ArrayList();

                VivoTime time = new VivoTime();
                getHolidays(time, time);
            }
        };

        registerObserver(observer);
    }

    /**
     * Converts both ends to Julian days, adding one to getMonth() to pass a 1-based month, and
     * answers from the cache when it is loaded. Otherwise it blocks on a provider query and
     * returns null if that query throws.
     */
    public HolidayInfo getHolidays(VivoTime startDate, VivoTime endDate) {
        int start = VivoTime.getJulianDay(startDate.getYear(), startDate.getMonth() + 1,
                startDate.getMonthDay());
        int end = VivoTime.getJulianDay(endDate.getYear(), endDate.getMonth() + 1,
                endDate.getMonthDay());

        if (years.isEmpty() || workdays.isEmpty() || holidays.isEmpty()) {
            return loadHolidayFromFile(start, end);
        }

        StackTraceUtil.debug("CalendarSDK", "load from cache");
        return buildHolidayInfo(start, end);
    }

    public void getHolidaysAsync(VivoTime startDate, VivoTime endDate,
                                 OnHolidayGotListener listener) {
        int start = VivoTime.getJulianDay(startDate.getYear(), startDate.getMonth() + 1,
                startDate.getMonthDay());
        int end = VivoTime.getJulianDay(endDate.getYear(), endDate.getMonth() + 1,
                endDate.getMonthDay());
        Uri uri = Uri.withAppendedPath(workFreeUri, "all");

        if (years.isEmpty() || workdays.isEmpty() || holidays.isEmpty()) {
            // start_day and end_day travel with the query and come back as the values in the
            // QueryHandler callbacks, which need them to build the result; the listener travels as
            // the cookie.
            ContentValues cookie = new ContentValues();
            cookie.put("start_day", start);
            cookie.put("end_day", end);
            try {
                // Token 2 marks the work-free query, and release cancels it by that number. A
                // failure to start is only logged and leaves the listener uncalled.
                getQueryHandler().startQuery(2, listener, uri,
                        queryColumns, null, cookie, this);
            } catch (Exception e) {
                StackTraceUtil.error("CalendarSDK", "fail to get holidays, exception is ", e);
            }

            return;
        }
        StackTraceUtil.debug("CalendarSDK", "load from cache");
        // On a cache hit the listener is called at once, on the caller's thread, with code 0.
        listener.onHolidayGot(0, buildHolidayInfo(start, end));
    }

    @Override
    public String[] onConfigGot(Cursor cursor) {
        SharedPreferences holiday =
                this.context.getSharedPreferences("calendarsdk_holiday", Context.MODE_MULTI_PROCESS);
        String fileVersion = "";
        String holidayContentStr = "";
        if (cursor != null) {
            cursor.moveToFirst();
            if (cursor.getCount() > 0) {
                while (!cursor.isAfterLast()) {

                    fileVersion = cursor.getString(cursor.getColumnIndex("fileversion"));
                    String lockVersion = holiday.getString("fileversion", "");
                    StackTraceUtil.info("CalendarSDK",
                            ("xmlVersion: " + lockVersion) + ", fileVersion: " + fileVersion);
                    if (!TextUtils.equals(lockVersion, fileVersion)) {
                        WorkFreeData data = HolidayManager.parseWorkFreeXml(
                                cursor.getBlob(cursor.getColumnIndex("filecontent")));

                        holiday =
                                this.context.getSharedPreferences("calendarsdk_holiday",
                                        Context.MODE_MULTI_PROCESS);
                        SharedPreferences.Editor editor = holiday.edit();
                        holidayContentStr = data.getHoliday();
                        // An empty parsed holiday string stops the loop before writing, so
                        // preferences keep the previous version and data.
                        if (TextUtils.isEmpty(holidayContentStr)) {
                            StackTraceUtil.info("CalendarSDK",
                                    "FromUnifiedConfig analysisHolidayXml no data");
                            break;
                        }
                        editor.putString("holiday", holidayContentStr);
                        editor.putString("fileversion", fileVersion);
                        // apply updates the in-memory preferences at once, so the reads at the end
                        // already see the new values while the disk write happens asynchronously.
                        editor.apply();
                    }

                    cursor.moveToNext();
                }
            } else {
                StackTraceUtil.debug("CalendarSDK", "no data!");
            }
        } else {
            StackTraceUtil.debug("CalendarSDK", "cursor is null, lock failed, next checking for update!");
        }

        String[] updateData = new String[] {holiday.getString("fileversion", ""),
                                            holiday.getString("holiday", "")};
        return updateData;
    }

    public void release() {
        // Token 1 is the fallback config query and token 2 the work-free query; a handler that was
        // never created has nothing to cancel.
        if (queryHandler != null) {
            queryHandler.cancelOperation(1);
            queryHandler.cancelOperation(2);
        }

        workdays.clear();
        holidays.clear();
        years.clear();

        // Unregisters only after a successful registration, so a second release does not
        // unregister again.
        if (observerRegistered) {
            this.context.getContentResolver().unregisterContentObserver(observer);
            observerRegistered = false;
        }
    }

    private void registerObserver(ContentObserver observer) {
        Uri uri = Uri.withAppendedPath(workFreeUri, "all");
        int level = getCalendarSupportLevel();

        // getCalendarSupportLevel gives -1 below versionCode 5320 or when the package is absent.
        // The true argument also delivers changes for URIs under the watched path.
        if (level >= 0) {
            try {
                this.context.getContentResolver().registerContentObserver(uri, true, observer);
                StackTraceUtil.debug("CalendarSDK", "success to register observer");
                observerRegistered = true;
                return;
            } catch (Exception e) {
                StackTraceUtil.error("CalendarSDK", "can not register observer, the exception is:", e);
            }
        } else {
            StackTraceUtil.debug("CalendarSDK", "unsupported calendar version to register observer");
        }
        observerRegistered = false;
    }

    /**
     * Parses the [version, holiday string] pair from onConfigGot or onConfigQueryComplete. The
     * lists are built in locals and assigned at the end, so readers see either the old lists or
     * the complete new ones.
     */
    private void updateCache(String[] columns) {

        ArrayList workdays = new ArrayList();
        ArrayList holidays = new ArrayList();
        ArrayList years = new ArrayList();

        // Each year block holds the year, then its workday list and its freeday list in braces
        String workDays = columns[1];
        // index points at "year:" and end is the next comma, so the text between them is the year.
        // The workday list starts after ",workday:{" and runs to the next "}"; the freeday list
        // starts after "},freeday:{" and runs to the following "}", where the search for the next
        // block resumes.
        int index = workDays.indexOf("year:", 0);
        while (index > 0) {
            int end = workDays.indexOf(",", index);
            String year = workDays.substring(index + "year:".length(), end);
            years.add(year);
            int index2 = workDays.indexOf("}", end);
            String wd = workDays.substring(end + ",workday:{".length(), index2);
            // Items are "year.dayOfYear" strings, later turned into Julian days by toJulianDays.
            workdays.addAll(Arrays.asList(wd.split(",")));
            end = workDays.indexOf("}", index2 + 1);
            String hd = workDays.substring(index2 + "},freeday:{".length(), end);
            holidays.addAll(Arrays.asList(hd.split(",")));
            index = workDays.indexOf("year:", end);
        }

        try {
            // An unparsable version leaves dataVersion at its previous value.
            dataVersion = Integer.parseInt(columns[0]);
        } catch (NumberFormatException e) {
            StackTraceUtil.warn("CalendarSDK", "NumberFormatException");
        }
        this.workdays = toJulianDays(workdays);
        this.holidays = toJulianDays(holidays);
        this.years = years;

        StackTraceUtil.debug("CalendarSDK", "workday: " + this.workdays);
        StackTraceUtil.debug("CalendarSDK", "freeday: " + this.holidays);
    }

    /**
     * Entries without a second dot-separated part are dropped rather than converted.
     */
    private ArrayList toJulianDays(ArrayList days) {
        ArrayList result = new ArrayList();
        Calendar calendar = new GregorianCalendar();
        for (int i = 0; i < days.size(); i++) {
            String[] date = ((String) days.get(i)).split("\\.");
            if (date.length >= 2) {
                // MONTH is 0-based.
                calendar.set(Calendar.YEAR, Integer.valueOf(date[0]));
                // Setting DAY_OF_YEAR lets the calendar supply month and day, e.g. day 32 of a
                // year resolves to February 1, which getJulianDay receives as month 2, day 1.
                calendar.set(Calendar.DAY_OF_YEAR, Integer.valueOf(date[1]));
                int julianDay = VivoTime.getJulianDay(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1,
                        calendar.get(Calendar.DAY_OF_MONTH));
                result.add(Integer.valueOf(julianDay));
            }
        }

        return result;
    }

    /**
     * A string tag whose first attribute value is "holiday" supplies the holiday text. An int tag
     * with at least two attributes, the first being "version", supplies the version from its
     * second. Any exception is logged, and whatever was read so far is returned.
     */
    private static WorkFreeData parseWorkFreeXml(byte[] bytes) {
        WorkFreeData data = new WorkFreeData();

        try {
            ByteArrayInputStream stream = new ByteArrayInputStream(bytes);
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(stream, "utf-8");
            int eventType = parser.getEventType();
            while (eventType != 1 /* END_DOCUMENT */) {
                if (eventType == 2 /* START_TAG */) {
                    if ("string".equals(parser.getName())) {
                        if (TextUtils.equals(parser.getAttributeValue(0), "holiday")) {
                            data.setHoliday(parser.nextText());
                        }
                    } else if (("int".equals(parser.getName())) && (parser.getAttributeCount() > 1)) {
                        if (TextUtils.equals(parser.getAttributeValue(0), "version")) {
                            data.setVersion(Integer.parseInt(parser.getAttributeValue(1)));
                        }
                    }
                }
                eventType = parser.next();
            }
        } catch (Exception e) {
            StackTraceUtil.info("CalendarSDK", ("analysisHolidayXml error:" + e.getMessage()));
        }
        return data;
    }

    /**
     * A missing package reports 0 from getAbeVersionCode and so counts as unsupported.
     */
    private boolean isAbeSupported(Context context) {
        return getAbeVersionCode(context) >= 40700;
    }

    private String[] buildCacheFields() {
        // Passed as the selection arguments of the unified-config query.
        return new String[] {
            "Calendar", "1", "10.0", "calendar"
        };
    }

    private int getAbeVersionCode(Context context) {
        PackageManager pm = context.getPackageManager();
        try {
            PackageInfo info = pm.getPackageInfo("com.vivo.abe", 0);
            return info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            StackTraceUtil.error("CalendarSDK", "fail to package code, exception is ", e);
        }
        return 0;
    }

    private Uri getUnifiedConfigUri() {
        // The provider authority depends on the installed version of the package checked by
        // isAbeSupported.
        String uriString = isAbeSupported(this.context)
                ? "content://com.vivo.abe.unifiedconfig.provider/configs"
                : "content://com.vivo.daemonservice.unifiedconfigprovider/configs";

        Uri uri = Uri.parse(uriString);

        // Calls ContentProvider.maybeAddUserId through reflection to tag the URI with user 0.
        Object[] params = new Object[] {uri, 0};
        return (Uri) ReflectUtils.invokeStaticMethod("android.content.ContentProvider",
                "maybeAddUserId",
                new Class[] {Uri.class, int.class},
                params);
    }

    /**
     * Despite its name, this runs the synchronous provider query; no file is read here.
     */
    private HolidayInfo loadHolidayFromFile(final int startDate, final int EndDate) {
        StackTraceUtil.debug("CalendarSDK", "load from file");
        return queryHolidaysFromProvider(startDate, EndDate);
    }

    /**
     * Runs on the caller's thread: onConfigGot syncs preferences from the cursor, updateCache
     * rebuilds the lists, and the range is then filtered. Any exception returns null, and the
     * cursor is closed in every case.
     */
    private HolidayInfo queryHolidaysFromProvider(final int start, final int end) {
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver()
                             .query(getUnifiedConfigUri(), null, null, buildCacheFields(), null);
            updateCache(onConfigGot(cursor));
            return buildHolidayInfo(start, end);
        } catch (Exception e) {
            StackTraceUtil.error("CalendarSDK", "fail to get holidays, exception is ", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return null;
    }

    /**
     * Filters the cached lists to the inclusive range, e.g. workdays 100, 105, 110 with start 103
     * and end 110 give 105 and 110. An empty cached list leaves its setter uncalled, so the
     * HolidayInfo keeps its default for that field.
     */
    private HolidayInfo buildHolidayInfo(int start, int end) {
        HolidayInfo holidayInfo = new HolidayInfo();
        holidayInfo.setDataVersion(dataVersion);
        holidayInfo.setStartDate(start);
        holidayInfo.setEndDate(end);

        if (!workdays.isEmpty()) {
            List list = new ArrayList();
            Iterator iterator = workdays.iterator();
            while (iterator.hasNext()) {
                Object obj = iterator.next();
                // Entries are boxed Integers from the parsers; the cast unboxes them.
                int day = ((int) obj);
                if ((day >= start) && (day <= end)) {
                    list.add(obj);
                }
            }
            holidayInfo.setWorkdays(list);
        }

        if (!holidays.isEmpty()) {
            List list = new ArrayList();
            Iterator iterator = holidays.iterator();
            while (iterator.hasNext()) {
                Object obj = iterator.next();
                int day = ((int) obj);
                if ((day >= start) && (day <= end)) {
                    list.add(obj);
                }
            }
            holidayInfo.setHolidays(list);
        }

        return holidayInfo;
    }

    /**
     * Fills the cache from work-free provider rows in queryColumns order. One row can count as
     * both a workday and a free day. Years are kept once each as strings, and when the version
     * column is present dataVersion ends as the last row's version.
     */
    private void cacheFromCursor(Cursor cursor) {
        if (cursor == null) {
            return;
        }

        int year;
        int day;
        int workday;
        int isHoliday;

        List workdays = new ArrayList();
        List holidays = new ArrayList();
        List years = new ArrayList();
        Calendar calendar = Calendar.getInstance();
        while (cursor.moveToNext()) {
            if (cursor.getColumnCount() >= 5) {
                dataVersion = cursor.getInt(4);
            }

            year = cursor.getInt(0);
            day = cursor.getInt(1);
            workday = cursor.getInt(2);
            isHoliday = cursor.getInt(3);

            calendar.set(Calendar.YEAR, year);
            calendar.set(Calendar.DAY_OF_YEAR, day);
            int date = VivoTime.getJulianDay(calendar.get(Calendar.YEAR),
                    calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH));
            if (workday == 1) {
                workdays.add(date);
            }
            if (isHoliday == 1) {
                holidays.add(date);
            }
            if (!years.contains(String.valueOf(year))) {
                years.add(String.valueOf(year));
            }
        }

        this.workdays = workdays;
        this.holidays = holidays;
        this.years = years;
    }

    /**
     * Maps the calendar package's versionCode to 1 (5500 and up), 0 (5320 to 5499) or -1 (older or
     * not installed); registerObserver only tests for 0 or above.
     */
    private int getCalendarSupportLevel() {
        PackageManager pm = this.context.getPackageManager();
        PackageInfo calendarInfo = null;
        try {
            calendarInfo = pm.getPackageInfo("com.evmerel.calendar", 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        if (calendarInfo != null) {
            StackTraceUtil.debug("CalendarSDK", "calendar versionCode:" + calendarInfo.versionCode);
            if (calendarInfo.versionCode >= 5500) {
                return 1;
            } else if (calendarInfo.versionCode >= 5320) {
                return 0;
            }
        }
        return -1;
    }

    private QueryHandler getQueryHandler() {
        if (queryHandler == null) {
            queryHandler = new QueryHandler(this.context);
        }
        return queryHandler;
    }

    class QueryHandler extends AsyncQueryService {
        QueryHandler(Context context) {
            super(context);
        }

        @Override
        protected void onConfigQueryComplete(int token, Object cookie, ContentValues values) {
            if (cookie == null) {
                StackTraceUtil.info("CalendarSDK", "OnHolidayGotListener for getHolidays is null");
                return;
            }

            OnHolidayGotListener holidayGotListener = (OnHolidayGotListener) cookie;
            if (values == null) {
                holidayGotListener.onHolidayGot(1, null);
                return;
            }

            String version = values.getAsString("version");
            String holidaysStr = values.getAsString("holidays");
            int start = values.getAsInteger("start_day");
            int end = values.getAsInteger("end_day");

            if (TextUtils.isEmpty(holidaysStr)) {
                StackTraceUtil.info("CalendarSDK", "results holiday is empty");
                holidayGotListener.onHolidayGot(2, null);
                return;
            }

            String[] fields = new String[] {version, holidaysStr};
            updateCache(fields);

            holidayGotListener.onHolidayGot(
                    0, buildHolidayInfo(start, end));
        }

        @Override
        protected void onQueryComplete(
                int token, Object cookie, Cursor cursor, ContentValues values) {
            if (cookie == null) {
                StackTraceUtil.info("CalendarSDK", "OnHolidayGotListener for getHolidays is null");
                return;
            }

            OnHolidayGotListener holidayGotListener = (OnHolidayGotListener) cookie;
            if ((cursor == null) || (cursor.getCount() == 0)) {
                StackTraceUtil.debug(
                        "CalendarSDK", "can not get holidays from calendar work free provider");
                try {
                    getQueryHandler().startQuery(1, holidayGotListener,
                                  getUnifiedConfigUri(), null, buildCacheFields(), values,
                                  HolidayManager.this);
                } catch (Exception e) {
                    StackTraceUtil.error("CalendarSDK", "fail to get holidays, exception is ", e);
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            } else {
                try {
                    cacheFromCursor(cursor);
                } finally {
                    cursor.close();
                }

                int s = values.getAsInteger("start_day");
                int e = values.getAsInteger("end_day");
                holidayGotListener.onHolidayGot(
                        0, buildHolidayInfo(s, e));
            }
        }
    }
}
