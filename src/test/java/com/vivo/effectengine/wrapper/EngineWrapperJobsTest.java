/*
 * Exercises the calls a widget host makes on EngineWrapper: building a widget view from a theme
 * zip, reading its title and edit state, pausing and resuming, pushing preview and edge-scene
 * data, and building prompt cards for status codes. Each test builds its theme in memory, makes a
 * wrapper, and reaches the private EngineWidgetRoot through ReflectionHelpers to read the
 * variables those calls set. Edge-scene updates arrive asynchronously, so tests poll with run
 * until a variable settles. Every wrapper that opened a widget view is cleaned up before the test
 * builds another or ends.
 */
package com.vivo.effectengine.wrapper;

import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;

import com.vivo.effectengine.EngineTest;
import com.vivo.effectengine.EngineWidgetRoot;
import com.vivo.effectengine.R;
import com.vivo.effectengine.view.EngineViewContainer;
import com.vivo.effectengine.widget.WidgetMessageBean;

import android.widget.FrameLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Calendar;

import util.EngineUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The widget hosts' calls into EngineWrapper (J16). */
public class EngineWrapperJobsTest extends EngineTest {
    /**
     * Two widget entries, named w and v, are both of type clock. Only v has a subtype, alarm.
     * getWidgetTitle looks an entry up by its name.
     */
    private static final String DESCRIPTION = "<d><extra_engineVersion>1</extra_engineVersion><extra_widgetExtra>[{\"id\":\"12\",\"name\":\"w\",\"type\":\"clock\",\"subtype\":\"\"},"
            + "{\"id\":\"13\",\"name\":\"v\",\"type\":\"clock\",\"subtype\":\"alarm\"}]</extra_widgetExtra></d>";

    // J16: a widget host builds the widget view and makes its calls on it; a theme of the engine's own version
    // asks for no widget update on resume.
    @Test
    public void widgetHostCallsReachTheWidget() throws Exception {
        installPackage("com.evmerel.theme", "theme_support_widget", 1);
        // The CountDown of type 1 keeps its current count in n, and the Var starts n at 0.
        File zip = themeZip("manifest.xml", "<Widget useVariableUpdater=\"none\"><Var name=\"n\" expression=\"0\"/></Widget>",
                "var_config.xml", "<config><CountDown name=\"c\" current_num_key=\"n\" type=\"1\" data=\"3\"/></config>",
                "description.xml", DESCRIPTION);
        EngineWrapper wrapper = new EngineWrapper(app, 1);
        View view = wrapper.getWidgetView(zip.getAbsolutePath(), 2, 2, "7");
        EngineWidgetRoot root = ReflectionHelpers.getField(wrapper, "mEngineWidgetRoot");
        assertTrue(view instanceof EngineViewContainer);
        // Built as 2 by 2 cells, the widget reports a width of 2 cells. Its title is w's type,
        // clock, because w's subtype is empty. var_config.xml makes it editable.
        assertEquals(2, wrapper.getWidgetWidthCellNum());
        assertEquals("clock", wrapper.getWidgetTitle("{\"widgetName\":\"w\"}"));
        assertTrue(wrapper.isEditableWidget());
        // Resume and pause flip the keyguard view's current state.
        wrapper.onResume(true, false);
        assertTrue(root.getBasekeyguardView().getCurrentState());
        // description.xml names engine version 1, the version the wrapper was made with, so
        // resuming sends no self-update broadcast.
        assertTrue(shadowOf(app).getBroadcastIntents().stream()
                .noneMatch(i -> "com.vivo.effectengine.widget_self_update.action".equals(i.getAction())));
        wrapper.onPause(false, false);
        assertFalse(root.getBasekeyguardView().getCurrentState());

        // A preview bean of type 1 sets n through its currNumKey. setAllValue then writes n again,
        // and getLatestEditInfo reports that write back as the bean's currNum.
        wrapper.refreshThemePreview("[{\"type\":1,\"currNumKey\":\"n\",\"currNum\":5}]");
        assertEquals(5, root.getVariableNumber("n"), 0);
        wrapper.setAllValue("n", 8.0);
        assertEquals(8, new JSONArray(wrapper.getLatestEditInfo()).getJSONObject(0).getLong("currNum"));

        // Weather status 3 becomes weather_code 3 once the asynchronous update lands.
        wrapper.refreshEdgeScene("Weather", 3);
        run(10000, () -> root.getVariableNumber("weather_code") == 3);
        assertEquals(3, root.getVariableNumber("weather_code"), 0);

        // Code 401 for widget type 1 gives the query_01 title and the query_02 button text.
        View card = prompt(wrapper, 401, 1);
        assertEquals(app.getString(R.string.widget_query_01), ((TextView) card.findViewById(R.id.widget_tile)).getText().toString());
        assertEquals(app.getString(R.string.widget_query_02), ((TextView) card.findViewById(R.id.widget_button_tile)).getText().toString());
        wrapper.cleanUp();
    }

    // J16 rules: the prompt card's layout by widget type, its texts by code, and what its button starts.
    @Test
    public void promptCardFollowsTheCode() throws Exception {
        EngineWrapper wrapper = new EngineWrapper(app, 1);
        // Each row holds a code, then its expected title string and button string; every card is
        // built for widget type 1.
        int[][] texts = {{400, R.string.widget_query_03, R.string.widget_query_04}, {403, R.string.widget_query_09, R.string.widget_query_10},
                {1002, R.string.widget_query_09, R.string.widget_query_10}, {1004, R.string.widget_query_05, R.string.widget_query_06},
                {1007, R.string.widget_query_05, R.string.widget_query_06}, {1001, R.string.widget_query_07, R.string.widget_query_06},
                {1005, R.string.widget_query_11, R.string.widget_query_06}, {1006, R.string.widget_query_11, R.string.widget_query_06},
                {500, R.string.widget_query_13, R.string.widget_query_14}};
        for (int[] row : texts) {
            View card = prompt(wrapper, row[0], 1);
            assertEquals(app.getString(row[1]), ((TextView) card.findViewById(R.id.widget_tile)).getText().toString());
            assertEquals(app.getString(row[2]), ((TextView) card.findViewById(R.id.widget_button_tile)).getText().toString());
            // Cards for codes 1001, 1006 and 1007 have a button with no click listener; every
            // other code here has one.
            assertEquals(row[0] != 1001 && row[0] != 1006 && row[0] != 1007, card.findViewById(R.id.widget_button_tile).hasOnClickListeners());
        }
        WidgetMessageBean bean = new WidgetMessageBean();
        // The widget type picks the layout: 2 gives 4x2, 3 gives 4x4, and 7 gives 2x2.
        assertEquals(R.layout.layout_lock_widget_4x2, wrapper.getThemeWidgetView(401, 2, "9", "p", "{}", bean).getLayoutId());
        assertEquals(R.layout.layout_lock_widget_4x4, wrapper.getThemeWidgetView(401, 3, "9", "p", "{}", bean).getLayoutId());
        assertEquals(R.layout.layout_lock_widget_2x2, wrapper.getThemeWidgetView(401, 7, "9", "p", "{}", bean).getLayoutId());

        // Each click starts one activity. Code 1002 starts the theme-settings action, and 1004
        // opens a settings deep link. Code 401 passes the code as useStat and the resource id 9 as
        // resId.
        prompt(wrapper, 1002, 1).findViewById(R.id.widget_button_tile).performClick();
        assertEquals("com.vivo.action.theme.themesettings", shadowOf(app).getNextStartedActivity().getAction());
        prompt(wrapper, 1004, 1).findViewById(R.id.widget_button_tile).performClick();
        assertEquals(Uri.parse("sporthealth://health-h5.example/openApp?to=setting"), shadowOf(app).getNextStartedActivity().getData());
        prompt(wrapper, 401, 1).findViewById(R.id.widget_button_tile).performClick();
        Intent jump = shadowOf(app).getNextStartedActivity();
        assertEquals(401, jump.getIntExtra("useStat", 0));
        assertEquals("9", jump.getStringExtra("resId"));
    }

    // J16 rules: each refreshEdgeScene source sets its own variables; a status a source doesn't know changes nothing.
    @Test
    public void edgeSceneSetsTheVariablesOfEachSource() throws Exception {
        File zip = themeZip("manifest.xml", "<Widget useVariableUpdater=\"none\"/>");
        EngineWrapper wrapper = new EngineWrapper(app, 1);
        wrapper.getWidgetView(zip.getAbsolutePath(), 2, 2, "7");
        EngineWidgetRoot root = ReflectionHelpers.getField(wrapper, "mEngineWidgetRoot");
        // The 24-hour setting and an alert_time of 14:05 today feed the Alarm source. A track name
        // is set first so the Music call can be seen clearing it.
        Settings.System.putString(app.getContentResolver(), Settings.System.TIME_12_24, "24");
        Calendar alarm = Calendar.getInstance();
        alarm.set(Calendar.HOUR_OF_DAY, 14);
        alarm.set(Calendar.MINUTE, 5);
        Settings.System.putLong(app.getContentResolver(), "alert_time", alarm.getTimeInMillis());
        EngineUtils.setStringValue("music_widget_track_name", root.getVariables(), "song");
        // All statuses are sent in one pass before any wait. Their results arrive asynchronously,
        // so the test polls until today_step_count reads -1 before checking the rest.
        for (Object[] call : new Object[][] {{"Alarm", 1}, {"Weather", 4}, {"Weather", 7}, {"ScreenTime", 4}, {"Music", 2},
                {"Calendar", 2}, {"Calendar", 3}, {"Health", 2}}) {
            wrapper.refreshEdgeScene((String) call[0], (Integer) call[1]);
        }
        run(10000, () -> root.getVariableNumber("today_step_count") == -1);
        // Alarm 1 reads the stored alert time as hour 14 and minute 5, with empty placeholder
        // text.
        assertEquals(14, root.getVariableNumber("next_alarm_hour"), 0);
        assertEquals(5, root.getVariableNumber("next_alarm_minute"), 0);
        assertEquals("", EngineUtils.getStringValue("next_alarm_empty_text", root.getVariables()));
        // After the Weather calls the test expects code 2 together with the app-needs-update text.
        assertEquals(2, root.getVariableNumber("weather_code"), 0);
        assertEquals(app.getString(R.string.Weather_app_need_update), EngineUtils.getStringValue("weather_exception_text", root.getVariables()));
        assertEquals(-1, root.getVariableNumber("today_step_count"), 0);
        assertEquals(0, root.getVariableNumber("screen_state"), 0);
        assertEquals(-1, root.getVariableNumber("screen_hour"), 0);
        assertEquals(app.getString(R.string.widget_time_manager_close), EngineUtils.getStringValue("screen_off_text", root.getVariables()));
        assertEquals("", EngineUtils.getStringValue("music_widget_track_name", root.getVariables()));
        assertEquals(1, root.getVariableNumber("calendar_uninstall_status"), 0);
        assertEquals(app.getString(R.string.calendar_uninstall_text), EngineUtils.getStringValue("calendar_uninstall_text", root.getVariables()));

        // Alarm 2 clears the next alarm: the hour becomes -1 and the empty-alarm text appears.
        wrapper.refreshEdgeScene("Alarm", 2);
        run(10000, () -> root.getVariableNumber("next_alarm_hour") == -1);
        assertEquals(app.getString(R.string.alarm_empty_text), EngineUtils.getStringValue("next_alarm_empty_text", root.getVariables()));
        wrapper.cleanUp();
    }

    // J16 rules: the title is the named widget's subtype, else its type, else ""; without var_config.xml a widget is
    // not editable; edit beans that don't match the theme's CountDowns are dropped for the theme's own, and edit info
    // that doesn't parse is ignored.
    @Test
    public void titleAndEditInfoRules() throws Exception {
        // The wrapper is made with version 2 and placed 4 by 2 under id 8, and the theme has no
        // var_config.xml.
        EngineWrapper wrapper = new EngineWrapper(app, 2);
        wrapper.getWidgetView(themeZip("manifest.xml", "<Widget useVariableUpdater=\"none\"/>", "description.xml", DESCRIPTION).getAbsolutePath(), 4, 2, "8");
        // v's title is its subtype, alarm; an unknown name or a missing name gives the empty
        // string.
        assertEquals("alarm", wrapper.getWidgetTitle("{\"widgetName\":\"v\"}"));
        assertEquals("", wrapper.getWidgetTitle("{\"widgetName\":\"x\"}"));
        assertEquals("", wrapper.getWidgetTitle("{}"));
        assertFalse(wrapper.isEditableWidget());
        // A widget that is not editable has no edit info, and the result is the empty string
        // rather than a JSON array.
        assertEquals("", wrapper.getLatestEditInfo());
        wrapper.cleanUp();

        wrapper = new EngineWrapper(app, 1);
        File zip = themeZip("manifest.xml", "<Widget useVariableUpdater=\"none\"/>",
                "var_config.xml", "<config><CountDown name=\"c\" name_key=\"k\" current_num_key=\"n\" type=\"1\" data=\"3\"/></config>");
        // Bean n matches the theme's CountDown and bean m does not. The wrapper keeps one bean,
        // with currNum 0 rather than 5, so the theme's own bean replaces the passed set.
        wrapper.getWidgetView(zip.getAbsolutePath(), 2, 2, "9", "[{\"type\":1,\"currNumKey\":\"n\",\"currNum\":5},{\"type\":1,\"currNumKey\":\"m\"}]");
        assertTrue(wrapper.isEditableWidget());
        JSONArray beans = new JSONArray(wrapper.getLatestEditInfo());
        assertEquals(1, beans.length());
        assertEquals(0, beans.getJSONObject(0).getLong("currNum"));
        wrapper.cleanUp();

        wrapper = new EngineWrapper(app, 1);
        // "{}" is an object rather than an array of beans. The view is still built, and the
        // theme's CountDown sets k to its name, c.
        assertNotNull(wrapper.getWidgetView(zip.getAbsolutePath(), 2, 2, "test", "{}"));
        EngineWidgetRoot root = ReflectionHelpers.getField(wrapper, "mEngineWidgetRoot");
        assertEquals("c", EngineUtils.getStringValue("k", root.getVariables())); // the theme's CountDown is built
        wrapper.cleanUp();
    }

    /** The prompt card the launcher would show for this code and widget type. */
    private View prompt(EngineWrapper wrapper, int code, int type) {
        // Each card gets a fresh message bean with widget id 7. The returned views are applied
        // into a new FrameLayout so real views can be searched and clicked.
        WidgetMessageBean bean = new WidgetMessageBean();
        bean.widgetId = 7;
        return wrapper.getThemeWidgetView(code, type, "9", "p", "{}", bean).apply(app, new FrameLayout(app));
    }
}
