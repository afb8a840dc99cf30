/*
 * Fetches a region's holiday list from a remote service on a background thread and hands the dated
 * names to a listener. tryUpdateHolidayAsync resolves the area name, stores the query and listener
 * on the instance, and queues the instance on one shared worker. run builds the request URL, and
 * loadHolidays makes a version request whose reply points at a second data URL. parseHolidays
 * turns that data into FestivalInfo entries within the query's date range. A non-null result
 * reaches the listener with code 0 from run, while parse failures report code 3 from inside
 * parseHolidays.
 */
package com.evmerel.calendar.sdk.impl.festival;

import config.ConfigCenter;

import android.content.Context;
import android.text.TextUtils;

import com.evmerel.calendar.sdk.callbacks.OnFestivalGotListener;
import com.evmerel.calendar.sdk.models.FestivalInfo;
import com.evmerel.calendar.sdk.models.FestivalParams;
import com.evmerel.calendar.sdk.utils.LocaleUtils;
import com.evmerel.calendar.sdk.utils.NetUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import logging.StackTraceUtil;
import util.ReflectUtil;

public class FestivalOnline implements Runnable {
    /**
     * Static and single-threaded, so fetches from every instance run one at a time, in the order
     * they were queued, off the caller's thread.
     */
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();

    private Context context;

    /**
     * Set by tryUpdateHolidayAsync and read on the worker thread by run and the parsing methods; a
     * second call on the same instance before the queued run starts replaces what that run reads.
     */
    private FestivalQueryInfo queryInfo;

    private OnFestivalGotListener listener;

    public FestivalOnline(Context context) {
        this.context = context;
    }

    /**
     * Returns without queuing and without calling the listener when FestivalParams gives an empty
     * long name for the area code. Otherwise the name is written into the caller's queryInfo.area,
     * which parseHolidays copies into each result.
     */
    public void tryUpdateHolidayAsync(final FestivalQueryInfo queryInfo,
                                      OnFestivalGotListener listener) {
        String areaLongName = FestivalParams.getAreaLongName(queryInfo.areaCode);
        if ("".equals(areaLongName)) {
            StackTraceUtil.info("CalendarSDK",
                    "tryUpdateHolidayAsync getAreaLongName return null, stop update!");
            return;
        }

        this.listener = listener;
        this.queryInfo = queryInfo;
        queryInfo.area = areaLongName;

        executor.execute(this);
    }

    @Override
    public void run() {
        String holidayUrl = buildHolidayUrl();
        List holidays = loadHolidays(holidayUrl);

        if (listener != null && holidays != null) {
            listener.onFestivalGot(0, holidays);
        }
    }

    /**
     * A non-empty system property replaces the whole scheme and host; otherwise the host comes
     * from ConfigCenter, with resolveSubscribeHost() as the second argument, behind https. Both
     * forms end in '?' so loadHolidays can append its parameters directly.
     */
    private String buildHolidayUrl() {
        String host = ReflectUtil.getSystemPropertyWithDefault("com.evmerel.calendar.holiday.host", "");
        if (!"".equals(host)) {
            return String.format("%s/clientReq/holiday/holiday?", host);
        } else {
            String subHost = ConfigCenter.getInstance().getString("calendar_subscribe_key", resolveSubscribeHost());
            return String.format("https://%s/clientReq/holiday/holiday?", subHost);
        }
    }

    private List loadHolidays(String url) {
        String country = FestivalParams.getAreaLongName(queryInfo.areaCode);
        String code = LocaleUtils.getShippingAreaCode();
        String areaCode = queryInfo.areaCode;
        // The request always sends dataVer=0, so a reply whose dataVer is also "0" means there is
        // nothing newer; e.g. country X and shipping code Y give
        // ...holiday?country=X&dataVer=0&countrycode=Y.
        url += "country=" + country + "&dataVer=0&countrycode=" + code;
        String result = NetUtils.getRemoteData(context, url, null);
        if (TextUtils.isEmpty(result)) {
            return null;
        }

        try {
            JSONObject response = new JSONObject(result);
            if (JSONObject.NULL.equals(response)) {
                return null;
            }

            String stat = response.optString("stat");
            String msg = "";
            // Only stat "200" continues; any other stat logs the server's msg field and the method
            // returns null.
            if ("200".equals(stat)) {
                JSONObject resList = response.optJSONObject("resList");
                if (resList == null) {
                    return null;
                }

                String dataVer = resList.optString("dataVer").trim();
                if (dataVer.equals("0")) {
                    StackTraceUtil.debug("CalendarSDK", "dataVer requested is same as reponsed");
                    return null;
                }

                // Second request: resList.url points at the holiday document itself, which is
                // parsed only when both the document and dataVer are non-empty.
                String dataUrl = resList.optString("url");
                String resParams = NetUtils.getRemoteData(context, dataUrl, null);
                if (!TextUtils.isEmpty(resParams) && !"".equals(dataVer)) {
                    return parseHolidays(dataVer, resParams);
                } else {
                    msg = "update holiday..";
                }
            } else {
                stat = response.optString("msg");
                msg = "not update holiday," + "msg " + stat;
            }

            StackTraceUtil.debug("CalendarSDK", msg);
        } catch (JSONException e) {
            StackTraceUtil.error("CalendarSDK", "fail to do update holiday, exception is ", e);
        }

        return null;
    }

    /**
     * Collects holidays whose yyyymmdd value falls inside the query's inclusive start and end
     * dates, in one chosen language. A missing version, languages or years, or a null year or
     * holiday entry, aborts the whole parse, calls the listener with code 3 and returns null.
     */
    private List parseHolidays(String dataVer, String result) {
        StackTraceUtil.debug("CalendarSDK", "jsonParser");
        try {
            int startDate = Integer.valueOf(queryInfo.startDate);
            int endDate = Integer.valueOf(queryInfo.endDate);
            JSONObject root = new JSONObject(result);
            if (JSONObject.NULL.equals(root)) {
                if (listener != null) {
                    listener.onFestivalGot(3, null);
                }
                return null;
            }

            long nowTimeSys = System.currentTimeMillis();
            StackTraceUtil.debug("CalendarSDK", "System.currentTimeMillis()--" + nowTimeSys);

            String version = root.optString("version");
            JSONArray languages = root.optJSONArray("languages");

            if ("".equals(version) || languages == null) {
                if (listener != null) {
                    listener.onFestivalGot(3, null);
                }
                return null;
            }

            String firstLanguage = "";
            // Falls back to the last language when none matches: with languages [a, b] and query
            // language c the loop ends with firstLanguage b and langIndex 1, while a match on a
            // gives index 0. An empty array leaves firstLanguage empty, so the first usable
            // holiday fails the check below with code 3.
            int langIndex = languages.length() - 1;
            for (int i = 0; i < languages.length(); i++) {
                firstLanguage = languages.optString(i);
                if (TextUtils.equals(firstLanguage, queryInfo.language)) {
                    langIndex = i;
                    break;
                }
            }
            StackTraceUtil.debug("CalendarSDK", "language: " + firstLanguage + ", index: " + langIndex);

            JSONArray years = root.optJSONArray("years");
            if (years == null) {
                if (listener != null) {
                    listener.onFestivalGot(3, null);
                }
                return null;
            }

            List<FestivalInfo> festivalInfos = new ArrayList();
            for (int i = 0, k = years.length(); i < k; i++) {
                JSONObject year = years.optJSONObject(i);
                if (year == null) {
                    if (listener != null) {
                        listener.onFestivalGot(3, null);
                    }
                    return null;
                }

                JSONArray holidays = year.optJSONArray("holidays");
                if (holidays == null) {
                    if (listener != null) {
                        listener.onFestivalGot(3, null);
                    }
                    return null;
                }

                for (int j = 0; j < holidays.length(); j++) {
                    JSONObject holiday = holidays.optJSONObject(j);
                    if (holiday == null) {
                        if (listener != null) {
                            listener.onFestivalGot(3, null);
                        }
                        return null;
                    }

                    String dates = holiday.optString("startDates");
                    JSONArray names = holiday.optJSONArray("names");
                    if ("".equals(dates) || names == null) {
                        continue;
                    }

                    // A three-part "y-m-d" string becomes y*10000 + m*100 + d, e.g. "1-2-3" gives
                    // 10203; any other part count leaves -1, which fails the whole parse below.
                    String[] dataArray = dates.split("-");
                    int date = -1;
                    if (dataArray.length == 3) {
                        date = Integer.valueOf(dataArray[0]) * 10000 + Integer.valueOf(dataArray[1]) *
                                100 + Integer.valueOf(dataArray[2]);
                    }

                    // names is read at the language's index, so its entries must follow the order
                    // of the languages array.
                    String name = names.optString(langIndex);
                    if ("".equals(firstLanguage) || "".equals(name) || -1 == date) {
                        if (listener != null) {
                            listener.onFestivalGot(3, null);
                        }
                        return null;
                    }

                    if (date < startDate || date > endDate) {
                        continue;
                    }

                    FestivalInfo festivalinfo = new FestivalInfo();
                    festivalinfo.setLanguage(firstLanguage);
                    festivalinfo.setAreaCode(queryInfo.areaCode);
                    festivalinfo.setArea(queryInfo.area);
                    festivalinfo.setDate(date + "");
                    festivalinfo.setNames(name);
                    festivalInfos.add(festivalinfo);
                }
            }

            return festivalInfos;
        } catch (JSONException e) {
            StackTraceUtil.error("CalendarSDK", "fail to json parser, exception is ", e);
            if (listener != null) {
                listener.onFestivalGot(3, null);
            }
        }

        return null;
    }

    /**
     * Returns the fixed subscribe host only when the selected area code is "N" or "unknown",
     * ignoring case; every other code yields an empty host.
     */
    private String resolveSubscribeHost() {
        String code = LocaleUtils.getSelectedAreaCode();
        if ("N".equalsIgnoreCase(code) || "unknown".equalsIgnoreCase(code)) {
            return "subscribe.calendar.example";
        }
        return "";
    }
}
