/*
 * Checks the calendar features end to end: lunar dates, years, zodiac animals and solar terms from
 * the SDK, the lunar month grid, the lunar conversion against ICU's Chinese calendar, and the
 * Festival, Holiday and Workday tags. The calendar app's providers are faked with AppData and the
 * package manager shadow, and the clock is set before a theme is loaded. Each check then loads a
 * lock screen or widget and polls its variables with run until the engine's background work has
 * filled them. Where the day under test is today, the expected values come from the same SDK, so
 * those checks test that the theme variables agree with it.
 */
package com.evmerel.calendar.sdk;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.icu.util.ChineseCalendar;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.MonthDisplayHelper;
import android.view.View;
import android.view.ViewGroup;

import com.evmerel.calendar.sdk.impl.calendars.ChineseLunar;
import com.evmerel.calendar.sdk.impl.calendars.Lunar;
import com.vivo.effectengine.EngineTest;
import com.vivo.effectengine.EngineWidgetRoot;
import com.vivo.effectengine.R;
import com.vivo.effectengine.facade.BaseKeyguardFacade;
import com.vivo.effectengine.widget.Widget2x2Provider;
import com.vivo.effectengine.wrapper.EngineWrapper;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.util.ReflectionHelpers;

import java.time.LocalDate;
import java.util.Calendar;

import app.updater.UpdaterJobsTest.AppData;
import util.EngineUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** The calendar (J28): lunar dates, solar terms, festivals and holidays, in theme variables and tags. */
public class CalendarJobsTest extends EngineTest {
    /**
     * Column names of the calendar app's holiday provider as this test serves it; serveFestival
     * gives one row in this order, with the festival's start day as a Julian day and 1 for both
     * priority and showUnderDate.
     */
    private static final String[] FESTIVAL_COLUMNS = {"nameShort", "startJulianDay", "priority", "showUnderDate"};

    @Before
    public void newDevice() {
        AppData.newDevice();
    }

    /** The calendar app's holiday provider, serving one festival. */
    private void serveFestival(String name, int year, int month, int day) {
        // The provider is registered under the calendar app's component first and its authority
        // set afterwards; addOrUpdateProvider registers the changed authority, under which
        // AppData.serve answers with the single row.
        ProviderInfo info = shadowOf(app.getPackageManager()).addProviderIfNotPresent(new ComponentName("com.vivo.calendar", "com.vivo.calendar.HolidayProvider"));
        info.authority = "com.vivo.calendar.holiday";
        shadowOf(app.getPackageManager()).addOrUpdateProvider(info);
        // For 2024-02-10 the row holds the festival name, VivoTime's Julian day of that date and
        // the flags 1 and 1.
        AppData.serve(info.authority, FESTIVAL_COLUMNS, new Object[] {name, VivoTime.getJulianDay(year, month, day), 1, 1});
    }

    /**
     * Loads a Lockscreen manifest 1080 design units wide with the given root attributes and
     * children, then turns the screen on and resumes, so the view is active and its updaters may
     * run before the root is returned.
     */
    private EngineWidgetRoot lockScreen(String rootAttributes, String body) throws Exception {
        BaseKeyguardFacade facade = facade();
        facade.getKeyguardView(themeZip("manifest.xml", "<Lockscreen screenWidth=\"1080\" " + rootAttributes + ">" + body + "</Lockscreen>").getAbsolutePath());
        facade.onScreenTurnedOn();
        facade.onResume();
        return root(facade);
    }

    /**
     * Reads a string variable of the root; callers poll it because the updaters fill it from other
     * threads.
     */
    private static String text(EngineWidgetRoot root, String name) {
        return EngineUtils.getStringValue(name, root.getVariables());
    }

    // J28 lunar_date: on 2024-02-10 (clock set through instrumented System.currentTimeMillis) the first day of the
    // first lunar month, with the festival the calendar app serves for it; on 2024-12-21, a day without a festival,
    // the date with its solar term.
    @Test
    @Config(instrumentedPackages = "app.updater")
    public void lunarDateOfTheDayWithItsFestival() throws Exception {
        serveFestival("春节", 2024, 2, 10);
        Calendar clock = Calendar.getInstance();
        // Without clear() the seconds and milliseconds of the real time would stay in the set
        // clock; here it is exactly 08:00:00.000 local time.
        clock.clear();
        clock.set(2024, Calendar.FEBRUARY, 10, 8, 0);
        SystemClock.setCurrentTimeMillis(clock.getTimeInMillis());
        EngineWidgetRoot root = lockScreen("useVariableUpdater=\"Calendar\"", "");
        // Polls for up to 10 s until the festival has been appended, which can only happen after
        // the holiday provider has answered; the assertion after it reports the last value if it
        // never does.
        run(10000, () -> "正月初一 春节".equals(text(root, "lunar_date")));
        assertEquals("正月初一 春节", text(root, "lunar_date"));

        // The provider now serves no rows, so the second day gets no festival and its solar term
        // takes that place.
        AppData.serve("com.vivo.calendar.holiday", FESTIVAL_COLUMNS);
        clock.set(2024, Calendar.DECEMBER, 21, 8, 0);
        SystemClock.setCurrentTimeMillis(clock.getTimeInMillis());
        // A new lock screen is loaded so its date is formatted from the new clock.
        EngineWidgetRoot term = lockScreen("useVariableUpdater=\"Calendar\"", "");
        // the date is formatted at once, and again when the calendar app has answered
        run(1000, () -> false);
        // The poll condition is never true, so the whole second passes and the second formatting
        // has had time to replace the first before the check.
        assertEquals("十一月廿一 冬至", text(term, "lunar_date"));
    }

    // J28 lunar_year, lunar_year_Animal, solar_term and the <Lunar> month grid.
    @Test
    public void lunarYearsTermsAndMonthGrid() throws Exception {
        // A new SDK instance is built for each test, since EngineTest clears
        // CalendarManager.sdkInstance.
        ICalendarSDK sdk = CalendarManager.getSDKInstance(app);
        VivoTime day = new VivoTime();
        // VivoTime.set takes day, zero-based month and year, so this is 2024-02-10, the first day
        // of the lunar year; the day before still belongs to the previous lunar year, with its own
        // cyclic name and animal.
        day.set(10, Calendar.FEBRUARY, 2024);
        assertEquals("甲辰", sdk.getLunarYearShort(day));
        assertEquals("龙", sdk.getLunarYearAnimal(day));
        day.set(9, Calendar.FEBRUARY, 2024);
        assertEquals("癸卯", sdk.getLunarYearShort(day));
        assertEquals("兔", sdk.getLunarYearAnimal(day));
        // Each row is 1-based month, day and expected term; 2024-02-05 falls between two terms and
        // must give the empty string.
        Object[][] terms = {{1, 6, "小寒"}, {2, 4, "立春"}, {2, 5, ""}, {4, 4, "清明"}, {6, 21, "夏至"}, {12, 21, "冬至"}};
        for (Object[] term : terms) {
            // term[0] - 1 turns the 1-based month into the zero-based one set expects.
            day.set((int) term[1], (int) term[0] - 1, 2024);
            assertEquals(term[2], sdk.getSolarTerm(day));
        }
        // February 2024 from Sunday: Jan 28 (the 18th of the 12th lunar month) opens the grid
        String[][] february = new String[6][7];
        // getMonthSecondLine fills the 6 x 7 grid in place, one cell per day MonthDisplayHelper
        // shows, days of the neighbouring months included.
        sdk.getMonthSecondLine(new MonthDisplayHelper(2024, Calendar.FEBRUARY, Calendar.SUNDAY), february);
        assertEquals("十八", february[0][0]);
        // Row 1 starts on Sunday Feb 4, whose solar term replaces the lunar day; Feb 10 at row 1,
        // column 6 is the first of the first lunar month and shows the month name; Feb 11 opens
        // row 2 as that month's second day.
        assertEquals("立春", february[1][0]);
        assertEquals("正月", february[1][6]);
        assertEquals("初二", february[2][0]);

        // a calendar widget of this month, weeks starting on Monday
        Settings.System.putInt(app.getContentResolver(), "calendar_first_day_of_week", Calendar.MONDAY);
        EngineWrapper wrapper = new EngineWrapper(app, 1);
        // The Lunar tags take 1-based row and column, so c11 reads grid cell [0][0] and c36 cell
        // [2][5].
        wrapper.getWidgetView(themeZip("manifest.xml", "<Widget screenWidth=\"1080\" useVariableUpdater=\"Calendar\">"
                + "<Lunar name=\"c11\" row=\"1\" column=\"1\"/><Lunar name=\"c36\" row=\"3\" column=\"6\"/></Widget>").getAbsolutePath(), 2, 2, "7");
        wrapper.onResume(true, false);
        // The root is a private field of the wrapper and is read by reflection.
        EngineWidgetRoot root = ReflectionHelpers.getField(wrapper, "mEngineWidgetRoot");
        Calendar now = Calendar.getInstance();
        String[][] month = new String[6][7];
        // The expected grid is built for the current month with Monday first, matching the setting
        // written above, so the check holds whatever day the test runs.
        sdk.getMonthSecondLine(new MonthDisplayHelper(now.get(Calendar.YEAR), now.get(Calendar.MONTH), Calendar.MONDAY), month);
        // A non-empty lunar_year is taken as the sign that the Calendar updater has run and filled
        // the grid variables too.
        run(10000, () -> !text(root, "lunar_year").isEmpty());
        assertEquals(month[0][0], text(root, "c11"));
        assertEquals(month[2][5], text(root, "c36"));
        VivoTime today = new VivoTime();
        assertEquals(sdk.getLunarYearShort(today), text(root, "lunar_year"));
        assertEquals(sdk.getLunarYearAnimal(today), text(root, "lunar_year_Animal"));
        // The solar_term variable shows "--" on a day without a term, where the SDK gives the
        // empty string.
        assertEquals(sdk.getSolarTerm(today).isEmpty() ? "--" : sdk.getSolarTerm(today), text(root, "solar_term"));
    }

    // J28 the lunar conversion agrees with ICU's Chinese calendar on every day of its range, both ways.
    @Test
    public void lunarConversionAgreesWithIcu() {
        // Walks every day from 1900-01-31 to 2101-01-28, the range the conversion accepts, as the
        // two null checks after the loop show.
        ChineseLunar lunar = new ChineseLunar(app);
        ChineseCalendar icu = new ChineseCalendar();
        LocalDate first = LocalDate.of(1900, 1, 31);
        LocalDate last = LocalDate.of(2101, 1, 28);
        for (LocalDate date = first; !date.isAfter(last); date = date.plusDays(1)) {
            // Epoch day 0 (1970-01-01) is Julian day number 2440588, so this gives the Julian day
            // that ICU and lunarToJulianDay use.
            int julianDay = (int) date.toEpochDay() + 2440588;
            icu.clear();
            icu.set(ChineseCalendar.JULIAN_DAY, julianDay);
            Lunar.LunarDate lunarDate = lunar.solarToLunar(date.getYear(), date.getMonthValue(), date.getDayOfMonth());
            // ICU's extended year minus 2637 is the solar year in which the lunar year begins, and
            // ICU's month is zero-based; 2024-02-10 thus gives "2024-1-1", and a leap month adds L
            // after the month.
            String expected = (icu.get(ChineseCalendar.EXTENDED_YEAR) - 2637) + "-" + (icu.get(ChineseCalendar.MONTH) + 1)
                    + (icu.get(ChineseCalendar.IS_LEAP_MONTH) == 1 ? "L-" : "-") + icu.get(ChineseCalendar.DAY_OF_MONTH);
            assertEquals(date.toString(), expected, lunarDate.year + "-" + lunarDate.month + (lunarDate.isLeapMonth ? "L-" : "-") + lunarDate.day);
            // Converting back must land on the same Julian day, leap months included.
            assertEquals(date.toString(), julianDay, lunar.lunarToJulianDay(lunarDate.year, lunarDate.month, lunarDate.day, lunarDate.isLeapMonth));
        }
        // One day outside the range on either side gives null rather than a date.
        assertNull(lunar.solarToLunar(1900, 1, 30));
        assertNull(lunar.solarToLunar(2101, 1, 29));
    }

    // J28 <Festival>: the festival the calendar app's holiday provider serves on the tag's date, "--" on a plain day.
    @Test
    public void festivalTagShowsTheFestivalOfItsDate() throws Exception {
        // The Festival tag's month is zero-based, so month 9, date 1 is 2024-10-01, the day served
        // here.
        serveFestival("国庆节", 2024, 10, 1);
        EngineWidgetRoot root = lockScreen("useVariableUpdater=\"none\"", "<Festival name=\"day\" year=\"2024\" month=\"9\" date=\"1\"/>");
        // the lock screen is drawn
        draw(root.getBasekeyguardView(), 1080, 2340);
        run(10000, () -> "国庆节".equals(text(root, "day")));
        assertEquals("国庆节", text(root, "day"));
        // October 3 has no served festival, so after the full second the tag shows "--".
        EngineWidgetRoot plain = lockScreen("useVariableUpdater=\"none\"", "<Festival name=\"day\" year=\"2024\" month=\"9\" date=\"3\"/>");
        run(1000, () -> false);
        assertEquals("--", text(plain, "day"));
    }

    // J28 <Holiday>/<Workday>: the launcher places a widget; the provider fetches this year's holidays from the
    // calendar's work-free provider and hands them to the widget's view.
    @Test
    public void holidayTagsUseTheHolidaysFetchedForTheWidget() throws Exception {
        int year = Calendar.getInstance().get(Calendar.YEAR);
        // Rows give year, day of year, work flag, free flag and version; Oct 1 is a free day, Oct
        // 12 a working day, and Oct 2 has no row.
        AppData.serve("com.vivo.calendar.WorkFreeProvider", new String[] {"year", "date", "work", "free", "version"},
                new Object[] {year, LocalDate.of(year, 10, 1).getDayOfYear(), 0, 1, 3},
                new Object[] {year, LocalDate.of(year, 10, 12).getDayOfYear(), 1, 0, 3});
        String tags = "<Holiday name=\"oct1\" year=\"" + year + "\" month=\"9\" date=\"1\"/><Holiday name=\"oct2\" year=\"" + year
                + "\" month=\"9\" date=\"2\"/><Workday name=\"oct12\" year=\"" + year + "\" month=\"9\" date=\"12\"/>";
        // The same launcher setup as StartTest's sample widget: the theme package with its widget
        // meta-data, a placed 2x2 widget, and the update broadcast carrying the zip path and the
        // container widget id, here with a calendar widgetExtra.
        installPackage("com.evmerel.theme", "theme_support_widget", 1);
        ShadowAppWidgetManager launcher = shadowOf(AppWidgetManager.getInstance(app));
        int id = launcher.createWidget(Widget2x2Provider.class, R.layout.widget_2x2);
        JSONObject uuid = new JSONObject().put("path", themeZip("manifest.xml", "<Widget screenWidth=\"1080\">" + tags + "</Widget>").getAbsolutePath())
                .put("packageId", "p").put("resId", "1").put("right", "free").put("containerWidgetId", String.valueOf(id))
                .put("source", "launcher").put("useStat", "200").put("widgetExtra", "{\"id\":\"1\",\"type\":\"calendar\"}");
        app.sendBroadcast(new Intent("com.vivo.effectengine.widget.action.update2x2").putExtra("uuid", uuid.toString()));
        // Waits until the host's view for the widget id has a child, that is until the widget has
        // been built.
        run(10000, () -> launcher.getViewFor(id) instanceof ViewGroup && ((ViewGroup) launcher.getViewFor(id)).getChildCount() > 0);
        View widget = launcher.getViewFor(id);
        // The root sits two private fields deep, in the view's wrapper, and is read by reflection.
        EngineWidgetRoot root = ReflectionHelpers.getField(ReflectionHelpers.getField(widget, "mEngineWrapper"), "mEngineWidgetRoot");
        // Holiday gives 1 on the free Oct 1 and 0 on Oct 2, which has no row; Workday gives 1 on
        // Oct 12, whose work flag is set.
        assertEquals(1, root.getVariableNumber("oct1"), 0);
        assertEquals(0, root.getVariableNumber("oct2"), 0);
        assertEquals(1, root.getVariableNumber("oct12"), 0);

        // a lock screen has no fetched holidays
        EngineWidgetRoot lock = lockScreen("", tags);
        // Without fetched holidays both tags give -1 rather than 0 or 1.
        assertEquals(-1, lock.getVariableNumber("oct1"), 0);
        assertEquals(-1, lock.getVariableNumber("oct12"), 0);
    }
}
