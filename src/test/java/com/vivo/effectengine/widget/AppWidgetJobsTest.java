package com.vivo.effectengine.widget;

import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.Process;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.vivo.effectengine.EngineTest;
import com.vivo.effectengine.EngineWidgetRoot;
import com.vivo.effectengine.R;
import com.vivo.effectengine.WidgetManager;
import com.vivo.effectengine.view.EngineViewContainer;
import com.vivo.effectengine.wrapper.EngineWrapper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.stream.Collectors;

import app.intentrouter.IntentTask;
import util.DataStore;
import util.EngineUtils;
import util.EngineWorkerThreadManager;
import util.GsonUtils;
import util.SharedPrefUtil;
import util.ThreadPoolManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The launcher's app-widget jobs (J1-J11), each from its start, then the rules they rest on. */
public class AppWidgetJobsTest extends EngineTest {
    private static final String THEME_APP = "com.evmerel.theme";
    private static final String SELF_UPDATE = "com.vivo.effectengine.widget_self_update.action";
    private static final String[] SIZES = {"", "2x2", "4x2", "4x4"};
    private static final List<Class<? extends AppWidgetProvider>> PROVIDERS =
            List.of(AppWidgetProvider.class, Widget2x2Provider.class, Widget4x2Provider.class, Widget4x4Provider.class);
    private static final int[] LAYOUTS = {0, R.layout.widget_2x2, R.layout.widget_4x2, R.layout.widget_4x4};
    private ShadowAppWidgetManager launcher;
    private File theme;

    @Before
    public void launcher() throws Exception {
        launcher = shadowOf(AppWidgetManager.getInstance(app));
        // A widget theme whose external commands count the engine's resumes and pauses.
        theme = themeZip("manifest.xml", "<Lockscreen screenWidth=\"1080\"><ExternalCommands>"
                + "<Trigger action=\"resume\"><VariableCommand name=\"r\" expression=\"#r+1\"/></Trigger>"
                + "<Trigger action=\"pause\"><VariableCommand name=\"p\" expression=\"#p+1\"/></Trigger>"
                + "</ExternalCommands></Lockscreen>");
    }

    /**
     * Lets the provider's background work end (rendering, and the stored code it writes back with the whole
     * widget record), so that it overwrites no later step and writes nothing into the next test's files.
     */
    private void idle() throws Exception {
        ThreadPoolExecutor pool = ReflectionHelpers.getField(ThreadPoolManager.getInstance(), "limitedPool");
        run(10000, () -> pool.getActiveCount() == 0 && shadowOf(EngineWorkerThreadManager.getHandler().getLooper()).isIdle());
    }

    @After
    public void endProcess() throws Exception {
        idle();
        ReflectionHelpers.setStaticField(BaseProvider.class, "mClickTime", 0L);
    }

    /** The uuid JSON the theme app sends for a widget placed on the launcher. */
    private JSONObject uuid(int id, String type) throws Exception {
        return new JSONObject().put("path", theme.getAbsolutePath()).put("packageId", "p").put("resId", "5")
                .put("widgetName", "w").put("right", "free").put("containerWidgetId", String.valueOf(id))
                .put("source", "launcher").put("useStat", "200").put("widgetExtra", "{\"id\":\"5\",\"type\":\"" + type + "\"}");
    }

    private static Intent update(int size) {
        return new Intent("com.vivo.effectengine.widget.action.update" + SIZES[size]);
    }

    /**
     * The launcher binds a widget of a size (1 2x2, 2 4x2, 3 4x4) and the theme app sends its uuid,
     * with key set to value (removed when null); waits for the widget's view and stored code.
     */
    private int place(int size, String type, String key, String value) throws Exception {
        int id = launcher.createWidget(PROVIDERS.get(size), LAYOUTS[size]);
        JSONObject uuid = uuid(id, type);
        uuid.remove(key);
        uuid.putOpt(key, value);
        app.sendBroadcast(update(size).putExtra("uuid", uuid.toString()));
        run(10000, () -> children(id) > 0 && bean(id) != null && bean(id).dependAppNotSupportCode != null);
        return id;
    }

    private int place(String type) throws Exception {
        return place(1, type, "", null);
    }

    private int children(int id) {
        View view = launcher.getViewFor(id);
        return view instanceof ViewGroup ? ((ViewGroup) view).getChildCount() : 0;
    }

    private boolean engineView(int id) {
        return children(id) > 0 && ((ViewGroup) launcher.getViewFor(id)).getChildAt(0) instanceof EngineViewContainer;
    }

    private static List<WidgetMessageBean> beans() {
        List<WidgetMessageBean> beans = new ArrayList<>();
        for (Object json : SharedPrefUtil.getWidgetList("widget_list_value", new HashSet<>())) {
            beans.add(GsonUtils.fromJson((String) json, WidgetMessageBean.class));
        }
        return beans;
    }

    private static WidgetMessageBean bean(int id) {
        return beans().stream().filter(b -> b.widgetId == id).findFirst().orElse(null);
    }

    private static String text(View view, int viewId) {
        TextView text = view.findViewById(viewId);
        return text == null ? null : text.getText().toString();
    }

    private String tile(int id) {
        return text(launcher.getViewFor(id), R.id.widget_tile);
    }

    private List<Intent> sent(String action) {
        return shadowOf(app).getBroadcastIntents().stream().filter(i -> action.equals(i.getAction())).collect(Collectors.toList());
    }

    private void packageBroadcast(String action, String pkg) {
        app.sendBroadcast(new Intent(action, Uri.parse("package:" + pkg)));
    }

    private String secure(String key) {
        return Settings.Secure.getString(app.getContentResolver(), key);
    }

    private String storedFile(String path, int id) {
        return EngineUtils.widgetDir + (path + File.separator + id).hashCode();
    }

    /**
     * Another app's message to a provider after the first: Android hands each broadcast to a new instance of the
     * manifest receiver, while Robolectric reuses one, whose drag mapping read earlier would be stale.
     */
    private void deliver(int size, Intent intent) throws Exception {
        PROVIDERS.get(size).getDeclaredConstructor().newInstance().onReceive(app, intent);
    }

    /**
     * The launcher reports a widget dragged to the other host (old id to new id) on an explicit APPWIDGET_UPDATE,
     * which Android gives to that one provider (Robolectric would give it to every filter match).
     */
    private void drag(int from, int to) throws Exception {
        HashMap<Integer, Integer> ids = new HashMap<>();
        ids.put(from, to);
        deliver(1, new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .putExtra("widget_change_type", 3).putExtra("widget_id", ids));
        run(10000, () -> children(to) > 0);
        idle();
    }

    /** The system tells a provider that a widget was removed, with an explicit broadcast to a new instance. */
    private void delete(int id) throws Exception {
        deliver(1, new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
    }

    // J1: the Application registered its PackageReceiver; the theme app being added asks the provider of
    // each stored widget type to update, with isAdded, and the widgets come alive; other packages do nothing.
    @Test
    public void j1ThemeAppAddedUpdatesEachStoredWidgetType() throws Exception {
        int a = place("time");
        int b = place("time");
        int c = place(3, "time", "", null);
        shadowOf(app).clearBroadcastIntents();
        packageBroadcast(Intent.ACTION_PACKAGE_ADDED, "com.example.other");
        run(100, () -> false);
        assertEquals(0, sent(SELF_UPDATE).size());

        installPackage(THEME_APP, "theme_support_widget", 1);
        packageBroadcast(Intent.ACTION_PACKAGE_ADDED, THEME_APP);
        run(20000, () -> engineView(a) && engineView(b) && engineView(c));
        List<Intent> updates = sent(SELF_UPDATE);
        assertEquals(List.of(Widget2x2Provider.class.getName(), Widget4x4Provider.class.getName()),
                updates.stream().map(i -> i.getComponent().getClassName()).sorted().collect(Collectors.toList()));
        assertTrue(updates.stream().allMatch(i -> i.getBooleanExtra("isAdded", false)));
        assertTrue(engineView(a) && engineView(b) && engineView(c));
    }

    // J2: a locale change asks the provider of each stored widget type to update itself.
    @Test
    public void j2LocaleChangeUpdatesEachStoredWidgetType() throws Exception {
        place("time");
        place(2, "time", "", null);
        shadowOf(app).clearBroadcastIntents();
        app.sendBroadcast(new Intent(Intent.ACTION_LOCALE_CHANGED));
        run(10000, () -> sent(SELF_UPDATE).size() == 2);
        List<Intent> updates = sent(SELF_UPDATE);
        assertEquals(List.of(Widget2x2Provider.class.getName(), Widget4x2Provider.class.getName()),
                updates.stream().map(i -> i.getComponent().getClassName()).sorted().collect(Collectors.toList()));
        assertFalse(updates.get(0).hasExtra("isAdded"));
    }

    // J3: the theme app's update2x2 with a uuid stores the widget, reports the load and shows the engine view.
    @Test
    public void j3PlaceLoadsTheThemeWidget() throws Exception {
        installPackage(THEME_APP, "theme_support_widget", 1);
        int id = place("time");

        WidgetMessageBean bean = bean(id);
        assertEquals(1, beans().size());
        assertEquals(1, bean.type);
        assertEquals(theme.getAbsolutePath(), bean.path);
        assertEquals("launcher", bean.source);
        assertTrue(sent("com.vivo.effectengine.widget.action.loadsuccess").stream()
                .anyMatch(i -> THEME_APP.equals(i.getPackage()) && i.getBooleanExtra("stateIsNormal", false)));
        assertTrue(launcher.getViewFor(id) instanceof Widget2x2View);
        assertTrue(engineView(id));
        assertEquals(bean.uuid, DataStore.getUuid(String.valueOf((theme.getAbsolutePath() + "/" + id).hashCode())));
    }

    // J4: a refresh list from the theme app changes the stored widget's use state and re-renders it.
    @Test
    public void j4RefreshChangesTheUseState() throws Exception {
        installPackage(THEME_APP, "theme_support_widget", 1);
        int id = place("time");
        deliver(1, update(1).putExtra("refresh", "[{\"containerWidgetId\":\"" + id + "\",\"useStat\":\"400\",\"right\":\"vip\"}]"));
        run(10000, () -> app.getString(R.string.widget_query_03).equals(tile(id)));

        assertEquals("400", bean(id).useStat);
        assertEquals("vip", bean(id).right);
        assertEquals(app.getString(R.string.widget_query_03), tile(id));
        assertEquals(app.getString(R.string.widget_query_04), text(launcher.getViewFor(id), R.id.widget_button_tile));
    }

    // J5: isDefault with a widgetMessage code turns the widget into the prompt card for that code;
    // without the theme app the card asks for it (1001).
    @Test
    public void j5PromptCardForAMissingDependency() throws Exception {
        int id = place("time");
        assertEquals(app.getString(R.string.widget_query_07), tile(id));
        assertEquals(app.getString(R.string.widget_query_06), text(launcher.getViewFor(id), R.id.widget_button_tile));
        assertEquals("1001", bean(id).dependAppNotSupportCode);

        installPackage(THEME_APP, "theme_support_widget", 1);
        deliver(1, update(1).putExtra("isDefault", true)
                .putExtra("widgetMessage", "{\"widgetId\":" + id + ",\"dependAppNotSupportCode\":\"1006\"}"));
        run(10000, () -> app.getString(R.string.widget_query_11).equals(tile(id)) && "1006".equals(bean(id).dependAppNotSupportCode));
        View card = launcher.getViewFor(id);
        assertEquals(app.getString(R.string.widget_query_11), tile(id));
        assertEquals(app.getString(R.string.widget_query_06), text(card, R.id.widget_button_tile));
        assertEquals(View.VISIBLE, card.findViewById(R.id.widget_button_tile).getVisibility());
        assertEquals("1006", bean(id).dependAppNotSupportCode);
    }

    // J6: the self-update action re-renders every stored widget of the provider's size, and no other.
    @Test
    public void j6SelfUpdateRerendersEveryWidgetOfTheSize() throws Exception {
        int a = place("time");
        int b = place("time");
        int c = place(2, "time", "", null);
        installPackage(THEME_APP, "theme_support_widget", 1);
        deliver(1, new Intent(SELF_UPDATE).setComponent(new ComponentName(app, Widget2x2Provider.class)));
        run(20000, () -> engineView(a) && engineView(b));
        idle();

        assertTrue(engineView(a) && engineView(b));
        assertEquals(app.getString(R.string.widget_query_07), tile(c));
    }

    // J7: a drag to the other host moves the stored widget to the new id with the other source and saves the mapping.
    @Test
    public void j7DragMovesTheWidgetToTheOtherHost() throws Exception {
        installPackage(THEME_APP, "theme_support_widget", 1);
        int from = place("time");
        int to = launcher.createWidget(Widget2x2Provider.class, R.layout.widget_2x2);
        drag(from, to);

        WidgetMessageBean moved = bean(to);
        assertEquals("hiboard", moved.source);
        assertEquals(String.valueOf(to), new JSONObject(moved.uuid).getString("containerWidgetId"));
        assertEquals("[" + from + "]", secure("widget_delete_info"));
        assertEquals(to, new JSONObject(secure("widget_drag_mapping")).getJSONObject(String.valueOf(from)).getInt("widgetId"));
        assertTrue(new File(EngineUtils.mapFilePath).exists());
        assertTrue(engineView(to));
    }

    // J8: the system's APPWIDGET_DELETED drops the stored widget and its file, tells the host view to clean up,
    // records the removal and, with no widget left, ends the process.
    @Test
    public void j8DeleteRemovesTheWidget() throws Exception {
        installPackage(THEME_APP, "theme_support_widget", 1);
        int id = place("time");
        BaseRelativeLayout view = (BaseRelativeLayout) launcher.getViewFor(id);
        File file = new File(storedFile(theme.getAbsolutePath(), id));
        run(10000, file::exists);
        assertTrue(file.exists());
        delete(id);
        run(10000, () -> ShadowProcess.wasKilled(Process.myPid()));

        assertNull(bean(id));
        assertFalse(file.exists());
        assertEquals(id, sent("com.vivo.effectengine.widget.action.delete").get(0).getIntArrayExtra("widgetIds")[0]);
        assertEquals(0, view.getMEngineWrapper().getWidgetWidthCellNum());
        JSONObject removed = new JSONArray(secure("widget_delete_collection")).getJSONObject(0);
        assertEquals(id, removed.getInt("contextwidgetid"));
        assertEquals("launcher", removed.getString("removeSource"));
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    /** A new process has seen no jump (the guard's time is static), and the clock is past the guard's window. */
    private static void newJumpGuard() {
        ReflectionHelpers.setStaticField(BaseProvider.class, "mClickTime", 0L);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
    }

    // J9: a theme's jump to a pay app's scanner reaches the providers, which start the pay service with
    // that function once; a second jump within the guard's window is ignored.
    @Test
    public void j9QuickPayJumpStartsThePayFunction() throws Exception {
        newJumpGuard();
        Intent jump = new Intent("com.vivo.effectEngine.jump").setPackage(app.getPackageName())
                .putExtra("JumpPackageName", IntentTask.wechatPackage).putExtra("JumpClassName", IntentTask.scanActivity);
        app.sendBroadcast(jump);
        app.sendBroadcast(jump);
        run(10000, () -> !shadowOf(app).getAllStartedServices().isEmpty());
        idle();

        List<Intent> started = shadowOf(app).getAllStartedServices();
        assertEquals(1, started.size());
        assertEquals(new ComponentName("com.vivo.quickpay", "com.vivo.quickpay.fingerkey.QuickPayService"), started.get(0).getComponent());
        assertEquals("5", started.get(0).getStringExtra("functionId"));
        assertEquals("startServiceWithFunctionId", started.get(0).getStringExtra("actionName"));
    }

    /** The vendor launcher's host view, which takes the widget's title as command 30. */
    public static class VendorHostView extends AppWidgetHostView {
        final List<Bundle> commands = new ArrayList<>();

        public VendorHostView(Context context) {
            super(context);
        }

        public void onCommandToLauncherExtra(int command, Bundle bundle) {
            if (command == 30) {
                commands.add(bundle);
            }
        }
    }

    /** The widget view as a host builds it: addWidgetView with the bundle the provider puts in RemoteViews. */
    private Widget2x2View widgetView(String source, int id) throws Exception {
        Widget2x2View view = new Widget2x2View(app, null);
        Bundle bundle = new Bundle();
        bundle.putString("path", theme.getAbsolutePath());
        bundle.putString("widgetId", String.valueOf(id));
        bundle.putString("source", source);
        bundle.putInt("themType", 1);
        bundle.putString("uuid", uuid(id, "time").toString());
        bundle.putString("widgetExtra", "{\"id\":\"5\",\"type\":\"time\"}");
        view.addWidgetView(bundle);
        return view;
    }

    // J10: the launcher adds the widget view, gives it its id (the title goes back to the host view), passes
    // host states on to the engine and asks for the deep shortcuts; the minus-one screen sleeps, wakes and cleans up.
    @Test
    public void j10WidgetViewInTheLauncher() throws Exception {
        installPackage(THEME_APP, "theme_support_widget", 1);
        Widget2x2View view = widgetView("launcher", 7);
        assertTrue(view.getChildAt(0) instanceof EngineViewContainer);
        VendorHostView host = new VendorHostView(app);
        host.addView(view);
        app.getSystemService(WindowManager.class).addView(host, new WindowManager.LayoutParams(300, 300));
        run(100, () -> view.isAttachedToWindow());
        view.updateWidgetId(7);
        Bundle title = host.commands.get(host.commands.size() - 1);
        assertEquals(app.getString(R.string.times), title.getString("title"));
        assertEquals("com.vivo.effectengine/providertypeis1/5", title.getString("provider"));
        assertEquals(7, title.getInt("widgetId"));

        EngineWidgetRoot root = ReflectionHelpers.getField(view.getMEngineWrapper(), "mEngineWidgetRoot");
        double resumes = root.getVariableNumber("r");
        double pauses = root.getVariableNumber("p");
        view.onWidgetStateChange(11, null); // paused first, whatever state attaching left
        view.onWidgetStateChange(10, null);
        run(10000, () -> root.getVariableNumber("r") > resumes);
        assertEquals(resumes + 1, root.getVariableNumber("r"), 0);
        view.onWidgetStateChange(11, null);
        run(10000, () -> root.getVariableNumber("p") > pauses);
        assertTrue(root.getVariableNumber("p") > pauses);
        view.onWidgetStateChange(110, null);
        run(10000, () -> root.getVariableNumber("r") > resumes + 1);
        assertEquals(resumes + 2, root.getVariableNumber("r"), 0);

        JSONObject shortcut = new JSONArray(new JSONObject(view.getWidgetDeepShortcutsData()).getString("shortcut")).getJSONObject(0);
        assertEquals(THEME_APP + "/" + THEME_APP + ".ResListActivity", shortcut.getString("component"));
        assertEquals(14, new JSONObject(shortcut.getString("value")).getInt("startPath"));

        Widget2x2View minusOne = widgetView("hiboard", 8);
        EngineWidgetRoot busy = ReflectionHelpers.getField(minusOne.getMEngineWrapper(), "mEngineWidgetRoot");
        busy.acquireRunState("animation"); // an effect is running, so sleep is not skipped as idle
        minusOne.onWidgetStateChange(40, null);
        assertTrue(busy.isOnSleep());
        minusOne.onWidgetStateChange(41, null);
        assertFalse(busy.isOnSleep());
        minusOne.onWidgetStateChange(92, null);
        assertEquals(0, minusOne.getMEngineWrapper().getWidgetWidthCellNum());
        assertEquals(2, view.getMEngineWrapper().getWidgetWidthCellNum());
    }

    // J11: the prompt card of a steps widget without the health app opens the store's page for it; once the
    // health app is there, the launcher's resume makes the card recheck and send the new code, and the widget comes alive.
    @Test
    public void j11PromptCardViewInstallsAndRechecks() throws Exception {
        installPackage(THEME_APP, "theme_support_widget", 1);
        int id = place("steps");
        View card = launcher.getViewFor(id);
        assertTrue(card instanceof CustomeThemeRelativeLayout);
        assertEquals(app.getString(R.string.widget_query_05), tile(id));
        card.performClick();
        Intent store = shadowOf(app).getNextStartedActivity();
        assertEquals("com.evmerel.appstore", store.getPackage());
        assertEquals("market://details?id=" + IntentTask.healthPackage, store.getDataString());

        installPackage(IntentTask.healthPackage, "support_daily_activity", 2);
        ((CustomeThemeRelativeLayout) card).onWidgetStateChange(10, null);
        run(10000, () -> engineView(id));
        Intent message = sent(update(1).getAction()).stream().filter(i -> i.getBooleanExtra("isDefault", false)).findFirst().get();
        assertEquals("", new JSONObject(message.getStringExtra("widgetMessage")).getString("dependAppNotSupportCode"));
        assertTrue(engineView(id));
    }

    // Rules of J3-J6: the code a widget is shown with, from its type and the apps installed.
    @Test
    public void widgetCodeFollowsTheDependencyApps() throws Exception {
        WidgetManager manager = WidgetManager.getInstance();
        WidgetMessageBean time = new WidgetMessageBean();
        time.widgetId = 3;
        time.widgetExtra = "{\"type\":\"time\"}";
        WidgetMessageBean weather = new WidgetMessageBean();
        weather.widgetExtra = "{\"type\":\"weather\"}";
        WidgetMessageBean steps = new WidgetMessageBean();
        steps.widgetExtra = "{\"type\":\"health\",\"subtype\":\"steps\"}";
        assertEquals(1001, manager.resolveWidgetCode(app, 200, "free", time));
        installPackage("com.evmerel.lite.theme");
        assertEquals(200, manager.resolveWidgetCode(app, 200, "free", time));
        assertEquals(200, manager.resolveWidgetCode(app, 200, "own", time));
        assertEquals(1001, manager.resolveWidgetCode(app, 200, "vip", time));
        installPackage(THEME_APP, "theme_support_widget", 0);
        assertEquals(1002, manager.resolveWidgetCode(app, 200, "vip", time));
        installPackage(THEME_APP, "theme_support_widget", 1);
        assertEquals(200, manager.resolveWidgetCode(app, 200, "vip", time));
        assertEquals(400, manager.resolveWidgetCode(app, 400, "vip", time));

        assertEquals(1006, manager.resolveWidgetCode(app, 200, "free", weather));
        installPackage("com.vivo.weather");
        assertEquals(1005, manager.resolveWidgetCode(app, 200, "free", weather));
        installPackage("com.vivo.weather.provider", "vivo.weather.data.support.effectengine", 1);
        assertEquals(200, manager.resolveWidgetCode(app, 200, "free", weather));

        assertEquals(1007, manager.resolveWidgetCode(app, 200, "free", steps));
        installPackage(IntentTask.healthPackage, "support_daily_activity", 1);
        assertEquals(1004, manager.resolveWidgetCode(app, 200, "free", steps));
        installPackage(IntentTask.healthPackage, "support_daily_activity", 2);
        assertEquals(200, manager.resolveWidgetCode(app, 200, "free", steps));
    }

    // Rules of J5: each code's card texts, and what a click on the card's button opens.
    @Test
    public void promptCardTextsAndClicksPerCode() throws Exception {
        EngineWrapper wrapper = new EngineWrapper(app);
        WidgetMessageBean bean = new WidgetMessageBean();
        bean.widgetId = 4;
        int[][] cards = {{401, R.string.widget_query_01, R.string.widget_query_02}, {400, R.string.widget_query_03, R.string.widget_query_04},
                {403, R.string.widget_query_09, R.string.widget_query_10}, {1002, R.string.widget_query_09, R.string.widget_query_10},
                {1004, R.string.widget_query_05, R.string.widget_query_06}, {1007, R.string.widget_query_05, R.string.widget_query_06},
                {1001, R.string.widget_query_07, R.string.widget_query_06}, {1005, R.string.widget_query_11, R.string.widget_query_06},
                {1006, R.string.widget_query_11, R.string.widget_query_06}, {1003, R.string.widget_query_13, R.string.widget_query_14}};
        List<Intent> opened = new ArrayList<>();
        for (int[] card : cards) {
            View view = wrapper.getThemeWidgetView(card[0], 1, "5", "p", null, bean).apply(app, null);
            assertEquals(app.getString(card[1]), text(view, R.id.widget_tile));
            assertEquals(app.getString(card[2]), text(view, R.id.widget_button_tile));
            view.findViewById(R.id.widget_button_tile).performClick();
            Intent started = shadowOf(app).getNextStartedActivity();
            opened.add(started);
        }
        assertEquals(400, opened.get(1).getIntExtra("useStat", 0));
        assertEquals(new ComponentName(THEME_APP, THEME_APP + ".widgets.WidgetJumpWorkActivity"), opened.get(1).getComponent());
        assertEquals("com.vivo.action.theme.themesettings", opened.get(3).getAction());
        assertEquals("sporthealth", opened.get(4).getData().getScheme());
        assertNull(opened.get(5));
        assertNull(opened.get(6));
        assertEquals(new ComponentName("com.vivo.weather", "com.vivo.weather.WeatherSettings"), opened.get(7).getComponent());
        assertNull(opened.get(8));
        assertEquals(1003, opened.get(9).getIntExtra("useStat", 0));
    }

    // Rules of J7: after a drag, the theme app's refresh and uuid for the first id reach the moved widget; a drag
    // back keeps the first id as the mapping's key; deleting the widget left behind is no removal, deleting the
    // moved one is, and clears the mapping.
    @Test
    public void dragMappingFollowsLaterMessagesAndDeletes() throws Exception {
        int a = place("time");
        int b = launcher.createWidget(Widget2x2Provider.class, R.layout.widget_2x2);
        drag(a, b);
        deliver(1, update(1).putExtra("refresh", "[{\"containerWidgetId\":\"" + a + "\",\"useStat\":\"401\",\"right\":\"vip\"}]"));
        run(10000, () -> "401".equals(bean(b).useStat));
        idle();
        assertEquals("401", bean(b).useStat);
        assertEquals("200", bean(a).useStat);

        int c = launcher.createWidget(Widget2x2Provider.class, R.layout.widget_2x2);
        drag(b, c);
        JSONObject mapping = new JSONObject(secure("widget_drag_mapping"));
        assertEquals(1, mapping.length());
        assertEquals(c, mapping.getJSONObject(String.valueOf(a)).getInt("widgetId"));
        assertEquals("launcher", mapping.getJSONObject(String.valueOf(a)).getString("source"));
        deliver(1, update(1).putExtra("uuid", uuid(a, "time").put("resId", "6").toString()));
        run(10000, () -> "6".equals(bean(c).resid));
        idle();
        assertEquals("6", bean(c).resid);
        assertEquals("5", bean(a).resid);

        delete(a);
        assertEquals("[" + b + "]", secure("widget_delete_info"));
        assertEquals("[]", secure("widget_delete_collection"));
        delete(c);
        assertEquals("{}", secure("widget_drag_mapping"));
        assertEquals(c, new JSONArray(secure("widget_delete_collection")).getJSONObject(0).getInt("contextwidgetid"));
    }

    // Rule of J3: a uuid without a field the widget needs (here packageId) gives the "unavailable" card, and
    // the load report says the state is not normal.
    @Test
    public void incompleteUuidShowsTheUnavailableCard() throws Exception {
        installPackage(THEME_APP, "theme_support_widget", 1);
        int id = place(1, "time", "packageId", null);
        assertEquals(app.getString(R.string.widget_query_13), tile(id));
        assertFalse(sent("com.vivo.effectengine.widget.action.loadsuccess").get(0).getBooleanExtra("stateIsNormal", true));
    }

    // Rules of J1: the theme app replaced sends nothing; removed, it sends isAdded false and the widget asks for
    // it again; added back, a vip widget's rights are shown as expired (400).
    @Test
    public void themeAppReplacedRemovedAndAddedBack() throws Exception {
        installPackage(THEME_APP, "theme_support_widget", 1);
        int id = place(1, "time", "right", "vip");
        shadowOf(app).clearBroadcastIntents();
        packageBroadcast(Intent.ACTION_PACKAGE_REPLACED, THEME_APP);
        run(100, () -> false);
        assertEquals(0, sent(SELF_UPDATE).size());

        shadowOf(app.getPackageManager()).removePackage(THEME_APP);
        packageBroadcast(Intent.ACTION_PACKAGE_REMOVED, THEME_APP);
        run(10000, () -> app.getString(R.string.widget_query_07).equals(tile(id)));
        idle();
        assertEquals(app.getString(R.string.widget_query_07), tile(id));
        assertFalse(sent(SELF_UPDATE).get(0).getBooleanExtra("isAdded", true));

        installPackage(THEME_APP, "theme_support_widget", 1);
        packageBroadcast(Intent.ACTION_PACKAGE_ADDED, THEME_APP);
        run(10000, () -> app.getString(R.string.widget_query_03).equals(tile(id)));
        assertEquals(app.getString(R.string.widget_query_03), tile(id));
        assertEquals("400", bean(id).useStat);
    }

    // Rule of J9: a pay app from version 2000 on is bound and given the function as a message; its reply 2000
    // ends the session.
    @Test
    public void payAppFromVersion2000IsBoundAndMessaged() throws Exception {
        PackageInfo pay = new PackageInfo();
        pay.packageName = "com.vivo.quickpay";
        pay.versionCode = 2000;
        shadowOf(app.getPackageManager()).installPackage(pay);
        List<Bundle> functions = new CopyOnWriteArrayList<>();
        Messenger service = new Messenger(new Handler(Looper.getMainLooper(), message -> {
            if (message.what == 2000) {
                replyTo = message.replyTo;
            } else {
                functions.add(message.getData());
                try {
                    replyTo.send(Message.obtain(null, 2000));
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
            }
            return true;
        }));
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(pay.packageName, "com.vivo.quickpay.fingerkey.QuickPayService"), service.getBinder());
        newJumpGuard();
        app.sendBroadcast(new Intent("com.vivo.effectEngine.jump").setPackage(app.getPackageName())
                .putExtra("JumpPackageName", IntentTask.alipayPackage).putExtra("JumpClassName", IntentTask.alipayScanActivity));
        run(10000, () -> !shadowOf(app).getUnboundServiceConnections().isEmpty());

        assertEquals(1, functions.size());
        assertEquals(10, functions.get(0).getInt("functionId"));
        assertEquals("startServiceWithFunctionId", functions.get(0).getString("actionName"));
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
    }

    private Messenger replyTo;
}
