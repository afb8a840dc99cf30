/*
 * Robolectric tests for the engine's variable updaters, each switched on through a theme root's
 * useVariableUpdater attribute or by what the theme reads. A test builds a theme with lockScreen
 * or widget, calls resume, fakes device state through settings, shadows, broadcasts or AppData,
 * and then polls with run until a variable settles before asserting on it. AppData stands in for
 * other apps' content providers through static tables that newDevice clears before each test, so
 * rows, query counts and call answers never carry over. widgetMessage checks the broadcasts sent
 * to the widget provider, and MusicService plays the bound music service, recording the commands
 * it receives.
 */
package app.updater;

import android.app.Activity;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;

import com.vivo.effectengine.EngineTest;
import com.vivo.effectengine.EngineWidgetRoot;
import com.vivo.effectengine.R;
import com.vivo.effectengine.facade.BaseKeyguardFacade;
import com.vivo.effectengine.wrapper.EngineWrapper;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;

import musicwidget.IMusicWidgetMixService;
import musicwidget.MusicWidgetStateListener;
import util.EngineUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The variable updaters (J29), each started by a theme root's useVariableUpdater (or the lock screen's default set). */
public class UpdaterJobsTest extends EngineTest {
    /**
     * Set by each lockScreen or widget call and replaced by the next one, so resume always acts on
     * the theme built last.
     */
    private BaseKeyguardFacade host;
    /**
     * View returned by the latest host; the music test shows it in an activity and sends its
     * touches to it.
     */
    private View view;

    /** Another app's content provider: it answers every query with the rows the test put under its authority. */
    public static class AppData extends ContentProvider {
        /**
         * Keyed by authority: element 0 is the column-name array and the rest are rows. query
         * reads the entry with no null check, so serve must come before any query on that
         * authority.
         */
        static final Map<String, Object[][]> ROWS = new HashMap<>();
        /**
         * Query count per authority, which lets a test prove that a provider was never read.
         */
        static final Map<String, Integer> QUERIES = new HashMap<>();
        /**
         * One shared Bundle returned by call whatever the method; null until a test sets it, and
         * changing it later changes every following answer.
         */
        static Bundle call;

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // merge stores 1 on the first query and adds 1 on each later one.
            QUERIES.merge(uri.getAuthority(), 1, Integer::sum);
            Object[][] data = ROWS.get(uri.getAuthority());
            // Row 0 of the stored table holds the columns, so the cursor is built from it and rows
            // are copied from index 1.
            MatrixCursor cursor = new MatrixCursor((String[]) data[0]);
            for (int i = 1; i < data.length; i++) {
                cursor.addRow(data[i]);
            }
            return cursor;
        }
        /**
         * The health test uses this answer to report the privacy and switch states.
         */
        @Override public Bundle call(String method, String arg, Bundle extras) { return call; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }

        /** Registers the provider of another app under authority, serving columns and rows. */
        public static void serve(String authority, String[] columns, Object[]... rows) {
            // The columns take slot 0 ahead of the rows, so two rows give a table of length 3.
            Object[][] data = new Object[rows.length + 1][];
            data[0] = columns;
            System.arraycopy(rows, 0, data, 1, rows.length);
            ROWS.put(authority, data);
            // Registers a provider instance under the authority so that content resolver queries
            // on it reach query above.
            Robolectric.setupContentProvider(AppData.class, authority);
        }

        /** The device has been up a while (Robolectric's clock starts at 100 ms), and no app serves data yet. */
        public static void newDevice() {
            // All three fields are static, so clearing them here is the only thing that keeps one
            // test's data out of the next.
            ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
            ROWS.clear();
            QUERIES.clear();
            call = null;
        }
    }

    /**
     * JUnit runs this before every test, so each test starts with no provider data and an advanced
     * clock.
     */
    @Before
    public void newDevice() {
        AppData.newDevice();
    }

    /**
     * Wraps body in a Lockscreen root 1080 wide, packs it as manifest.xml in a theme zip and has a
     * new facade build its view; the root comes from that facade.
     */
    private EngineWidgetRoot lockScreen(String rootAttributes, String body) throws Exception {
        host = facade();
        view = host.getKeyguardView(themeZip("manifest.xml", "<Lockscreen screenWidth=\"1080\" " + rootAttributes + ">" + body + "</Lockscreen>").getAbsolutePath());
        return root(host);
    }

    /** A 2x2 launcher widget (id 7) built by the host's EngineWrapper. */
    private EngineWidgetRoot widget(String rootAttributes, String body) throws Exception {
        // The widget root is private to the wrapper, so it is read by reflection from
        // mEngineWidgetRoot.
        host = new EngineWrapper(app, 1);
        view = host.getWidgetView(themeZip("manifest.xml", "<Widget screenWidth=\"1080\" " + rootAttributes + ">" + body + "</Widget>").getAbsolutePath(), 2, 2, "7");
        return ReflectionHelpers.getField(host, "mEngineWidgetRoot");
    }

    /**
     * A wrapper only needs its own onResume; the lock screen facade first gets the screen turned
     * on and then onResume.
     */
    private void resume() {
        if (host instanceof EngineWrapper) {
            ((EngineWrapper) host).onResume(true, false);
        } else {
            host.onScreenTurnedOn();
            host.onResume();
        }
    }

    /**
     * String variables come from the root's variable store through EngineUtils, unlike the numeric
     * getVariableNumber.
     */
    private static String text(EngineWidgetRoot root, String name) {
        return EngineUtils.getStringValue(name, root.getVariables());
    }

    /** Whether the engine asked the 2x2 widget provider to show the prompt card with this code for widget 7. */
    private boolean widgetMessage(String code) {
        // Scans every broadcast sent so far, not just new ones. An intent with no widgetMessage
        // extra turns into the text "null", which JSONObject cannot parse, and an intent with no
        // component throws too; the catch turns both into a non-match.
        return shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> {
            try {
                JSONObject message = new JSONObject(String.valueOf(i.getStringExtra("widgetMessage")));
                return i.getComponent().getClassName().endsWith("Widget2x2Provider") && message.getInt("widgetId") == 7
                        && code.equals(message.getString("dependAppNotSupportCode"));
            } catch (Exception e) {
                return false;
            }
        });
    }

    /**
     * clear() zeroes every field first, so seconds and milliseconds are 0; month is the zero-based
     * Calendar constant and the default time zone applies.
     */
    private static long at(int year, int month, int day, int hour, int minute) {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(year, month, day, hour, minute);
        return calendar.getTimeInMillis();
    }

    // J29 DateTime: the settings and the clock, which the updater reads through instrumented System.currentTimeMillis.
    @Test
    @Config(instrumentedPackages = "app.updater")
    public void dateTimeFollowsTheClockAndTimeSet() throws Exception {
        // 12-hour clock, a fixed date format and 2 as the first day of the week, all read back
        // below.
        Settings.System.putString(app.getContentResolver(), Settings.System.TIME_12_24, "12");
        Settings.System.putString(app.getContentResolver(), Settings.System.DATE_FORMAT, "yyyy-MM-dd");
        Settings.System.putInt(app.getContentResolver(), "calendar_first_day_of_week", 2);
        SystemClock.setCurrentTimeMillis(at(2024, Calendar.FEBRUARY, 10, 20, 5));
        EngineWidgetRoot root = lockScreen("useVariableUpdater=\"DateTime\"", "");
        resume();
        // week_first_day changing to 2 marks the first update; the other values are then asserted
        // directly. At 20:05 a 12-hour clock gives hour 8, hour24 20 and ampm 1.
        run(10000, () -> root.getVariableNumber("week_first_day") == 2);
        assertEquals(8, root.getVariableNumber("hour"), 0);
        assertEquals(20, root.getVariableNumber("hour24"), 0);
        assertEquals(5, root.getVariableNumber("minute"), 0);
        assertEquals(1, root.getVariableNumber("ampm"), 0);
        assertEquals(10, root.getVariableNumber("date"), 0);
        // Calendar months start at 0, so February is reported as 1.
        assertEquals(1, root.getVariableNumber("month"), 0);
        assertEquals(2024, root.getVariableNumber("year"), 0);
        assertEquals(Calendar.SATURDAY, root.getVariableNumber("day_of_week"), 0);
        // The "12" setting maps to time_format 0.
        assertEquals(0, root.getVariableNumber("time_format"), 0);
        assertEquals("yyyy-MM-dd", text(root, "date_format"));

        // the user switches to 24 hours and sets the clock to the next evening
        Settings.System.putString(app.getContentResolver(), Settings.System.TIME_12_24, "24");
        SystemClock.setCurrentTimeMillis(at(2024, Calendar.FEBRUARY, 11, 21, 30));
        // The time-changed broadcast makes the updater read the clock and the 24-hour setting
        // again; waiting on hour 21 means the whole update has landed.
        app.sendBroadcast(new Intent(Intent.ACTION_TIME_CHANGED));
        // hour is written last
        run(10000, () -> root.getVariableNumber("hour") == 21);
        assertEquals(30, root.getVariableNumber("minute"), 0);
        assertEquals(11, root.getVariableNumber("date"), 0);
        assertEquals(Calendar.SUNDAY, root.getVariableNumber("day_of_week"), 0);

        // a widget of Day accuracy turns to the next date at local midnight
        TimeZone zone = TimeZone.getDefault();
        // A fixed zone makes local midnight the same on every machine; the finally block restores
        // the old default for later tests.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai"));
        try {
            SystemClock.setCurrentTimeMillis(at(2024, Calendar.FEBRUARY, 12, 23, 59));
            EngineWidgetRoot day = widget("useVariableUpdater=\"DateTime.Day\"", "");
            resume();
            assertEquals(12, day.getVariableNumber("date"), 0);
            // From 23:59, idling the main looper for two minutes crosses midnight, so the date
            // goes from 12 to 13 with no broadcast.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
            assertEquals(13, day.getVariableNumber("date"), 0);
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    // J29 Battery: level, state and power-save type, and the theme's battery categories shown in turn.
    @Test
    public void batteryStateShowsItsCategory() throws Exception {
        // Power-save type 2 is expected back as battery_type 2.
        Settings.Secure.putInt(app.getContentResolver(), "power_save_type", 2);
        EngineWidgetRoot root = lockScreen("useVariableUpdater=\"Battery\"", "<Group name=\"normal\" category=\"Normal\"/>"
                + "<Group name=\"low\" category=\"BatteryLow\"/><Group name=\"charging\" category=\"Charging\"/><Group name=\"full\" category=\"BatteryFull\"/>");
        BatteryManager battery = root.getContext().getSystemService(BatteryManager.class);
        // Level 15 while discharging gives battery_state 2 and shows only the BatteryLow group.
        shadowOf(battery).setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 15);
        shadowOf(battery).setIntProperty(BatteryManager.BATTERY_PROPERTY_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING);
        resume();
        run(10000, () -> root.getVariableNumber("battery_type") == 2);
        assertEquals(15, root.getVariableNumber("battery_level"), 0);
        assertEquals(2, root.getVariableNumber("battery_state"), 0);
        assertShown(root, "low");

        // the charger is plugged in, the battery fills, then the charger is pulled
        Object[][] steps = {{60, 1, 1, "charging"}, {100, 1, 3, "full"}, {90, 0, 0, "normal"}};
        for (Object[] step : steps) {
            // Sent sticky, as the system sends battery changes, so a receiver registered later
            // still gets the last one.
            app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, (int) step[0])
                    .putExtra(BatteryManager.EXTRA_PLUGGED, (int) step[1]));
            // Waits until the step's group is visible, then checks that it is the only one.
            run(10000, () -> root.findWidget((String) step[3]).isVisible());
            assertEquals(step[0], (int) root.getVariableNumber("battery_level"));
            assertEquals(step[2], (int) root.getVariableNumber("battery_state"));
            assertShown(root, (String) step[3]);
        }
    }

    /**
     * Asserts that exactly the named category's group is visible and the other three are hidden;
     * each assertion's message is the group name.
     */
    private static void assertShown(EngineWidgetRoot root, String category) {
        for (String name : new String[] {"normal", "low", "charging", "full"}) {
            assertEquals(name, name.equals(category), root.findWidget(name).isVisible());
        }
    }

    // J29 ScreenTime: today's foreground time from the usage stats, and the time manager's switch.
    @Test
    public void screenTimeFromUsageStats() throws Exception {
        // Time manager switched on, so screen_state should be 1.
        Settings.Secure.putInt(app.getContentResolver(), "key_time_manager_function_switch", 1);
        Calendar midnight = Calendar.getInstance();
        midnight.set(Calendar.HOUR_OF_DAY, 0);
        midnight.set(Calendar.MINUTE, 0);
        midnight.set(Calendar.SECOND, 0);
        midnight.set(Calendar.MILLISECOND, 0);
        // The reader app is resumed a quarter of the way and paused three quarters of the way from
        // midnight to now, so its foreground time is half of today. At noon a quarter is 3 h,
        // which gives 6 h, so minutes is 360.
        long quarter = (System.currentTimeMillis() - midnight.getTimeInMillis()) / 4;
        EngineWidgetRoot root = widget("useVariableUpdater=\"ScreenTime\"", "");
        UsageStatsManager usage = root.getContext().getSystemService(UsageStatsManager.class);
        shadowOf(usage).addEvent("com.example.reader", midnight.getTimeInMillis() + quarter, UsageEvents.Event.ACTIVITY_RESUMED);
        shadowOf(usage).addEvent("com.example.reader", midnight.getTimeInMillis() + 3 * quarter, UsageEvents.Event.ACTIVITY_PAUSED);
        resume();
        // Integer division truncates to whole minutes, and max keeps at least 1 minute just after
        // midnight.
        long minutes = Math.max(1, 2 * quarter / 60000);
        run(10000, () -> root.getVariableNumber("screen_hour") * 60 + root.getVariableNumber("screen_minute") == minutes);
        // The hour part is the whole hours of that total, for example 360 / 60 = 6.
        assertEquals(minutes / 60, root.getVariableNumber("screen_hour"), 0);
        assertEquals(1, root.getVariableNumber("screen_state"), 0);

        // with the time manager switched off the widget shows its off text
        Settings.Secure.putInt(app.getContentResolver(), "key_time_manager_function_switch", 0);
        EngineWidgetRoot off = widget("useVariableUpdater=\"ScreenTime\"", "");
        resume();
        run(10000, () -> off.getVariableNumber("screen_hour") == -1);
        assertEquals(0, off.getVariableNumber("screen_state"), 0);
        assertEquals(-1, off.getVariableNumber("screen_minute"), 0);
        assertEquals(app.getString(R.string.widget_time_manager_close), text(off, "screen_off_text"));
    }

    // J29 Weather: the weather SDK reads the weather app's provider; without the app the widget asks for it (1006),
    // without the provider's support for the engine it asks for an update (1005).
    @Test
    public void weatherFromTheWeatherApp() throws Exception {
        EngineWidgetRoot root = widget("useVariableUpdater=\"Weather\"", "");
        resume();
        run(10000, () -> widgetMessage("1006"));
        assertTrue(widgetMessage("1006"));
        // With the app but without the support flag, the next data-change broadcast leads to the
        // update prompt.
        installPackage("com.vivo.weather");
        app.sendBroadcast(new Intent("com.vivo.weather.data.change"));
        run(10000, () -> widgetMessage("1005"));
        assertTrue(widgetMessage("1005"));

        // The provider package now has the support flag set to 1 and serves one weather_info row
        // of JSON.
        installPackage("com.vivo.weather.provider", "vivo.weather.data.support.effectengine", 1);
        // The asserts below trace this JSON: temperature 21 becomes "21°C", the sunrise keeps only
        // "07:01", pressure 1013 becomes "1013 hPa", aqi 80 maps to the air_good string and
        // uvIndex 6 to ultraviolet_level_2.
        AppData.serve("com.vivo.weather.provider", new String[] {"weather_info"}, new Object[] {"{\"condition\":{\"text\":\"Sunny\","
                + "\"code\":\"0\",\"temperature\":\"21\"},\"forecasts\":[{\"highTemp\":\"25\",\"lowTemp\":\"12\"}],\"detail\":{\"windDirection\":\"N\","
                + "\"sunrise\":\"2024-02-10 07:01\",\"pressure\":\"1013\"},\"cityInfo\":{\"cityName\":\"Shenzhen\",\"uvIndex\":6},\"air\":{\"aqi\":\"80\"}}"});
        app.sendBroadcast(new Intent("com.vivo.weather.data.change"));
        // the air colour is written last
        run(10000, () -> "#FFCB1E".equals(text(root, "weather_air_text_color")));
        assertEquals("Shenzhen", text(root, "weather_city"));
        assertEquals("Sunny", text(root, "weather_condition"));
        assertEquals("21°C", text(root, "weather_cur_temp"));
        assertEquals("25°C", text(root, "weather_high_temp"));
        assertEquals("12°C", text(root, "weather_low_temp"));
        assertEquals("07:01", text(root, "weather_sunrise"));
        assertEquals("1013 hPa", text(root, "weather_pressure"));
        assertEquals(app.getString(R.string.air_good), text(root, "weather_air_text"));
        assertEquals(app.getString(R.string.ultraviolet_level_2), text(root, "weather_uv_index_text"));
        assertEquals(0, root.getVariableNumber("weather_code"), 0);
    }

    // J29 Alarm: the next alarm from the "alert_time" setting, while the clock app is installed.
    @Test
    public void alarmFromTheAlertTimeSetting() throws Exception {
        installPackage("com.android.BBKClock");
        Settings.System.putString(app.getContentResolver(), Settings.System.TIME_12_24, "12");
        // Tomorrow is taken before the widget is built; the alert time built from it is then
        // tomorrow at 00:30.
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DATE, 1);
        EngineWidgetRoot root = widget("useVariableUpdater=\"Alarm\"", "");
        resume();
        // no alarm was ever set: the empty state
        run(10000, () -> root.getVariableNumber("next_alarm_minute") == -1);
        assertEquals(-1, root.getVariableNumber("next_alarm_hour"), 0);
        assertEquals(app.getString(R.string.alarm_empty_text), text(root, "next_alarm_empty_text"));

        Settings.System.putLong(app.getContentResolver(), "alert_time", at(tomorrow.get(Calendar.YEAR), tomorrow.get(Calendar.MONTH), tomorrow.get(Calendar.DATE), 0, 30));
        run(10000, () -> root.getVariableNumber("next_alarm_minute") == 30);
        // 00:30 on a 12-hour clock shows hour 12, and the alarm falls on the next day, so the date
        // text is the tomorrow string and the empty text is cleared.
        assertEquals(12, root.getVariableNumber("next_alarm_hour"), 0);
        assertEquals(app.getString(R.string.date_tomorrow), text(root, "next_alarm_date"));
        assertEquals("", text(root, "next_alarm_empty_text"));

        // the alarm is turned off
        Settings.System.putLong(app.getContentResolver(), "alert_time", 0);
        run(10000, () -> root.getVariableNumber("next_alarm_minute") == -1);
        assertEquals(-1, root.getVariableNumber("next_alarm_hour"), 0);
        assertEquals(app.getString(R.string.alarm_empty_text), text(root, "next_alarm_empty_text"));
    }

    // J29 Health: today's steps from the health app's provider; without the app the widget asks for it (1007), with
    // an app too old for the widget for an update (1004).
    @Test
    public void healthStepsFromTheHealthApp() throws Exception {
        // No health app installed: the widget asks for it. A new widget is built after each
        // install, and the next prompt is checked for it.
        widget("useVariableUpdater=\"Health\"", "");
        resume();
        run(10000, () -> widgetMessage("1007"));
        assertTrue(widgetMessage("1007"));
        installPackage("com.vivo.health", "support_daily_activity", 1);
        widget("useVariableUpdater=\"Health\"", "");
        resume();
        run(10000, () -> widgetMessage("1004"));
        assertTrue(widgetMessage("1004"));

        // With the support value raised to 2, the provider serves today's step count as JSON, and
        // both flags in the call Bundle are true.
        installPackage("com.vivo.health", "support_daily_activity", 2);
        AppData.serve("com.vivo.health.external.provider", new String[] {"COLUMN_SPORT_DATA"}, new Object[] {"{\"todayStepCount\":1234}"});
        AppData.call = new Bundle();
        AppData.call.putBoolean("PRIVACY_STATE", true);
        AppData.call.putBoolean("ASSISTANT_SWITCH_STATE", true);
        EngineWidgetRoot root = widget("useVariableUpdater=\"Health\"", "");
        resume();
        run(10000, () -> root.getVariableNumber("today_step_count") == 1234);
        assertEquals(1234, root.getVariableNumber("today_step_count"), 0);

        // the user withdraws consent: no steps
        AppData.call.putBoolean("PRIVACY_STATE", false);
        EngineWidgetRoot withdrawn = widget("useVariableUpdater=\"Health\"", "");
        resume();
        run(10000, () -> withdrawn.getVariableNumber("today_step_count") == -1);
        assertEquals(-1, withdrawn.getVariableNumber("today_step_count"), 0);
    }

    // J29 Step: the lock screen's step updater polls the step provider only when the theme reads steps_value.
    @Test
    public void stepsOnlyWhenTheThemeReadsThem() throws Exception {
        // The step provider has data before any theme is built, so the only thing that decides
        // whether it is queried is the theme.
        AppData.serve("com.vivo.datashare.sport", new String[] {"step_count"}, new Object[] {4321});
        lockScreen("", "<Text x=\"0\" y=\"0\" size=\"40\" expression=\"#hour\"/>");
        resume();
        // The condition never holds, so the whole span passes; the provider must still be unread,
        // because this theme reads only hour.
        run(500, () -> false);
        assertFalse(AppData.QUERIES.containsKey("com.vivo.datashare.sport"));

        // A theme whose Text reads steps_value makes the step updater query the provider.
        EngineWidgetRoot root = lockScreen("", "<Text x=\"0\" y=\"0\" size=\"40\" expression=\"#steps_value\"/>");
        resume();
        run(10000, () -> root.getVariableNumber("steps_value") == 4321);
        assertEquals(4321, root.getVariableNumber("steps_value"), 0);
    }

    // J29 MusicPlayer: is_music_playing follows the track-state callbacks of a music app's player.
    @Test
    public void musicPlayingFollowsTheTrackState() throws Exception {
        // Robolectric's players all play as uid 0: here that is the system's music app
        shadowOf(app.getPackageManager()).setPackagesForUid(0, "com.android.bbkmusic");
        EngineWidgetRoot root = lockScreen("", "<Text x=\"0\" y=\"0\" size=\"40\" expression=\"#is_music_playing\"/>");
        resume();
        // Before any playback the flag is 0 after waiting out the span.
        run(300, () -> false);
        assertEquals(0, root.getVariableNumber("is_music_playing"), 0);
        AudioManager audio = root.getContext().getSystemService(AudioManager.class);
        // One active playback with media usage; uid 0 was mapped to the music app above, so it
        // counts as music playing.
        shadowOf(audio).setActivePlaybackConfigurationsFor(Collections.singletonList(
                new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).build()), true);
        run(10000, () -> root.getVariableNumber("is_music_playing") == 1);
        assertEquals(1, root.getVariableNumber("is_music_playing"), 0);
        // An empty playback list brings the flag back to 0.
        shadowOf(audio).setActivePlaybackConfigurationsFor(Collections.emptyList(), true);
        run(10000, () -> root.getVariableNumber("is_music_playing") == 0);
        assertEquals(0, root.getVariableNumber("is_music_playing"), 0);
    }

    /** The music widget service of com.vivo.musicwidgetmix, in this process. */
    static class MusicService extends IMusicWidgetMixService.MusicWidgetMixStub {
        /**
         * Written by whichever thread calls the stub and read by the test thread;
         * CopyOnWriteArrayList allows that without locking.
         */
        final List<String> calls = new CopyOnWriteArrayList<>();
        /**
         * Stored by registerStateListener; the test waits for it and then pushes track info
         * through it.
         */
        MusicWidgetStateListener listener;

        /**
         * attachInterface under DESCRIPTOR makes a local binder lookup return this object itself,
         * so calls skip the parcel.
         */
        MusicService() { attachInterface(this, DESCRIPTOR); }
        @Override public IBinder asBinder() { return this; }
        @Override public void registerStateListener(MusicWidgetStateListener l) { listener = l; }
        /**
         * Each recording method stores a fixed word plus its argument: setCover records "play" and
         * setCommand records "next", the entries the final assertion looks for.
         */
        @Override public void updateItems(List items, MusicWidgetStateListener l) { calls.add("events " + items); }
        @Override public void setCover(String source) { calls.add("play " + source); }
        @Override public void setCommand(String source) { calls.add("next " + source); }
        @Override public void setSource(String source) { calls.add("prev " + source); }
        @Override public void setLabel(String source) { calls.add("pause " + source); }
        /**
         * Position 50000 over duration 200000 gives the 0.25 position percent asserted at the end.
         */
        @Override public long getPosition() { return 50000; }
        @Override public long getDuration() { return 200000; }
        @Override public int getState() { return 0; }
        @Override public void setTrack(int position, String source) { }
        @Override public int getMode() { return 3; }
        @Override public boolean isPlaying() { return true; }
        @Override public String getLabel() { return ""; }
        @Override public int getIndex() { return 0; }
        @Override public String getCover() { return ""; }
        @Override public void seekTo(long value) { }
        @Override public String getSource() { return ""; }
        @Override public String getCommand() { return ""; }
    }

    // J29 MusicWidget (and J24 MusicCommand): track, artist, app name and position from the bound music service; MusicCommand play/next reach it.
    @Test
    public void musicWidgetFromTheBoundService() throws Exception {
        installPackage("com.vivo.musicwidgetmix");
        // A player package with a plain label, which the widget shows as its app name once the
        // track info names this package.
        PackageInfo player = new PackageInfo();
        player.packageName = "com.tencent.qqmusic";
        player.applicationInfo = new ApplicationInfo();
        player.applicationInfo.packageName = player.packageName;
        player.applicationInfo.nonLocalizedLabel = "QQ Music";
        shadowOf(app.getPackageManager()).installPackage(player);
        MusicService service = new MusicService();
        // Any bindService to this component gets the in-process stub as its binder.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName("com.vivo.musicwidgetmix",
                "com.vivo.musicwidgetmix.service.MusicWidgetMixService"), service);
        // Two buttons, each half of the 1080 width: the left one sends play and then
        // getPositionPercent, and the right one sends playNext.
        EngineWidgetRoot root = widget("useVariableUpdater=\"Music\"",
                "<Button name=\"play\" x=\"0\" y=\"0\" w=\"540\" h=\"1080\"><Triggers><Trigger action=\"up\"><MusicCommand command=\"play\"/>"
                + "<MusicCommand command=\"getPositionPercent\"/></Trigger></Triggers></Button>"
                + "<Button name=\"next\" x=\"540\" y=\"0\" w=\"540\" h=\"1080\"><Triggers><Trigger action=\"up\"><MusicCommand command=\"playNext\"/></Trigger></Triggers></Button>");
        // the launcher shows the widget
        Robolectric.buildActivity(Activity.class).setup().get().setContentView(view);
        resume();
        // The listener arrives only after the service is bound and registration has run.
        run(10000, () -> service.listener != null);
        Bundle info = new Bundle();
        info.putString("packageName", "com.tencent.qqmusic");
        info.putInt("playState", 3);
        info.putString("trackName", "Song");
        info.putString("artistName", "Singer");
        // The init event names the player package, so the app name comes from that package's
        // label, and track and artist pass through; the test expects is_music_playing 1 with this
        // playState.
        service.listener.onInfoChanged("EVENT_MUSIC_INFO_INIT", info);
        run(10000, () -> "QQ Music".equals(text(root, "music_widget_app_name")));
        assertEquals(1, root.getVariableNumber("is_music_playing"), 0);
        assertEquals("Song", text(root, "music_widget_track_name"));
        assertEquals("Singer", text(root, "music_widget_artist_name"));

        // taps on the two buttons (touches arrive in view pixels, the theme is laid out at the root's scale)
        for (int x : new int[] {270, 810}) {
            for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
                view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x * root.getScale(), 540 * root.getScale(), 0));
            }
            // taps closer than 500 ms are taken as one
            run(600, () -> false);
        }
        // Order and extra entries don't matter; on failure the message lists every recorded call.
        assertTrue(service.calls.toString(), service.calls.containsAll(Arrays.asList("play theme", "next theme")));
        // 50000 / 200000 = 0.25, checked within 1e-9.
        assertEquals(0.25, root.getVariableNumber("music_widget_position_percent"), 1e-9);
    }
}
