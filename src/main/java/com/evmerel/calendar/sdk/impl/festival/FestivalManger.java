/*
 * Loads festival and holiday names for ranges of Julian days and passes them to callback
 * listeners. The public query methods wrap a request in a FestivalQueryInfo or a local cookie and
 * start an asynchronous query through the inner QueryHandler. Its onQueryComplete picks a reader
 * by token: it either reads holiday-provider rows or parses a JSON blob from the unified config
 * provider, depending on whether AppUtils reports holiday support. A cache keyed by Julian day,
 * filled by the by-day query, lets queryFestivalWithCache answer at once and refresh in the
 * background. An optional white list of names from application meta-data filters both the provider
 * selection and the JSON parsing.
 */
package com.evmerel.calendar.sdk.impl.festival;

import android.content.ContentUris;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.BaseBundle;
import android.text.TextUtils;

import com.evmerel.calendar.sdk.VivoTime;
import com.evmerel.calendar.sdk.callbacks.OnDataLoadFinishListener;
import com.evmerel.calendar.sdk.callbacks.OnFestivalGotListener;
import com.evmerel.calendar.sdk.impl.AsyncQueryService;
import com.evmerel.calendar.sdk.impl.UnifyConfigResolver;
import com.evmerel.calendar.sdk.impl.calendars.ChineseLunar;
import com.evmerel.calendar.sdk.models.FestivalInfo;
import com.evmerel.calendar.sdk.utils.AppUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

import logging.StackTraceUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FestivalManger {
    private static final String TAG = "CalendarSDK-FestivalManger";

    /**
     * Each token is passed to startQuery and comes back in onQueryComplete, where it selects how
     * the cursor is read. TOKEN_LOCAL_FESTIVAL expects a LocalFestivalInfoQueryCookie as cookie;
     * the other two expect a FestivalQueryInfo.
     */
    private static final int TOKEN_QUERY_FESTIVAL = 1;
    private static final int TOKEN_LOCAL_FESTIVAL = 3;
    private static final int TOKEN_QUERY_FESTIVAL_BY_DAY_AND_SAVE_CACHE = 4;

    private static final String[] holidayColumns = {"area", "language", "startDate", "endDate", "names", "area_code"};

    /**
     * Column order matters because onQueryComplete reads by position: 0 is the name and 1 is the
     * start Julian day. queryFestivalByDay overwrites element 0 with the locale-specific name
     * column before each provider query. Because this static array is also passed by
     * queryFestivalFromLocal, that query uses whichever name column was set last.
     */
    private static final String[] queryProjection = new String[]{
            "nameShort", "startJulianDay", "priority", "showUnderDate"
    };

    private final Uri holidaysUri = Uri.parse("content://com.vivo.calendar/holidays");

    /**
     * queryFestivalFromLocal queries this URI with the start and end Julian days as selection
     * arguments and a null selection.
     */
    private final Uri holidayInstancesUri = Uri.parse("content://com.vivo.calendar.holiday/holiday_instances");

    /**
     * queryFestivalByDay appends the start and end Julian days as two path segments. For example,
     * days 2460000 to 2460030 give .../holiday_instances/byday/2460000/2460030.
     */
    private final Uri holidayInstancesByDayUri = Uri.parse("content://com.vivo.calendar.holiday/holiday_instances/byday");

    private final ChineseLunar chineseLunar;

    private final Context context;
    private final QueryHandler queryHandler;
    /**
     * Maps a boxed Integer Julian day to a FestivalInfo. It is replaced wholesale by each
     * successful TOKEN_QUERY_FESTIVAL_BY_DAY_AND_SAVE_CACHE result and read by
     * queryFestivalWithCache. Lookups must also use Integer keys, or they miss.
     */
    private final HashMap cache;
    /**
     * Names allowed to be shown. A null or empty list means every non-empty name passes
     * isInWhiteList and no name filter is added to provider queries.
     */
    private ArrayList whiteList = null;
    /**
     * Fixed at construction. It selects the provider-row path when true and the JSON-blob path
     * from the unified config provider when false, both for building the query and for reading its
     * result.
     */
    private final boolean isHolidayProviderSupported;

    /**
     * Formats days as yyyyMMdd in createDayMap, so the cached FestivalInfo dates use the same form
     * as the dates built from JSON.
     */
    private final SimpleDateFormat dateFormat;

    /**
     * The white list is loaded once here. Afterwards it is reloaded only when
     * queryFestivalWithCache sees a language change.
     */
    public FestivalManger(Context context) {
        queryHandler = new QueryHandler(context);
        chineseLunar = new ChineseLunar(context);
        this.context = context;
        this.cache = new HashMap<>();
        this.isHolidayProviderSupported = AppUtils.isProviderSupportHoliday(context);
        dateFormat = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
        initFestivalWhiteList(context);
    }

    /**
     * Builds one empty FestivalInfo per day, inclusive of both ends, keyed by the int Julian day.
     * For example, start 10 and end 12 give keys 10, 11 and 12. The stored language and category
     * are what queryFestivalWithCache later compares to detect a changed request. If start is
     * after end, the map is empty.
     */
    private HashMap createDayMap(FestivalQueryInfo queryInfo) {
        VivoTime time = new VivoTime();
        Date date = new Date();
        HashMap dayMap = new HashMap<>();
        for (int julianDay = queryInfo.startJulianDay; julianDay <= queryInfo.endJulianDay; ++julianDay) {
            FestivalInfo festivalInfo = new FestivalInfo();
            time.setJulianDay(julianDay);
            date.setTime(time.getTimeInMillis());
            festivalInfo.setDate(dateFormat.format(date));
            festivalInfo.setLanguage(queryInfo.language);
            festivalInfo.setCategory(queryInfo.category);
            dayMap.put(julianDay, festivalInfo);
        }
        return dayMap;
    }

    /**
     * Carries a local request through the asynchronous query. The range, the lunar flag and the
     * time set to the start day are needed again to build the day info, or the fallback without
     * festivals, when the query completes.
     */
    private class LocalFestivalInfoQueryCookie {
        OnDataLoadFinishListener listener;
        int startJulianDay;
        int endJulianDay;
        boolean needLunar;
        VivoTime time;
    }

    /**
     * Receives results for all three tokens. Every branch that reports a result closes the cursor
     * in finally.
     */
    class QueryHandler extends AsyncQueryService {
        QueryHandler(Context context) {
            super(context);
        }

        /**
         * Dispatches first on the local token, whose cookie type differs. The two
         * FestivalQueryInfo tokens share the cookie, listener and null-cursor checks that follow.
         */
        @Override
        protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
            if (token == TOKEN_LOCAL_FESTIVAL) {
                if (cookie == null) {
                    StackTraceUtil.warn(TAG, "OnDataLoadFinishListener is null");
                    return;
                }
                // A null cursor or any read failure still notifies the listener, using lunar day
                // info without local festivals, so the caller always receives a map.
                LocalFestivalInfoQueryCookie localCookie = (LocalFestivalInfoQueryCookie) cookie;
                if (cursor == null) {
                    StackTraceUtil.warn(TAG, "cursor is null");
                    localCookie.listener.onDataLoadFinish(chineseLunar.buildDayInfo(localCookie.startJulianDay,
                            localCookie.endJulianDay, localCookie.needLunar, localCookie.time));
                    return;
                }

                try {
                    List localFestivalInfos = new ArrayList<>(cursor.getCount());
                    if (cursor.moveToFirst()) {
                        do {
                            LocalFestivalInfo localFestivalInfo = new LocalFestivalInfo();
                            // Columns are read by position in queryProjection order: name, start
                            // Julian day, priority and showUnderDate go to the name, end, flag and
                            // start setters respectively.
                            localFestivalInfo.setName(cursor.getString(0));
                            localFestivalInfo.setDateEnd(cursor.getInt(1));
                            localFestivalInfo.setFlag(cursor.getInt(2));
                            localFestivalInfo.setDateStart(cursor.getInt(3));
                            localFestivalInfos.add(localFestivalInfo);
                        } while (cursor.moveToNext());
                    }
                    HashMap localFestivalMap = chineseLunar.buildDayInfoWithFestivals(localCookie.startJulianDay,
                            localCookie.endJulianDay, localCookie.needLunar, localFestivalInfos);
                    localCookie.listener.onDataLoadFinish(localFestivalMap);
                } catch (Exception e) {
                    StackTraceUtil.error(TAG, "read cursor catch exception, exception is ", e);
                    localCookie.listener.onDataLoadFinish(chineseLunar.buildDayInfo(localCookie.startJulianDay,
                            localCookie.endJulianDay, localCookie.needLunar, localCookie.time));
                } finally {
                    cursor.close();
                }
                return;
            }
            // Beyond this point only the two FestivalQueryInfo tokens are handled. Any other
            // cookie type is logged and dropped without calling a listener.
            if (!(cookie instanceof FestivalQueryInfo)) {
                StackTraceUtil.warn(TAG, "Query for " + token + "  is error");
                return;
            }
            FestivalQueryInfo queryInfo = (FestivalQueryInfo) cookie;
            OnFestivalGotListener listener = queryInfo.listener;
            if (listener == null) {
                StackTraceUtil.warn(TAG, "Query for " + token + "  is error, OnFestivalGotListener is null");
                return;
            }
            // A null cursor is reported as code -1 with an empty list. The cache is left
            // untouched.
            if (cursor == null) {
                StackTraceUtil.warn(TAG, "Query for " + token + " cursor is null");
                listener.onFestivalGot(-1, new ArrayList<FestivalInfo>(0));
                return;
            }
            if (token == TOKEN_QUERY_FESTIVAL_BY_DAY_AND_SAVE_CACHE) {
                // The map covers every day of the requested range, so days without festivals also
                // end up cached, with no names. That lets later cache hits avoid another query.
                HashMap map = createDayMap(queryInfo);
                try {
                    if (isHolidayProviderSupported) {
                        StackTraceUtil.info(TAG, "Query for " + token + " cursor count:" + cursor.getCount());
                        if (cursor.moveToFirst()) {
                            do {
                                FestivalInfo festivalInfo;
                                // Column 1 is the start Julian day. Rows whose day is outside the
                                // requested range find no entry and are ignored. Several rows on
                                // one day add several names to the same FestivalInfo.
                                festivalInfo = (FestivalInfo) map.get(cursor.getInt(1));//startDay
                                if (festivalInfo != null) {
                                    festivalInfo.addName(cursor.getString(0));
                                }
                            } while (cursor.moveToNext());

                            // Only the start day's entry is delivered to the listener. The rest of
                            // the range is kept for later cache hits. Because createDayMap fills
                            // every day, this key exists whenever start is not after end.
                            if (map.containsKey(queryInfo.startJulianDay)) {
                                FestivalInfo festivalInfo = (FestivalInfo) map.get(queryInfo.startJulianDay);
                                ArrayList<FestivalInfo> list = new ArrayList<>();
                                list.add(festivalInfo);
                                StackTraceUtil.info(TAG, "Query for " + token + ", onFestivalGot " + Arrays.toString(festivalInfo.getNames()));
                                listener.onFestivalGot(0, list);
                            }
                        } else {
                            // With no rows, the listener gets an empty list, but the cache is
                            // still replaced below with the range of empty days.
                            StackTraceUtil.info(TAG, "Query for " + token + ", onFestivalGot null");
                            listener.onFestivalGot(0, new ArrayList<FestivalInfo>(0));
                        }
                    } else {
                        if (cursor.moveToFirst()) {
                            byte[] fileContent;
                            VivoTime time = new VivoTime();
                            do {
                                // Each row holds a JSON document in the filecontent blob. Every
                                // non-empty blob is merged into the same day map, so names from
                                // several rows accumulate.
                                fileContent = cursor.getBlob(cursor.getColumnIndexOrThrow("filecontent"));
                                if (fileContent != null && fileContent.length > 0) {
                                    parseFestivalsFromJson(queryInfo, map, fileContent);
                                }
                            } while (cursor.moveToNext());

                            if (map.containsKey(queryInfo.startJulianDay)) {
                                ArrayList<FestivalInfo> list = new ArrayList<>();
                                list.add((FestivalInfo) map.get(queryInfo.startJulianDay));
                                listener.onFestivalGot(0, list);
                            }
                        } else {
                            StackTraceUtil.info(TAG, "Query for " + token + " cursor count:" + cursor.getCount());
                            listener.onFestivalGot(0, new ArrayList<FestivalInfo>(0));
                        }
                    }
                    // Clearing first means the cache only ever holds the most recent range. The
                    // previous range is discarded even if it overlapped.
                    cache.clear();
                    cache.putAll(map);
                } catch (Exception e) {
                    // On a failure, the previously cached entry for the start day is delivered if
                    // there is one; otherwise code -1 is returned. The cache is not updated in
                    // this case.
                    StackTraceUtil.error(TAG, "Query for " + token + " exception ", e);
                    if (cache.containsKey(queryInfo.startJulianDay)) {
                        ArrayList<FestivalInfo> list = new ArrayList<>();
                        list.add((FestivalInfo) cache.get(queryInfo.startJulianDay));
                        listener.onFestivalGot(0, list);
                    } else {
                        listener.onFestivalGot(-1, new ArrayList<FestivalInfo>(0));
                    }
                } finally {
                    cursor.close();
                }
            } else if (token == TOKEN_QUERY_FESTIVAL) {
                // JSON path: each non-empty blob replaces the result list, so the listener
                // receives the days parsed from the last such row.
                if (!isHolidayProviderSupported) {
                    List<FestivalInfo> mFestivalInfos;
                    try {
                        if (cursor.moveToFirst()) {
                            mFestivalInfos = new ArrayList<FestivalInfo>();
                            byte[] fileContent;
                            do {
                                fileContent = cursor.getBlob(cursor.getColumnIndexOrThrow("filecontent"));
                                if (fileContent != null && fileContent.length > 0) {
                                    mFestivalInfos = parseFestivalsFromJson(queryInfo, null, fileContent);
                                }
                            } while (cursor.moveToNext());
                        } else {
                            mFestivalInfos = new ArrayList<FestivalInfo>();
                        }
                        // An empty cursor also reports success, with an empty list.
                        listener.onFestivalGot(0, mFestivalInfos);
                    } catch (Exception e) {
                        StackTraceUtil.error(TAG, "Query for TOKEN_QUERY_FESTIVAL read cursor catch exception, exception is ", e);
                        listener.onFestivalGot(-1, new ArrayList<FestivalInfo>());
                    } finally {
                        cursor.close();
                    }
                } else {
                    try {
                        if (cursor.moveToFirst()) {
                            VivoTime time = new VivoTime();
                            Date date = new Date();
                            DateFormat dateFormat = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
                            FestivalInfo festivalInfo;
                            // The LinkedHashMap keeps days in the order the cursor first returns
                            // them, so the delivered list follows the provider's sort order. Rows
                            // that share a day merge into one FestivalInfo.
                            LinkedHashMap<Integer, FestivalInfo> map = new LinkedHashMap<>();
                            do {
                                int dateInt = cursor.getInt(1);//startDay
                                festivalInfo = map.get(dateInt);
                                if (festivalInfo == null) {
                                    festivalInfo = new FestivalInfo();
                                    time.setJulianDay(dateInt);
                                    date.setTime(time.getTimeInMillis());
                                    festivalInfo.setDate(dateFormat.format(date));
                                    map.put(dateInt, festivalInfo);
                                }

                                // Names are appended, not replaced, so a day with three matching
                                // rows ends up with three names.
                                festivalInfo.addName(cursor.getString(0));
                            } while (cursor.moveToNext());

                            ArrayList<FestivalInfo> mFestivalInfos = new ArrayList<>(map.size());
                            mFestivalInfos.addAll(map.values());
                            listener.onFestivalGot(0, mFestivalInfos);
                        } else {
                            StackTraceUtil.warn(TAG, "Query for " + token + "  cursor count:" + cursor.getCount());
                            listener.onFestivalGot(0, new ArrayList<FestivalInfo>(0));
                        }
                    } catch (Exception e) {
                        StackTraceUtil.error(TAG, "Query for " + token + " read cursor catch exception, exception is ", e);
                        listener.onFestivalGot(-1, null);
                    } finally {
                        cursor.close();
                    }
                }
            }
        }
    }

    /**
     * Parses a JSON document with top-level years and languages arrays. With a map, found days are
     * merged into it and the returned list stays empty; with a null map, new FestivalInfo objects
     * are collected into the returned list instead. Missing sections return what has been gathered
     * so far, and malformed JSON is logged and yields the same partial result.
     */
    private List parseFestivalsFromJson(FestivalQueryInfo queryInfo, HashMap map, byte[] fileContent) {
        String[] names;
        int i;
        List<FestivalInfo> festivalInfos;
        int index;
        int startYear;
        int endYear;
        JSONObject jsonObject;
        festivalInfos = new ArrayList<FestivalInfo>();
        try {
            JSONArray mYearsArray;
            JSONObject yearObj;
            JSONArray namesMultiLanguages;
            JSONArray holidaysArray;
            JSONObject holidayObj;
            jsonObject = new JSONObject(new String(fileContent));
            mYearsArray = jsonObject.optJSONArray("years");
            if (mYearsArray == null) {
                StackTraceUtil.info(TAG, "parseFestivalsFromJson has no data == years");
                return festivalInfos;
            }
            namesMultiLanguages = jsonObject.optJSONArray("languages");
            if (namesMultiLanguages == null) {
                StackTraceUtil.info(TAG, "parseFestivalsFromJson has no data == languages");
                return festivalInfos;
            }
            // index of the requested language inside each "names" array
            i = 0;
            // If the requested language is not listed, i ends at the array length, and optString
            // at that index gives an empty name for each holiday.
            while (i < namesMultiLanguages.length()) {
                if (TextUtils.equals(queryInfo.language, namesMultiLanguages.optString(i))) break;
                ++i;
            }
            // Whole years are filtered first. For example, a range from late December to early
            // January accepts two year entries. Exact days are then checked per holiday.
            VivoTime startTime = new VivoTime();
            startTime.setJulianDay(queryInfo.startJulianDay);
            startYear = startTime.getYear();
            startTime.setJulianDay(queryInfo.endJulianDay);
            endYear = startTime.getYear();
            for (index = 0; index < mYearsArray.length(); index++) {
                yearObj = mYearsArray.optJSONObject(index);
                if (yearObj == null) continue;
                String year = yearObj.optString("year");
                int yearValue = 0;
                try {
                    yearValue = Integer.parseInt(year);
                } catch (NumberFormatException e) {
                    StackTraceUtil.error(TAG, "parseFestivalsFromJson error", e);
                    continue;
                }
                // Years whose year value is not a number are skipped, as are years outside the
                // range.
                if (yearValue < startYear || yearValue > endYear) continue;
                holidaysArray = yearObj.optJSONArray("holidays");
                if (holidaysArray == null) {
                    StackTraceUtil.warn(TAG, "parseFestivalsFromJson has no data == holidays for year " + year);
                    continue;
                }
                for (int j = 0; j < holidaysArray.length(); j++) {
                    holidayObj = holidaysArray.optJSONObject(j);
                    if (holidayObj == null) continue;

                    // startDates must have the form year-month-day. Any other shape is logged, and
                    // a non-numeric part is caught below, so only that holiday is skipped.
                    String datesStr = holidayObj.optString("startDates");
                    FestivalInfo festivalInfo;
                    try {
                        String[] dateParts = datesStr.split("-");
                        if (dateParts.length == 3) {
                            int holidayYear = Integer.parseInt(dateParts[0]);
                            int month = Integer.parseInt(dateParts[1]);
                            int day = Integer.parseInt(dateParts[2]);
                            int date = VivoTime.getJulianDay(holidayYear, month, day);
                            // Holidays before the range are skipped. The break on a later day ends
                            // the current year's list, which relies on the holidays within a year
                            // being in ascending date order.
                            if (date < queryInfo.startJulianDay) continue;
                            if (date > queryInfo.endJulianDay) break;
                            JSONArray arr = holidayObj.optJSONArray("names");
                            String name = arr.optString(i);
                            festivalInfo = null;
                            // Reusing an existing map entry lets holidays from several blobs or
                            // years on the same day share one FestivalInfo.
                            if (map != null) festivalInfo = (FestivalInfo) map.get(date);
                            if (festivalInfo == null) {
                                festivalInfo = new FestivalInfo();
                                festivalInfo.setLanguage(queryInfo.language);
                                // Builds the yyyyMMdd form arithmetically. For example, 2024-10-01
                                // gives 2024*10000 + 10*100 + 1 = 20241001.
                                festivalInfo.setDate(String.valueOf(holidayYear * 10000 + month * 100 + day));
                                if (map != null) map.put(date, festivalInfo);
                                else festivalInfos.add(festivalInfo);
                            }
                            // Spaces are removed before splitting, so a name such as "A / B"
                            // becomes the two names A and B.
                            name = name.replaceAll(" ", "");
                            // a holiday may carry several names separated by "/"
                            names = name.split("/");
                            // Without a white list, the whole slash-joined name replaces any
                            // earlier names on that day. If the sort order contains "limit 1",
                            // only the first part is kept.
                            if (whiteList == null || whiteList.isEmpty()) {
                                if (names.length > 1 && queryInfo.sortOrder.contains("limit 1")) {
                                    name = names[0];
                                }
                                festivalInfo.setNames(name);
                            } else {
                                // With a white list, only listed parts are appended. With "limit
                                // 1", the first listed part ends the loop, provided the name had
                                // more than one part.
                                for (String nameItem : names) {
                                    if (isInWhiteList(nameItem)) {
                                        festivalInfo.addName(nameItem);
                                        if (names.length > 1 && queryInfo.sortOrder.contains("limit 1")) {
                                            break;
                                        }
                                    }
                                }
                            }

                        } else {
                            StackTraceUtil.warn(TAG, "parseFestivalsFromJson startDates invalid == " + datesStr);
                        }
                    } catch (NumberFormatException e) {
                        StackTraceUtil.error(TAG, "parseFestivalsFromJson error", e);
                    }
                }
            }
        } catch (JSONException e) {
            StackTraceUtil.error(TAG, "parseFestivalsFromJson error", e);
        }
        return festivalInfos;
    }

    /**
     * Starts an asynchronous query whose result arrives in onQueryComplete under the given token.
     * The provider path filters rows in SQL. The other path fetches the whole holiday JSON blob
     * and leaves range filtering to parseFestivalsFromJson.
     */
    private void queryFestivalByDay(int token, FestivalQueryInfo queryInfo) {
        if (isHolidayProviderSupported) {
            Uri.Builder builder = holidayInstancesByDayUri.buildUpon();
            ContentUris.appendId(builder, queryInfo.startJulianDay);
            ContentUris.appendId(builder, queryInfo.endJulianDay);
            String selection;
            ArrayList<String> selectionArgs = new ArrayList<>();
            StringBuilder selectionBuilder = new StringBuilder();
            // Clauses are joined with AND only when one already exists. For example, category A,
            // primaryOnly 1 and visibility values 1 and 2 give "holidayCategory =? AND
            // showUnderDate =? AND state IN (1,2)" with arguments A and 1.
            if (!TextUtils.isEmpty(queryInfo.category)) {
                selectionBuilder.append("holidayCategory =?");
                selectionArgs.add(queryInfo.category);
            }

            if (!TextUtils.isEmpty(queryInfo.primaryOnly)) {
                if (selectionBuilder.length() > 0) {
                    selectionBuilder.append(" AND ");
                }
                selectionBuilder.append("showUnderDate =?");
                selectionArgs.add(queryInfo.primaryOnly);
            }

            if (queryInfo.visibilityValues != null && queryInfo.visibilityValues.length > 0) {
                if (selectionBuilder.length() > 0) {
                    selectionBuilder.append(" AND ");
                }

                selectionBuilder.append("state IN (");
                for (int i = 0; i < queryInfo.visibilityValues.length; ++i) {
                    selectionBuilder.append(queryInfo.visibilityValues[i]);
                    selectionBuilder.append(",");
                }
                // Each value is followed by a comma, so the last comma is dropped before closing
                // the parenthesis.
                selectionBuilder.deleteCharAt(selectionBuilder.length() - 1).append(")");
            }
            // Locale.toString gives forms such as zh_HK. That value picks which name column is
            // filtered here and which is projected below, so filter and result use the same
            // language.
            String languageTag = Locale.getDefault().toString();

            if (whiteList != null && !whiteList.isEmpty()) {
                if (selectionBuilder.length() > 0) {
                    selectionBuilder.append(" AND ");
                }
                if ("zh_HK".equals(languageTag)) {
                    selectionBuilder.append("nameShort_hk IN (");
                } else if ("zh_TW".equals(languageTag)) {
                    selectionBuilder.append("nameShort_tw IN (");
                } else {
                    selectionBuilder.append("nameShort IN (");
                }
                // White-list names are written into the selection as quoted literals, not as
                // selection arguments.
                for (int i = 0; i < whiteList.size(); ++i) {
                    selectionBuilder.append("'");
                    selectionBuilder.append(whiteList.get(i));
                    selectionBuilder.append("'");
                    selectionBuilder.append(",");
                }
                selectionBuilder.deleteCharAt(selectionBuilder.length() - 1).append(")");
            }
            selection = selectionBuilder.toString();
            if ("zh_HK".equals(languageTag)) {
                queryProjection[0] = "nameShort_hk";
            } else if ("zh_TW".equals(languageTag)) {
                queryProjection[0] = "nameShort_tw";
            } else {
                queryProjection[0] = "nameShort";
            }
            StackTraceUtil.info(TAG, "queryFestivalByDay uri=" + builder.build());
            queryHandler.startQuery(token, queryInfo, builder.build(), queryProjection, selection,
                    selectionArgs.toArray(new String[0]), queryInfo.sortOrder);
        } else {
            // Any exception while building the config URI or arguments means no query is started.
            try {
                Uri uri = UnifyConfigResolver.getUnifiedConfigUri(context);
                String[] selectionArgs = UnifyConfigResolver.buildQueryArgs("calendar_holiday");
                StackTraceUtil.info(TAG, "queryFestivalByDay uri=" + uri);
                queryHandler.startQuery(token, queryInfo, uri, null, null, selectionArgs, null);
            } catch (Exception e) {
                // If the URI or the arguments cannot be built, no query starts and the listener is
                // told of the failure.
                StackTraceUtil.warn(TAG, "queryFestivalByDay exception = " + e.getMessage());
                if (queryInfo.listener != null) {
                    queryInfo.listener.onFestivalGot(-1, new ArrayList<FestivalInfo>(0));
                }
            }
        }
    }

    /**
     * Reads a string-array resource id from the application meta-data key festival_white_list. A
     * missing key reads as 0 and leaves whiteList unchanged. An empty array also leaves it
     * unchanged, so filtering stays off.
     */
    private void initFestivalWhiteList(Context context) {
        try {
            PackageManager pm = context.getPackageManager();
            ApplicationInfo appInfo = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            BaseBundle metaData = appInfo.metaData;
            if (metaData != null) {
                int resID = metaData.getInt("festival_white_list");
                if (resID != 0) {
                    String[] idArray = context.getResources().getStringArray(resID);
                    if (idArray != null && idArray.length > 0) {
                        whiteList = new ArrayList<>(Arrays.asList(idArray));
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            StackTraceUtil.error(TAG, "initFestivalWhiteList: ", e);
        }
    }


    /**
     * The result always arrives through listener.onDataLoadFinish. With a null listener, the
     * completion handler only logs a warning if the cookie itself is null, which never happens
     * here.
     */
    public void queryFestivalFromLocal(int startDate, int endDate, boolean isShowLunar, OnDataLoadFinishListener listener) {
        VivoTime vivoTime = new VivoTime();
        vivoTime.setJulianDay(startDate);
        LocalFestivalInfoQueryCookie localCookie = new LocalFestivalInfoQueryCookie();
        localCookie.listener = listener;
        localCookie.startJulianDay = startDate;
        localCookie.endJulianDay = endDate;
        localCookie.needLunar = isShowLunar;
        localCookie.time = vivoTime;
        StackTraceUtil.info(TAG, "queryFestivalFromLocal startJulianDay = " + startDate
                + " endJulianDay = " + endDate + " needLunar = " + isShowLunar);
        queryHandler.startQuery(TOKEN_LOCAL_FESTIVAL, localCookie, holidayInstancesUri, queryProjection, null,
                new String[]{String.valueOf(startDate), String.valueOf(endDate)}, null);
    }

    /**
     * The listener is stored in the request because onQueryComplete reads it from the cookie.
     * Results arrive through the TOKEN_QUERY_FESTIVAL branch as a list of days.
     */
    public void queryFestival(FestivalQueryInfo queryInfo, OnFestivalGotListener listener) {
        queryInfo.listener = listener;
        this.queryFestivalByDay(TOKEN_QUERY_FESTIVAL, queryInfo);
    }

    /**
     * An empty name is always rejected. With no white list, every other name is accepted.
     */
    public boolean isInWhiteList(String name) {
        if (TextUtils.isEmpty(name)) {
            return false;
        } else if (whiteList == null || whiteList.isEmpty()) {
            return true;
        } else {
            return whiteList.contains(name);
        }
    }

    /**
     * Each call creates a new FestivalOnline instance, which handles the update and the callback.
     */
    public void queryFestivalOnline(FestivalQueryInfo queryInfo, OnFestivalGotListener listener) {
        FestivalOnline festivalOnline = new FestivalOnline(context);
        festivalOnline.tryUpdateHolidayAsync(queryInfo, listener);
    }

    /**
     * Returns the cached names for the start day at once and also calls queryInfo.listener, which
     * the caller must set beforehand. If the start or end day is missing, a by-day query refreshes
     * the cache and calls the listener again. For example, with days 100 to 130 cached and a
     * request for 101 to 131, day 101 is answered now and day 131 triggers the refresh. A miss
     * returns an empty array.
     */
    public String[] queryFestivalWithCache(FestivalQueryInfo queryInfo) {
        // Only the single day before the start is evicted. This trims the cache by one day as a
        // caller steps forward through days.
        cache.remove(queryInfo.startJulianDay - 1);
        FestivalInfo festivalInfo = (FestivalInfo) cache.get(queryInfo.startJulianDay);
        if (festivalInfo != null) {
            // A different language or category makes the whole cache stale, so it is cleared and
            // the start day is treated as a miss.
            if (!TextUtils.equals(festivalInfo.getLanguage(), queryInfo.language)) {
                StackTraceUtil.info(TAG, "queryFestivalWithCache language changed");
                cache.clear();
                // The white list is reloaded only if one was loaded before. A null list stays
                // null.
                if (whiteList != null) {
                    whiteList.clear();
                    initFestivalWhiteList(context);
                }
                festivalInfo = null;
            } else if (!TextUtils.equals(festivalInfo.getCategory(), queryInfo.category)) {
                StackTraceUtil.info(TAG, "queryFestivalWithCache category changed");
                cache.clear();
                festivalInfo = null;
            }
        }

        FestivalInfo festivalInfoEnd = (FestivalInfo) cache.get(queryInfo.endJulianDay);
        // Both ends must be cached to skip the refresh. This makes a window that no longer covers
        // the requested end reload the whole range.
        if (festivalInfo == null || festivalInfoEnd == null) {
            queryFestivalByDay(TOKEN_QUERY_FESTIVAL_BY_DAY_AND_SAVE_CACHE, queryInfo);
        }

        if (festivalInfo != null) {
            StackTraceUtil.info(TAG, "queryFestivalWithCache onFestivalGot from Cache: " + Arrays.toString(festivalInfo.getNames()));
            ArrayList<FestivalInfo> infos = new ArrayList<>();
            infos.add(festivalInfo);
            queryInfo.listener.onFestivalGot(0, infos);
            return festivalInfo.getNames();
        } else {
            return new String[0];
        }
    }
}
