/*
 * Wraps lunar date formatting and conversion, festival and holiday lookups and week-start lookup
 * behind ICalendarSDK. A ChineseLunar, a FestivalManger and a HolidayManager are each created on
 * first use and then reused. The constructor opens a preferences file and passes an
 * AsyncQueryService query on the unified config provider to UnifyConfigListener. That listener
 * parses the first row whose file version differs from the stored "configVer" into per-date
 * strings. formatLunarDate and formatLunarDateWithFestival return a non-empty stored string as it
 * is, before any lunar or festival work.
 */
package com.evmerel.calendar.sdk.impl;

import base.SdkEnvironment;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.MonthDisplayHelper;

import com.evmerel.calendar.sdk.ICalendarSDK;
import com.evmerel.calendar.sdk.VivoTime;
import com.evmerel.calendar.sdk.callbacks.OnDataLoadFinishListener;
import com.evmerel.calendar.sdk.callbacks.OnFestivalGotListener;
import com.evmerel.calendar.sdk.callbacks.OnFormatResultListener;
import com.evmerel.calendar.sdk.callbacks.OnHolidayGotListener;
import com.evmerel.calendar.sdk.impl.calendars.ChineseLunar;
import com.evmerel.calendar.sdk.impl.calendars.Lunar;
import com.evmerel.calendar.sdk.impl.festival.FestivalManger;
import com.evmerel.calendar.sdk.impl.festival.FestivalQueryInfo;
import com.evmerel.calendar.sdk.impl.holiday.HolidayManager;
import com.evmerel.calendar.sdk.models.FestivalInfo;
import com.evmerel.calendar.sdk.models.FestivalParams;
import com.evmerel.calendar.sdk.models.HolidayInfo;
import com.evmerel.calendar.sdk.models.HolidayParams;
import com.evmerel.calendar.sdk.models.LunarDateInfo;
import com.evmerel.calendar.sdk.utils.LocaleUtils;

import logging.StackTraceUtil;

import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class CalendarSDKImpl implements ICalendarSDK {
	/**
	 * Function names that parseConfig copies out of the package's config block. The same strings
	 * prefix the keys that getConfigString reads, so a new overridable function needs an entry
	 * here and a matching getConfigString call.
	 */
	private static final String[] configKeys = {
			"formatLunarDate",
			"formatLunarDateWithFestival",
	};

	private final String packageName;
	private final SharedPreferences preferences;

	private Context context;
	private ChineseLunar chineseLunar;
	private String lastLocale;
	private FestivalManger festivalManager;
	private HolidayManager holidayManager;

	/**
	 * Receives the unified config cursor and always returns null; its only effect is writing
	 * overrides into preferences.
	 */
	private class UnifyConfigListener implements AsyncQueryServiceHelper.OnConfigGotListener {

		@Override
		public String[] onConfigGot(Cursor cursor) {
			try {
				if (cursor != null) {
					// "0" is the default before any config is stored, so the first row whose
					// version is not "0" is parsed.
					String configVerLocal = preferences.getString("configVer", "0");
					if (cursor.moveToFirst()) {
						while (!cursor.isAfterLast()) {
							String configVerRemote = cursor.getString(cursor.getColumnIndexOrThrow("fileversion"));
							// Only the first row whose version differs is parsed, then the loop
							// stops. If parseConfig returns early, configVer stays unchanged and
							// the same row is parsed again on the next query.
							if (!TextUtils.equals(configVerLocal, configVerRemote)) {
								byte[] contentRemote = cursor.getBlob(cursor.getColumnIndexOrThrow("filecontent"));
								parseConfig(preferences, configVerRemote, contentRemote);
								break;
							}
							cursor.moveToNext();
						}
					} else {
						StackTraceUtil.logDebug("CalendarSDK", "no UnifiedConfig data!");
					}
				} else {
					StackTraceUtil.logDebug("CalendarSDK", "cursor is null, lock failed, next checking for update!");
				}
			} catch (Exception e) {
				StackTraceUtil.logException("CalendarSDK", "open database error! exception is ", e);
			} finally {
				// The cursor is closed on every path, including when getColumnIndexOrThrow or
				// parsing throws.
				if (cursor != null) {
					cursor.close();
				}
			}
			return null;
		}
	}

	/**
	 * Reads the current locale on every call. After the first call, a different locale string
	 * triggers onLocaleChanged on the reused instance. On the first call lastLocale is null, so no
	 * change is reported.
	 */
	private ChineseLunar getChineseLunar() {
		String curLocale = context.getResources().getConfiguration().locale.toString();
		if (chineseLunar == null) {
			chineseLunar = new ChineseLunar(context);
		}
		if (!TextUtils.isEmpty(lastLocale) && !lastLocale.equals(curLocale)) {
			chineseLunar.onLocaleChanged();
		}
		lastLocale = curLocale;
		return chineseLunar;
	}

	/**
	 * month is zero-based here: the solar term lookup gets month + 1, while formatDate gets month
	 * unchanged.
	 */
	private String combineFestival(int year, int month, int day, int chineseDateNameFlags, String[] festivals) {
		String festivalStr = null;
		ChineseLunar cl = getChineseLunar();
		String str = null;
		// 0x80: append the solar term
		if ((chineseDateNameFlags & 0x80) == 0x80) {
			str = cl.getSolarTerm(year, month + 1, day, false);
			StackTraceUtil.logDebug("CalendarSDK", "combineFestival append solarTerm= " + str);
		}
		// The solar term is joined with the first festival name that differs from it. A term "A"
		// with festivals {"A","B"} gives "A B"; with only {"A"}, or none at all, it gives "A". Without
		// a term, only the first festival is used.
		if (!TextUtils.isEmpty(str)) {
			for (String f : festivals != null ? festivals : new String[0]) {
				if (str.equals(f)) {
					continue;
				}
				festivalStr = str + " " + f;
				break;
			}
			if (festivalStr == null) {
				festivalStr = str;
			}
		} else if (festivals != null && festivals.length != 0) {
			festivalStr = festivals[0];
		}
		StackTraceUtil.logDebug("CalendarSDK", "combineFestival " + year + "-" + (month + 1) + "-" + day + ", flags=" + chineseDateNameFlags + ", festivalStr=" + festivalStr);
		// With neither a term nor a festival, the caller's flags go to formatDate untouched.
		if (TextUtils.isEmpty(festivalStr)) {
			return cl.formatDate(year, month, day, chineseDateNameFlags);
		}
		// When a label is appended, bit 0x2 is set and bit 0x10 cleared before formatting, so
		// flags 0x90 become 0x82.
		chineseDateNameFlags |= 2;
		chineseDateNameFlags &= ~0x10;
		return cl.formatDate(year, month, day, chineseDateNameFlags) + " " + festivalStr;
	}

	/**
	 * For fun "formatLunarDate" with year 2024, month 0 and day 5, the key is
	 * "formatLunarDate2024-1-5". Config JSON keys must therefore use that unpadded, one-based date
	 * form to match.
	 */
	private String getConfigString(String fun, int year, int month, int day) {
		String key = fun + year + "-" + (month + 1) + "-" + day;
		return preferences.getString(key, null);
	}

	/**
	 * Only the names of the first FestivalInfo in the list are used. An empty list, a null list or
	 * a null first entry formats the date as if it had no festival.
	 */
	private void formatFestivalResult(int year, int month, int day, int chineseDateNameFlags,
									  OnFormatResultListener listener, int requestId, List festivals) {
		FestivalInfo festivalInfo;
		String[] festivalsArr = null;
		if (festivals != null && !festivals.isEmpty()) {
			festivalInfo = (FestivalInfo) festivals.get(0);
			if (festivalInfo != null) {
				festivalsArr = festivalInfo.getNames();
			}
		}
		listener.onFormatResult(combineFestival(year, month, day, chineseDateNameFlags, festivalsArr));
	}

	public void clearHolidays() {
		if (holidayManager != null) {
			holidayManager.release();
		}
	}

	/**
	 * A stored config string for the date wins; otherwise the lunar calendar formats the date with
	 * the given flags.
	 */
	public String formatLunarDate(int year, int month, int day, int chineseDateNameFlags) {
		String configString = getConfigString("formatLunarDate", year, month, day);
		if (!TextUtils.isEmpty(configString)) {
			StackTraceUtil.logDebug("CalendarSDK", "formatLunarDate return the config string=" + configString);
			return configString;
		}
		return getChineseLunar().formatDate(year, month, day, chineseDateNameFlags);
	}

	/**
	 * A config override is both passed to the listener and returned. Otherwise the returned string
	 * is built from whatever queryFestivalWithCache gives now. When FestivalManger calls the
	 * lambda, formatFestivalResult formats the date again from the festivals it receives.
	 */
	public String formatLunarDateWithFestival(int year, int month, int day, int chineseDateNameFlags, OnFormatResultListener listener) {
		StackTraceUtil.logDebug("CalendarSDK", "formatLunarDateWithFestival " + year + "-" + (month + 1) + "-" + day + ", flags=" + chineseDateNameFlags);
		String configString = getConfigString("formatLunarDateWithFestival", year, month, day);
		if (!TextUtils.isEmpty(configString)) {
			StackTraceUtil.logDebug("CalendarSDK", "formatLunarDateWithFestival return the config string=" + configString);
			listener.onFormatResult(configString);
			return configString;
		}

		if (festivalManager == null) {
			festivalManager = new FestivalManger(context);
		}
		FestivalQueryInfo info = new FestivalQueryInfo();
		// The range covers one day: the end Julian day is the start plus 1.
		info.startJulianDay = VivoTime.getJulianDay(year, month + 1, day);
		info.endJulianDay = info.startJulianDay + 1;
		info.listener = (requestId, festivals) -> formatFestivalResult(year, month, day, chineseDateNameFlags, listener, requestId, festivals);
		info.area = LocaleUtils.getSelectedAreaCode();
		info.language = Locale.getDefault().toString();
		String[] festivals = festivalManager.queryFestivalWithCache(info);
		return combineFestival(year, month, day, chineseDateNameFlags, festivals);
	}

	/**
	 * Converts the year to the Buddhist Era, so 2024 becomes 2567. The month is copied as getMonth
	 * returns it, without the + 1 applied elsewhere in this class.
	 */
	public int[] getBEDate(VivoTime vivoTime) {
		int[] ints = new int[3];
		// Buddhist Era year
		ints[0] = vivoTime.getYear() + 543;
		ints[1] = vivoTime.getMonth();
		ints[2] = vivoTime.getMonthDay();
		return ints;
	}

	/**
	 * Returns an empty array, never null, both when no listener is given and when the query
	 * returns null. A flags value of 0 or below leaves the category unset.
	 */
	public String[] getCalendarFestival(int year, int month, int day, int flags, OnFestivalGotListener listener) {
		if (listener == null) {
			StackTraceUtil.logError("CalendarSDK", "getCalendarFestival param:listener is null");
			return new String[0];
		}

		if (festivalManager == null) {
			festivalManager = new FestivalManger(context);
		}
		FestivalQueryInfo info = new FestivalQueryInfo();
		info.startJulianDay = VivoTime.getJulianDay(year, month + 1, day);
		info.endJulianDay = info.startJulianDay + 1;
		if (flags > 0) {
			info.category = String.valueOf(flags);
		}
		info.listener = listener;
		info.area = LocaleUtils.getSelectedAreaCode();
		info.language = Locale.getDefault().toString();
		String[] strings = festivalManager.queryFestivalWithCache(info);
		if (strings == null) {
			return new String[0];
		}
		return strings;
	}

	public String getCalendarFestivalUnderDate(int year, int month, int day, OnFestivalGotListener listener) {
		if (listener == null) {
			StackTraceUtil.logError("CalendarSDK", "getFestivalFromLocal param:listener is null");
			return "";
		}
		if (festivalManager == null) {
			festivalManager = new FestivalManger(context);
		}
		FestivalQueryInfo info = new FestivalQueryInfo();
		info.startJulianDay = VivoTime.getJulianDay(year, month + 1, day);
		info.endJulianDay = info.startJulianDay + 1;
		// These settings limit the query to primary festivals with visibility "0". The appended "
		// limit 1" keeps a single row, which is returned or "" if none.
		info.primaryOnly = "1";
		info.visibilityValues = new String[] {"0"};
		info.sortOrder += " limit 1";
		info.listener = listener;
		info.area = LocaleUtils.getSelectedAreaCode();
		info.language = Locale.getDefault().toString();
		String[] festivals = festivalManager.queryFestivalWithCache(info);
		if (festivals == null || festivals.length == 0) {
			return "";
		}
		return festivals[0];
	}

	/**
	 * The provider's first column wins, and with several rows the last row's value is kept. A
	 * failed query, or a null cursor making moveToNext throw, is logged and leaves 0. A 0 falls
	 * back to the system setting with the locale default, and anything outside 1..7 falls back to
	 * the locale default, so the provider returning 9 yields the locale's value.
	 */
	public int getDefaultWeekStart() {
		Cursor cursor = null;
		int firstDayOfWeek = 0;
		try {
			cursor = context.getContentResolver().query(Uri.parse("content://com.vivo.calendar.FirstDayOfWeekProvider/first_day_of_week"), null, null, null, null);
			while (cursor.moveToNext()) {
				firstDayOfWeek = cursor.getInt(0);
			}
		} catch (Exception e) {
			StackTraceUtil.logException("CalendarSDK", "getDefaultWeekStart eerror", e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		if (firstDayOfWeek == 0) {
			firstDayOfWeek = Settings.System.getInt(context.getContentResolver(),
					"calendar_first_day_of_week", LocaleUtils.getDefaultWeekStart());
		}
		if (firstDayOfWeek < 1 || firstDayOfWeek > 7) {
			StackTraceUtil.logWarning("CalendarSDK", "Invalid FirstDayOfWeek: " + firstDayOfWeek);
			firstDayOfWeek = LocaleUtils.getDefaultWeekStart();
		}
		return firstDayOfWeek;
	}

	/**
	 * The range is sent both as normalized millis and as Julian days.
	 */
	public void getFestivalFromLocal(FestivalParams params, OnFestivalGotListener listener) {
		if (listener == null) {
			StackTraceUtil.logError("CalendarSDK", "getFestivalFromLocal param:listener is null");
			return;
		}

		if (festivalManager == null) {
			festivalManager = new FestivalManger(context);
		}

		FestivalQueryInfo info = new FestivalQueryInfo();
		info.startMillis = FestivalQueryInfo.normalizeMillis(params.getStartDate().getTimeInMillis());
		info.endMillis = FestivalQueryInfo.normalizeMillis(params.getEndDate().getTimeInMillis());
		info.area = params.getArea();
		info.language = params.getLanguage();
		if (params.getCategory() > 0) {
			info.category = String.valueOf(params.getCategory());
		}
		// Visibility 3 selects primary festivals with visibility "0", and visibility 1 selects
		// visibility "0". Only when neither applies does category 2 select visibility "1" or "2".
		// Any other combination leaves visibility unfiltered.
		if (params.getVisibility() == 3) {
			info.primaryOnly = "1";
			info.visibilityValues = new String[] {"0"};
		} else if (params.getVisibility() == 1) {
			info.visibilityValues = new String[] {"0"};
		} else if (params.getCategory() == 2) {
			info.visibilityValues = new String[] {"1", "2"};
		}
		info.startJulianDay = VivoTime.getJulianDay(params.getStartDate().getYear(), params.getStartDate().getMonth() + 1, params.getStartDate().getMonthDay());
		// Here the end Julian day is the end date itself, not start + 1 as in the single-day
		// queries.
		info.endJulianDay = VivoTime.getJulianDay(params.getEndDate().getYear(), params.getEndDate().getMonth() + 1, params.getEndDate().getMonthDay());
		festivalManager.queryFestival(info, listener);
	}

	public void getFestivalFromRemote(FestivalParams params, OnFestivalGotListener listener) {
		if (listener == null) {
			StackTraceUtil.logError("CalendarSDK", "getFestivalFromRemote param:listener is null");
			return;
		}
		if (festivalManager == null) {
			festivalManager = new FestivalManger(context);
		}

		FestivalQueryInfo info = new FestivalQueryInfo();
		VivoTime start = params.getStartDate();
		VivoTime end = params.getEndDate();
		// FestivalOnline reads the range as yyyyMMdd and the area as its code.
		info.startDate = String.valueOf(start.getYear() * 10000 + (start.getMonth() + 1) * 100 + start.getMonthDay());
		info.endDate = String.valueOf(end.getYear() * 10000 + (end.getMonth() + 1) * 100 + end.getMonthDay());
		info.areaCode = params.getArea();
		info.language = params.getLanguage();
		festivalManager.queryFestivalOnline(info, listener);

	}

	/**
	 * Returns the holidays directly, whereas the overload below delivers them through the
	 * listener.
	 */
	public HolidayInfo getHolidays(HolidayParams params) {
		if (holidayManager == null) {
			holidayManager = new HolidayManager(context);
		}
		return holidayManager.getHolidays(params.getStartDate(), params.getEndDate());
	}

	public void getHolidays(HolidayParams params, OnHolidayGotListener listener) {
		if (listener == null) {
			StackTraceUtil.logError("CalendarSDK", "getHolidays param:listener is null");
			return;
		}
		if (holidayManager == null) {
			holidayManager = new HolidayManager(context);
		}
		holidayManager.getHolidaysAsync(params.getStartDate(), params.getEndDate(), listener);
	}

	public LunarDateInfo getLunarDate(VivoTime vivoTime) {
		return getLunarDate(vivoTime, false);
	}

	/**
	 * leapMonth is filled only when the date lies in the leap month and is 0 otherwise;
	 * getSolarDate depends on this.
	 */
	public LunarDateInfo getLunarDate(VivoTime vivoTime, boolean splitMonth) {
		ChineseLunar lunar = getChineseLunar();
		Lunar.LunarDate ld = lunar.getLunarDate(vivoTime);
		LunarDateInfo info = new LunarDateInfo();
		info.setChineseDate(lunar.formatChineseDate(ld, splitMonth));
		info.setYear(ld.year);
		info.setMonthOfYear(ld.month);
		info.setDayOfMonth(ld.day);
		info.setLeapMonth(ld.isLeapMonth ? ld.leapMonth : 0);
		return info;
	}

	public String getLunarYearAnimal(VivoTime vivoTime) {
		return getChineseLunar().getYearAnimal(vivoTime.getYear(), vivoTime.getMonth() + 1, vivoTime.getMonthDay());
	}

	public String getLunarYearLong(VivoTime vivoTime) {
		return getChineseLunar().getYearLong(vivoTime.getYear(), vivoTime.getMonth() + 1, vivoTime.getMonthDay());
	}

	public String getLunarYearShort(VivoTime vivoTime) {
		return getChineseLunar().getYearShort(vivoTime.getYear(), vivoTime.getMonth() + 1, vivoTime.getMonthDay());
	}

	public void getMonthSecondLine(int year, int month, boolean unSelected, OnDataLoadFinishListener listener) {
		if (festivalManager == null) {
			festivalManager = new FestivalManger(context);
		}
		festivalManager.queryFestivalFromLocal(year, month, unSelected, listener);
	}

	public void getMonthSecondLine(MonthDisplayHelper monthHelper, String[][] emphasis) {
		getChineseLunar().fillMonthSecondLine(monthHelper, emphasis);
	}

	public VivoTime getSolarDate(LunarDateInfo lunarDateInfo) {
		VivoTime vivoTime;
		ChineseLunar lunar = getChineseLunar();
		int julianDay = 0;
		// A non-empty Chinese date text takes precedence over the numeric fields.
		String chineseDate = lunarDateInfo.getChineseDate();
		if (!TextUtils.isEmpty(chineseDate)) {
			julianDay = lunar.parseChineseDate(chineseDate);
			vivoTime = new VivoTime();
		} else {
			// The date is treated as a leap month exactly when leapMonth equals monthOfYear, which
			// matches what getLunarDate stores.
			julianDay = lunar.lunarToJulianDay(lunarDateInfo.getYear(), lunarDateInfo.getMonthOfYear(), lunarDateInfo.getDayOfMonth(), lunarDateInfo.getLeapMonth() == lunarDateInfo.getMonthOfYear());
			vivoTime = new VivoTime();
		}
		vivoTime.setJulianDay(julianDay);
		return vivoTime;
	}

	public String getSolarTerm(VivoTime vivoTime) {
		return getChineseLunar().getSolarTerm(vivoTime.getYear(), vivoTime.getMonth() + 1, vivoTime.getMonthDay(), false);
	}

	/**
	 * True only when the selected area code is "TH" and LocaleUtils reports a Thai calendar for
	 * this context.
	 */
	public boolean showBE() {
		return "TH".equals(LocaleUtils.getSelectedAreaCode()) && LocaleUtils.isThaiCalendar(this.context);
	}

	/**
	 * Compares only the language, so every Chinese locale, whatever its region, returns true.
	 */
	public boolean showChineseLunar() {
		return Locale.getDefault().getLanguage().equals(Locale.CHINESE.getLanguage());
	}

	/**
	 * SdkEnvironment is initialized before the preferences and the config query are used. A
	 * failing query is logged, and the preferences keep whatever was stored earlier.
	 */
	public CalendarSDKImpl(Context context) {
		this.context = context;
		this.packageName = context.getPackageName();
		SdkEnvironment.getInstance().init(this.context);

		// The file name carries the same 1091 that parseConfig compares targetSdk against, giving
		// "calendar_sdk_config_1091".
		preferences = this.context.getSharedPreferences("calendar_sdk_config_" + 1091, Context.MODE_PRIVATE);
		try {
			UnifyConfigResolver.queryUnifiedConfig(context, "calendar_holiday", new UnifyConfigListener());
		} catch (Exception e) {
			StackTraceUtil.logException("CalendarSDK", "UnifyConfigResolver.query error:" + e.getMessage(), e);
		}
	}

	/**
	 * Expects the top-level shape {"sdkConfig": {"targetSdk": N, "<package>": {"formatLunarDate":
	 * {"2024-1-5": "text"}}}}. Each inner entry is stored as the function name followed by the
	 * date key. Keys are only added or overwritten, never removed, and configVer is written in the
	 * same commit as the entries.
	 */
	private void parseConfig(SharedPreferences preferences, String newver, byte[] settings) {
		if (settings == null || settings.length == 0) {
			return;
		}
		try {
			JSONObject json = new JSONObject(new String(settings)).optJSONObject("sdkConfig");
			if (json == null) {
				return;
			}
			StackTraceUtil.logDebug("CalendarSDK", "parseConfig---->");
			int targetDK = json.optInt("targetSdk");
			// A missing targetSdk reads as 0, so it is skipped like any value below 1091.
			if (targetDK < 1091) {
				StackTraceUtil.logDebug("CalendarSDK", "The config issues are fixed in current SDKVersion[1091]");
				return;
			}

			JSONObject sdkConfig = json.optJSONObject(packageName);
			if (sdkConfig == null) {
				return;
			}
			StackTraceUtil.logDebug("CalendarSDK", "parseConfig for " + packageName);
			SharedPreferences.Editor editor = preferences.edit();
			String key;
			JSONObject obj;
			Iterator<String> keys;
			for (String function : configKeys) {
				obj = sdkConfig.optJSONObject(function);
				if (obj != null) {
					keys = obj.keys();
					while (keys.hasNext()) {
						key = keys.next();
						editor.putString(function + key, obj.optString(key));
					}
				}
			}
			editor.putString("configVer", newver);
			editor.commit();
		} catch (JSONException e) {
			StackTraceUtil.logWarning("CalendarSDK", "parseConfig exception=" + e.getMessage());
		}
	}

}
