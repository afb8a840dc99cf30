/*
 * Connects a calendar SDK to widget state. It fetches festival and holiday data for the current
 * calendar year and caches the JSON and fetch times through EngineUtils under a storage path. It
 * then answers per-day questions (holiday, workday, lunar text, solar term, festival name) either
 * from that cache or straight from the SDK. theDayIsHoliday and theDayIsWorkday return -1 until
 * fetchHolidays has saved holiday JSON under the same path. Results reach callers as return values
 * or, for the fetch and set methods, through a LunarFetchCallback or by writing a StringVariable.
 * The fetch and query methods catch exceptions and log them.
 */
package util;

import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.MonthDisplayHelper;

import app.engine.data.StringVariable;

import com.evmerel.calendar.sdk.CalendarManager;
import com.evmerel.calendar.sdk.ICalendarSDK;
import com.evmerel.calendar.sdk.VivoTime;
import com.evmerel.calendar.sdk.callbacks.OnFestivalGotListener;
import com.evmerel.calendar.sdk.callbacks.OnHolidayGotListener;
import com.evmerel.calendar.sdk.models.FestivalInfo;
import com.evmerel.calendar.sdk.models.FestivalParams;
import com.evmerel.calendar.sdk.models.HolidayInfo;
import com.evmerel.calendar.sdk.models.HolidayParams;
import com.vivo.effectengine.EngineWidgetRoot;
import com.vivo.effectengine.data.LunarBean;
import com.vivo.effectengine.utils.ThemeUtils;

import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class LunarCalendarHelper {
    public static final String TAG = "d";

    /**
     * Holder idiom: the JVM creates the single instance when getInstance first touches
     * InstanceHolder, and class initialization makes that creation thread-safe.
     */
    private static abstract class InstanceHolder {
        private static final LunarCalendarHelper instance = new LunarCalendarHelper();
    }

    public static LunarCalendarHelper getInstance() {
        return InstanceHolder.instance;
    }

    private LunarCalendarHelper() {
    }

    /**
     * 获取最近一次更新节假日的时间
     *
     * @param localPath 文件所在的目录
     * @return 最近一次更新节假日的时间
     */
    public long getHolidayTime(String localPath) {
        // fetchHolidays treats a stored value of zero or less as never fetched, which forces a new
        // request.
        return EngineUtils.getLongValue("key_last_get_holiday_time", localPath);
    }

    /**
     * 保存最近一次更新节假日的时间
     *
     * @param time      最近一次更新节假日的时间
     * @param localPath 文件所在的目录
     */
    public void saveHolidayTime(long time, String localPath) {
        // fetchHolidays passes the current time in milliseconds, and only after a fetch returned a
        // non-empty holiday list.
        EngineUtils.saveLong("key_last_get_holiday_time", time, localPath);
    }

    /**
     * 获取最近一次更新节假日数据
     *
     * @param localPath 文件所在的目录
     * @return 节假日数据
     */
    public String getHolidayData(String localPath) {
        // Holds HolidayInfo serialized as JSON. fetchHolidays treats an empty value as no cache,
        // and theDayIsHoliday and theDayIsWorkday parse it back.
        return EngineUtils.getStringFromFile("key_last_get_holiday_data", localPath);
    }

    /**
     * 保存最近一次更新节假日数据
     *
     * @param data      节假日数据
     * @param localPath 文件所在的目录
     */
    public void saveHolidayData(String data, String localPath) {
        EngineUtils.saveString("key_last_get_holiday_data", data, localPath);
    }

    /**
     * 获取最近一次更新节日信息的时间
     *
     * @param localPath 文件所在的目录
     * @return 最近一次更新节日信息的时间
     */
    public long getFestivalInfoTime(String localPath) {
        // fetchFestivals reads only the year of this timestamp, to decide whether the festival
        // list belongs to an earlier year.
        return EngineUtils.getLongValue("key_last_get_festival_info_time", localPath);
    }

    /**
     * 保存最近一次更新节日信息的时间
     *
     * @param time      最近一次更新节日信息的时间
     * @param localPath 文件所在的目录
     */
    public void saveFestivalInfoTime(long time, String localPath) {
        EngineUtils.saveLong("key_last_get_festival_info_time", time, localPath);
    }

    /**
     * 保存最近一次更新节日信息
     *
     * @param data      节日信息
     * @param localPath 文件所在的目录
     */
    public void saveFestivalInfo(String data, String localPath) {
        // Holds the SDK's festival list serialized to JSON by GsonUtils. Nothing in this class
        // reads it back.
        EngineUtils.saveString("key_last_get_festival_info", data, localPath);
    }


    /**
     * fetchHolidays passes freshly fetched holiday JSON, the cached JSON, or an empty string when
     * the SDK reports failure or no holidays.
     */
    public interface LunarFetchCallback {
        /**
         * 操作结果
         *
         * @param result 包含信息
         */
        void onResult(String result);
    }

    /**
     * Refreshes the cached festival list at most once per calendar year. It runs only when no
     * fetch time is saved or the saved time falls in an earlier year: a fetch saved in year N is
     * redone on the first call in year N+1. It asks the SDK's local source first, then the remote
     * source only if local reports a nonzero status. Both answers arrive through listeners, so
     * saving can happen after this method returns.
     */
    public void fetchFestivals(final EngineWidgetRoot engineWidgetRoot) {
        try {
            if (engineWidgetRoot == null || engineWidgetRoot.getContext() == null) {
                return;
            }
            String filePath = engineWidgetRoot.getXmlPathHashCode();
            long festivalInfoTime = getFestivalInfoTime(filePath);
            ICalendarSDK sdkInstance;
            VivoTime startDay = new VivoTime();
            // Holds the last festival fetch time; only its year is compared below.
            startDay.setTimeInMillis(festivalInfoTime);
            VivoTime start = new VivoTime();
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(System.currentTimeMillis());
            VivoTime end = new VivoTime();
            // The query spans one calendar year, from January 1 of the current year to January 1
            // of the next.
            start.set(1, Calendar.JANUARY, calendar.get(Calendar.YEAR));
            end.set(1, Calendar.JANUARY, calendar.get(Calendar.YEAR) + 1);

            // Example: with nothing saved, festivalInfoTime is 0, so the fetch runs. With a time
            // saved earlier this year, start and startDay have the same year, so nothing happens.
            if (festivalInfoTime <= 0 || (start.getYear() > startDay.getYear())) {
                sdkInstance = CalendarManager.getSDKInstance(engineWidgetRoot
                        .getContext());
                // The language comes from the default locale at the moment of the fetch, so the
                // cached names follow the locale in effect at that time.
                final FestivalParams festivalParams = new FestivalParams.Builder()
                        .setStart(start).setEnd(end).setArea("N").setLanguage(Locale.getDefault()).create();

                sdkInstance.getFestivalFromLocal(festivalParams, new OnFestivalGotListener() {
                    @Override
                    public void onFestivalGot(int i, List list) {
                        // Status 0 means success. The JSON is saved before the time, so if
                        // serialization throws, no time is recorded and the next call fetches
                        // again.
                        if (i == 0) {
                            try {
                                saveFestivalInfo(GsonUtils.toJson(list), engineWidgetRoot.getXmlPathHashCode());
                                saveFestivalInfoTime(System.currentTimeMillis(), engineWidgetRoot.getXmlPathHashCode());
                            } catch (Exception ex) {
                                EffectEngineLog.logError(TAG, "getLunarData error, ex:" + ex.getMessage());
                            }
                        } else {
                            // If the remote call also fails, nothing is saved and the old time
                            // stays, so the next call tries again.
                            sdkInstance.getFestivalFromRemote(festivalParams, new OnFestivalGotListener() {
                                @Override
                                public void onFestivalGot(int i, List list) {
                                    if (i == 0) {
                                        try {
                                            saveFestivalInfo(GsonUtils.toJson(list), engineWidgetRoot.getXmlPathHashCode());
                                            saveFestivalInfoTime(System.currentTimeMillis(), engineWidgetRoot.getXmlPathHashCode());
                                        } catch (Exception e) {
                                            EffectEngineLog.logError(TAG, "getLunarData error, ex:" + e.getMessage());
                                        }
                                    }
                                }
                            });
                        }
                    }
                });
            }
        } catch (Exception e) {
            EffectEngineLog.logError(TAG, "getLunarData error, ex:" + e.getMessage());
        }
    }

    /**
     * The String parameter named engineWidgetRoot is used only as the storage path for the holiday
     * cache. The callback may run synchronously or later from an SDK listener.
     */
    public void fetchHolidays(Context context, final String engineWidgetRoot, final LunarFetchCallback lunarFetchCallback) {
        if (context == null) {
            return;
        }

        try {
            // Cached data counts as fresh for 7 days, that is 7*24*60*60*1000 = 604,800,000 ms,
            // which still fits in an int. For example, a fetch saved 8 days ago gives a difference
            // of 691,200,000 ms, which is more than the limit, so the SDK is asked again.
            long holidayTime = getHolidayTime(engineWidgetRoot);
            String holidayData = getHolidayData(engineWidgetRoot);
            //大于7天才请求一次，否则使用缓存的。
            if (TextUtils.isEmpty(holidayData) || holidayTime <= 0 || (Calendar.getInstance().getTimeInMillis() - holidayTime) > 7 * 24 * 60 * 60 * 1000) {
                VivoTime start = new VivoTime();
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(System.currentTimeMillis());
                VivoTime end = new VivoTime();
                start.set(1, Calendar.JANUARY, calendar.get(Calendar.YEAR));
                end.set(1, Calendar.JANUARY, calendar.get(Calendar.YEAR) + 1);
                HolidayParams holidayParams = new HolidayParams.Builder()
                        .setStart(start).setEnd(end)
                        .create();
                // The synchronous SDK query is tried first. The listener-based query is used only
                // when it returns null or an empty holiday list.
                HolidayInfo holidays = CalendarManager.getSDKInstance(context)
                        .getHolidays(holidayParams);

                if (holidays == null || ThemeUtils.isListEmpty(holidays.getHolidays())) {
                    CalendarManager.getSDKInstance(context)
                            .getHolidays(holidayParams, new OnHolidayGotListener() {
                                @Override
                                public void onHolidayGot(int rType, HolidayInfo info) {
                                    try {
                                        // On success, the JSON reaches the callback even when it
                                        // holds no holidays.
                                        if (rType == 0) {
                                            String json = GsonUtils.toJson(info);
                                            EffectEngineLog.logInfo(TAG, "getHolidays from Calendar sdk, info:" + json);
                                            if (lunarFetchCallback != null) {
                                                lunarFetchCallback.onResult(json);
                                            }

                                            // The result is cached only when the workday list is
                                            // not null and the holiday list is not empty, so an
                                            // empty answer is delivered but fetched again on the
                                            // next call.
                                            if (info.getWorkdays() != null && info.getHolidays().size() > 0) {
                                                saveHolidayTime(Calendar.getInstance().getTimeInMillis(), engineWidgetRoot);
                                                saveHolidayData(json, engineWidgetRoot);
                                            }
                                        } else {
                                            lunarFetchCallback.onResult("");
                                        }
                                    } catch (Exception ex) {
                                        EffectEngineLog.logError(TAG, "getHolidays ex:" + ex.getMessage());
                                    }
                                }
                            });
                } else {
                    // The save calls sit inside this callback check, so a call without a callback
                    // does not cache the synchronous result.
                    if (lunarFetchCallback != null) {
                        String json = GsonUtils.toJson(holidays);
                        EffectEngineLog.logInfo(TAG, "getHolidays from manifest, info:" + json);

                        // A non-empty holiday list is delivered first and then stored with the
                        // current time, which restarts the 7-day window.
                        if (holidays.getHolidays() != null && holidays.getHolidays().size() > 0) {
                            lunarFetchCallback.onResult(json);
                            saveHolidayTime(Calendar.getInstance().getTimeInMillis(), engineWidgetRoot);
                            saveHolidayData(json, engineWidgetRoot);
                        } else {
                            lunarFetchCallback.onResult("");
                        }
                    }
                }
            } else {
                // The cache is fresh, so the stored JSON is returned without contacting the SDK.
                if (lunarFetchCallback != null) {
                    EffectEngineLog.logInfo(TAG, "getHolidays from Cache");
                    lunarFetchCallback.onResult(holidayData);
                }
            }
        } catch (Exception ex) {
            EffectEngineLog.logError(TAG, "getHolidays ex:" + ex.getMessage());
            lunarFetchCallback.onResult("");
        }
    }

    /**
     * Returns the SDK's short lunar year for a newly constructed SDK time object. It returns ""
     * when the widget or its context is missing, the SDK instance is null, or the SDK throws.
     */
    public String getLunarYear(EngineWidgetRoot engineWidgetRoot) {
        String lunarYear = "";
        try {
            ICalendarSDK sdkInstance;
            if (engineWidgetRoot != null && engineWidgetRoot.getContext() != null) {
                sdkInstance = CalendarManager.getSDKInstance(engineWidgetRoot
                        .getContext());
                lunarYear = (sdkInstance != null) ? sdkInstance.getLunarYearShort(new VivoTime()) : "";
            }
        } catch (Exception e) {
            EffectEngineLog.logError(TAG, "getLunarYear error , ex:" + e.getMessage());
        }
        return lunarYear;
    }

    /**
     * Same pattern as getLunarYear, but for the lunar year's animal. Every failure path ends in
     * "".
     */
    public String getLunarYearAnimal(EngineWidgetRoot engineWidgetRoot) {
        try {
            ICalendarSDK sdkInstance;
            String lunarYearAnimal = "";

            if (engineWidgetRoot != null && engineWidgetRoot.getContext() != null) {
                sdkInstance = CalendarManager.getSDKInstance(engineWidgetRoot
                        .getContext());
                lunarYearAnimal = (sdkInstance != null) ? sdkInstance
                        .getLunarYearAnimal(new VivoTime()) : "";
                return lunarYearAnimal;
            }
        } catch (Exception e) {
            EffectEngineLog.logError(TAG, "getLunarYearAnimal error, ex:" + e.getMessage());
        }
        return "";
    }

    /**
     * 获取2段农历文字
     *
     * @param engineWidgetRoot 当前widget信息
     * @param row              行号（1-6）
     * @param col              列号（1-7）
     * @return 农历信息
     */
    public LunarBean getMonthSecondLine(EngineWidgetRoot engineWidgetRoot, int row, int col) {
        // Each grid cell's text is cached separately under a key built from the current year, the
        // Calendar month index, row, col and first weekday, joined without separators. For
        // example, year Y, month index 0, row 2, col 3 and first day 1 give "getMonthSecondLine" +
        // Y + "0231".
        LunarBean lunarBean = new LunarBean();
        String value;
        try {
            if (engineWidgetRoot != null && engineWidgetRoot.getContext() != null) {

                Calendar cal = Calendar.getInstance();
                // The user's first-day-of-week setting defaults to 1 when unset. It feeds both the
                // key and the MonthDisplayHelper, so changing the setting reads and fills
                // different cache entries.
                int fristDay = Settings.System.getInt(engineWidgetRoot.getContext().getContentResolver(), "calendar_first_day_of_week", 1);
                String key = "getMonthSecondLine" + cal.get(Calendar.YEAR) + cal.get(Calendar.MONTH) + row + col + fristDay;

                value = EngineUtils.getStringFromFile(key, engineWidgetRoot.getXmlPathHashCode());

                // On a cache miss, the SDK fills the whole 6x7 grid, but only the requested cell
                // is stored. Other cells are computed again on their own misses.
                if (TextUtils.isEmpty(value)) {
                    MonthDisplayHelper helper = new MonthDisplayHelper(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), fristDay);
                    String results[][] = new String[6][7];
                    ICalendarSDK sdkInstance = CalendarManager.getSDKInstance(engineWidgetRoot
                            .getContext());
                    if (sdkInstance != null)
                        sdkInstance.getMonthSecondLine(helper, results);

                    // Row and col are 1-based here. Out-of-range values leave the bean in its
                    // freshly constructed state, and nothing is saved.
                    if (row >= 1 && row <= 6 && col >= 1 && col <= 7) {
                        value = results[row - 1][col - 1];
                        EngineUtils.saveString(key, value, engineWidgetRoot.getXmlPathHashCode());

                        lunarBean.setLunarLabel(value);
                        // A lunar value of 1 marks the bean as filled, on both a cache miss and a
                        // cache hit.
                        lunarBean.setLunarValue(1);
                        EffectEngineLog.logDebug(TAG, "getMonthSecondLine === key:" + key + ", value:" + value);
                    }
                } else {
                    lunarBean.setLunarValue(1);
                    lunarBean.setLunarLabel(value);
                }
            }
        } catch (Exception e) {
            EffectEngineLog.logError(TAG, "getMonthSecondLine ex:" + e.getMessage());
        }
        return lunarBean;
    }

    /**
     * Returns the SDK's solar term for a newly constructed SDK time object, or "" when there is
     * none or the lookup fails.
     */
    public String getSolarTerm(EngineWidgetRoot engineWidgetRoot) {
        try {
            ICalendarSDK sdkInstance;
            String solarTerm = "";

            if (engineWidgetRoot != null && engineWidgetRoot.getContext() != null) {
                sdkInstance = CalendarManager.getSDKInstance(engineWidgetRoot
                        .getContext());
                solarTerm = (sdkInstance != null) ? sdkInstance.getSolarTerm(new VivoTime()) : "";
                if (!TextUtils.isEmpty(solarTerm))
                    return solarTerm;
            }
        } catch (Exception ex) {
            EffectEngineLog.logError(TAG, "getSolarTerm ex:" + ex.getMessage());
        }
        return "";
    }

    /**
     * Callback body for setLunarString. On overseas builds, a non-empty solar term is appended
     * after one space, so lunar text "A" and term "B" become "A B". Failures are logged and leave
     * the variable unchanged.
     */
    private static void applyLunarString(StringVariable stringVariable, EngineWidgetRoot engineWidgetRoot, String s) {
        if (stringVariable != null) {
            try {
                String result = s;
                if (EngineUtils.isOverseas()) {
                    String solarTerm = LunarCalendarHelper.getInstance().getSolarTerm(engineWidgetRoot);
                    if (!TextUtils.isEmpty(solarTerm)) {
                        result += " " + solarTerm;
                    }
                }

                EffectEngineLog.logInfo(TAG, "setLunarString -- result:" + result);
                stringVariable.setValue(result);
            } catch (Exception e) {
                EffectEngineLog.logError(TAG, "setLunarString -- ex:" + e.getMessage());
            }
        }
    }

    public void setLunarString(final StringVariable stringVariable, int year, int month,
                               int day,final EngineWidgetRoot engineWidgetRoot) {
        try {
            EffectEngineLog.logInfo(TAG, "setLunarString -- date:" + day + " mouth:" + month + " year:" + year);
            if (engineWidgetRoot != null && engineWidgetRoot.getContext() != null) {
                // Unlike the other methods, the SDK here is obtained from the context that
                // SharedPrefUtil.getDeviceContext returns, not from the widget context directly.
                ICalendarSDK sdkInstance = CalendarManager.getSDKInstance(SharedPrefUtil.getDeviceContext(engineWidgetRoot.getContext()));
                // 130 为农历格式化选项的组合标志
                sdkInstance.formatLunarDateWithFestival(year, month, day,
                        130,
                        s -> applyLunarString(stringVariable, engineWidgetRoot, s));

                // This log marks only that the request went to the SDK. The variable is written
                // when the SDK invokes the lambda, which may be after this point.
                EffectEngineLog.logInfo(TAG, "setLunarString -- end");
            }
        } catch (Exception e) {
            EffectEngineLog.logError(TAG, "setLunarString -- ex:" + e.getMessage());
        }
    }

    public void setFestivalData(final StringVariable stringVariable, int year, int month, int day
            , final EngineWidgetRoot engineWidgetRoot) {
        EffectEngineLog.logInfo(TAG, "setFestivalData -- date:" + day + " mouth:" + month + " year:" + year);
        try {
            if (engineWidgetRoot != null && engineWidgetRoot.getContext() != null) {
                ICalendarSDK sdkInstance = CalendarManager.getSDKInstance(engineWidgetRoot.getContext());
                // The SDK both returns a name and reports through the listener, and both paths
                // write stringVariable. The variable can therefore be set twice, and the later
                // write wins.
                String festivalName = sdkInstance.getCalendarFestivalUnderDate(year, month, day, new OnFestivalGotListener() {
                    @Override
                    public void onFestivalGot(int i, List list) {
                        try {
                            String result = "--";
                            if (i == 0 && list != null && !list.isEmpty()) {
                                // Only the first festival in the list, and only its first name, is
                                // used. Otherwise the "--" placeholder stays.
                                Object obj = list.get(0);

                                if (obj != null) {
                                    FestivalInfo festivalInfo = (FestivalInfo) obj;
                                    String[] name = festivalInfo.getNames();
                                    if (name != null && name.length >= 1) {
                                        result = name[0];
                                    }
                                }
                                EffectEngineLog.logInfo(TAG, "setFestivalData -- list:" + list);
                            }

                            if (stringVariable != null) {
                                stringVariable.setValue(result);
                            }
                        } catch (Exception ex) {
                            EffectEngineLog.logInfo(TAG, "setFestivalData -- ex:" + ex.getMessage());
                        }
                    }
                });
                EffectEngineLog.logInfo(TAG, "setFestivalData -- result:" + festivalName);

                // A null or empty synchronous name shows as "--".
                String result = TextUtils.isEmpty(festivalName) ? "--" : festivalName;
                if (stringVariable != null) {
                    stringVariable.setValue(result);
                }
            }
        } catch (Exception e) {
            EffectEngineLog.logInfo(TAG, "setFestivalData -- ex:" + e.getMessage());
        }
    }


    /**
     * Returns 1 when the date appears in the cached holiday list. It returns 0 when the cache
     * parses into a non-empty list with no match. It returns -1 when the widget or context is
     * missing, nothing is cached, parsing yields null, or the list is empty. An exception thrown
     * after cached data was found returns 0; one thrown before that returns -1.
     */
    public int theDayIsHoliday(int day, int month, int year, EngineWidgetRoot engineWidgetRoot) {
        int ret = -1;
        try {
            if (engineWidgetRoot != null && engineWidgetRoot.getContext() != null) {
                String holidays = getHolidayData(engineWidgetRoot.getXmlPathHashCode());
                if (!TextUtils.isEmpty(holidays)) {
                    ret = 0;
                    // The cached JSON is parsed again on every call, and the list is then scanned
                    // in a linear pass.
                    HolidayInfo bean = GsonUtils.fromJson(holidays, HolidayInfo.class);
                    if (bean != null) {
                        List<Integer> list = bean.getHolidays();
                        if (list != null && list.size() > 0) {
                            for (int i = 0; i < list.size(); i++) {
                                VivoTime time = new VivoTime();
                                // Entries are Julian day numbers converted to year, month and day.
                                // The month argument must follow the same convention as the SDK
                                // time object's getMonth.
                                time.setJulianDay(list.get(i));
                                if (time.getYear() == year && time.getMonth() == month && time.getMonthDay() == day) {
                                    return 1;
                                }
                            }
                            return 0;
                        } else {
                            return ret;
                        }
                    } else {
                        return ret;
                    }
                } else {
                    return ret;
                }
            } else {
                return ret;
            }
        } catch (Exception ex) {
            EffectEngineLog.logError(TAG, "theDayIsHolidays ex:" + ex.getMessage());
        }
        return ret;
    }

    /**
     * Mirrors theDayIsHoliday but checks the cached workday list. It uses the same 1, 0 and -1
     * results under the same conditions.
     */
    public int theDayIsWorkday(int day, int month, int year, EngineWidgetRoot engineWidgetRoot) {
        int ret = -1;
        try {
            if (engineWidgetRoot != null && engineWidgetRoot.getContext() != null) {
                String holidays = getHolidayData(engineWidgetRoot.getXmlPathHashCode());
                if (!TextUtils.isEmpty(holidays)) {
                    ret = 0;
                    HolidayInfo bean = GsonUtils.fromJson(holidays, HolidayInfo.class);
                    if (bean != null) {
                        List<Integer> list = bean.getWorkdays();
                        if (list != null && list.size() > 0) {
                            for (int i = 0; i < list.size(); i++) {
                                VivoTime time = new VivoTime();
                                time.setJulianDay(list.get(i));
                                if (time.getYear() == year && time.getMonth() == month && time.getMonthDay() == day) {
                                    return 1;
                                }
                            }
                            return 0;
                        } else {
                            return ret;
                        }
                    } else {
                        return ret;
                    }
                } else {
                    return ret;
                }
            } else {
                return ret;
            }
        } catch (Exception ex) {
            EffectEngineLog.logError(TAG, "theDayIsWorkDays ex:" + ex.getMessage());
        }
        return ret;
    }
}
