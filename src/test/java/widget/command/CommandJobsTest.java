package widget.command;

import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Looper;
import android.os.Vibrator;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.vivo.effectengine.BaseRendererController;
import com.vivo.effectengine.EngineTest;
import com.vivo.effectengine.EngineWidgetRoot;
import com.vivo.effectengine.SoundManager;
import com.vivo.effectengine.facade.BaseKeyguardFacade;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowVibrator;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.List;
import java.util.stream.Collectors;

import util.EngineUtils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Commands fired by triggers (J24), from the lock-screen start. */
public class CommandJobsTest extends EngineTest {
    private BaseKeyguardFacade facade;
    private EngineWidgetRoot root;
    private View view;

    /** A trigger that fires the commands when the button is let go. */
    private static String up(String commands) {
        return "<Trigger action=\"up\">" + commands + "</Trigger>";
    }

    /**
     * Loads a lock screen with a 200 x 200 button at the top left holding the triggers, the other
     * elements beside it, and resumes it as the lock screen does when shown.
     */
    private void load(String triggers, String others, Object... files) throws Exception {
        Object[] entries = new Object[files.length + 2];
        entries[0] = "manifest.xml";
        entries[1] = "<Lockscreen screenWidth=\"1080\"><Button name=\"b\" x=\"0\" y=\"0\" w=\"200\" h=\"200\">"
                + triggers + "</Button>" + others + "</Lockscreen>";
        System.arraycopy(files, 0, entries, 2, files.length);
        facade = facade();
        view = facade.getKeyguardView(themeZip(entries).getAbsolutePath());
        root = root(facade);
        facade.onResume();
        draw(view, 1080, 2340);
    }

    /** Taps the button a second after the last tap (no double tap) and waits until the engine took it. */
    private void tap() throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 100, 100, 0));
        BaseRendererController controller = ReflectionHelpers.getField(root, "mController");
        run(10000, () -> !controller.hasPendingTouch());
        synchronized (root) {
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private double number(String name) {
        return root.getVariableNumber(name);
    }

    // J24: ExternalCommands triggers follow the host: "pause" when the view pauses (and once at load),
    // "resume" when it resumes.
    @Test
    public void externalCommandsFollowHostPauseAndResume() throws Exception {
        facade = facade();
        facade.getKeyguardView(themeZip("manifest.xml", "<Lockscreen screenWidth=\"1080\"><ExternalCommands>"
                + "<Trigger action=\"resume\"><VariableCommand name=\"resumed\" expression=\"#resumed+1\"/></Trigger>"
                + "<Trigger action=\"pause\"><VariableCommand name=\"paused\" expression=\"#paused+1\"/></Trigger>"
                + "</ExternalCommands></Lockscreen>").getAbsolutePath());
        root = root(facade);
        assertEquals(1, number("paused"), 0);
        assertEquals(0, number("resumed"), 0);
        facade.onResume();
        facade.onPause();
        facade.onResume();
        assertEquals(2, number("resumed"), 0);
        assertEquals(2, number("paused"), 0);
    }

    // J24: a tap toggles a widget's visibility (the trigger's own target/property form), plays one
    // animation again and resets another (Command target="w.animation|w.reset"); value="false" resets nothing.
    // The fades hold at 255 from 1 s on, so only a restarted one is low.
    @Test
    public void tapTogglesVisibilityPlaysAndResets() throws Exception {
        String fade = "><AlphaAnimation><Alpha time=\"0\" a=\"0\"/><Alpha time=\"1000\" a=\"255\"/>"
                + "<Alpha time=\"10000000000\" a=\"255\"/></AlphaAnimation></Image>";
        load("<Trigger action=\"up\" target=\"dot\" property=\"visibility\" value=\"toggle\">"
                        + "<Command target=\"played.animation\" value=\"play\"/><Command target=\"reset.reset\" value=\"true\"/>"
                        + "<Command target=\"still.reset\" value=\"false\"/></Trigger>",
                "<Rectangle name=\"dot\" x=\"300\" y=\"0\" w=\"10\" h=\"10\" cornerRadius=\"0,0\" fillColor=\"#FFFF0000\"/>"
                        + "<Image name=\"played\" src=\"a.png\" x=\"0\" y=\"300\"" + fade
                        + "<Image name=\"reset\" src=\"a.png\" x=\"0\" y=\"400\"" + fade
                        + "<Image name=\"still\" src=\"a.png\" x=\"0\" y=\"500\"" + fade,
                "a.png", png(4, 4, 0xFF00FF00));
        tap();
        assertFalse(root.findWidget("dot").isVisible());
        assertTrue(root.findWidget("played").getAlpha() < 64);
        assertTrue(root.findWidget("reset").getAlpha() < 64);
        assertEquals(255, root.findWidget("still").getAlpha());
        tap();
        assertTrue(root.findWidget("dot").isVisible());
    }

    // J24: VariableCommand counts taps (#count+1); GroupCommands fires the root's triggers of its action;
    // CycleCommand runs its child three times with the index 0, 1, 2 in its indexFlag variable; a
    // command with a delay runs that much later.
    @Test
    public void variableGroupAndCycleCommands() throws Exception {
        load(up("<VariableCommand name=\"count\" expression=\"#count+1\"/><GroupCommands params=\"bump\"/>"
                        + "<CycleCommand frequency=\"3\" indexFlag=\"i\"><VariableCommand name=\"sum\" expression=\"#sum+#i\"/></CycleCommand>"
                        + "<VariableCommand name=\"late\" expression=\"#late+1\" delay=\"2000\"/>"),
                "<ExternalCommands><Trigger action=\"bump\"><VariableCommand name=\"bumped\" expression=\"#bumped+10\"/></Trigger>"
                        + "</ExternalCommands>");
        tap();
        tap();
        assertEquals(2, number("count"), 0);
        assertEquals(20, number("bumped"), 0);
        assertEquals(6, number("sum"), 0);
        assertEquals(2, number("i"), 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertEquals(2, number("late"), 0);
    }

    /** Adds an activity taking ACTION_MAIN to an installed package. */
    private void addActivity(String packageName, String className, boolean exported) throws Exception {
        ActivityInfo activity = new ActivityInfo();
        activity.packageName = packageName;
        activity.name = className;
        activity.exported = exported;
        shadowOf(app.getPackageManager()).addOrUpdateActivity(activity);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(new ComponentName(packageName, className), filter);
    }

    // J24: IntentCommand through the intent rules: with the dialer combined into contacts, a dialer
    // activity is started from the contacts package; an activity that isn't exported is refused.
    @Test
    public void intentCommandGoesThroughTheIntentRules() throws Exception {
        installPackage("com.android.contacts", "vivo.contacts.combine_contacts_dialer", 1);
        addActivity("com.android.contacts", "com.android.dialer.DialtactsActivity", true);
        installPackage("com.example.app");
        addActivity("com.example.app", "com.example.app.Hidden", false);
        load(up("<IntentCommand action=\"android.intent.action.MAIN\" package=\"com.android.dialer\" class=\"com.android.dialer.DialtactsActivity\"/>"
                + "<IntentCommand action=\"android.intent.action.MAIN\" package=\"com.example.app\" class=\"com.example.app.Hidden\"/>"), "");
        tap();
        List<Object[]> started = signals.stream().filter(args -> Integer.valueOf(1).equals(args[0])).collect(Collectors.toList());
        assertEquals(1, started.size());
        Intent intent = (Intent) started.get(0)[1];
        assertEquals(new ComponentName("com.android.contacts", "com.android.dialer.DialtactsActivity"), intent.getComponent());
        assertEquals(Intent.ACTION_MAIN, intent.getAction());
    }

    // J24: SoundCommand: SoundManager loads the theme's sound into its SoundPool and plays it once
    // loaded, at the command's volume, looping; nothing plays while the ringer is silent.
    @Test
    public void soundCommandPlaysTheThemeSound() throws Exception {
        load(up("<SoundCommand sound=\"s.ogg\" volume=\"0.5\" loop=\"true\"/>"), "", "s.ogg", new byte[] {1, 2, 3});
        tap();
        SoundPool pool = ReflectionHelpers.getField(ReflectionHelpers.getStaticField(SoundManager.class, "instance"), "soundPool");
        String path = ReflectionHelpers.getStaticField(SoundManager.class, "soundDir") + "/s.ogg";
        shadowOf(pool).notifyPathLoaded(path, true);
        List<ShadowSoundPool.Playback> played = shadowOf(pool).getPathPlaybacks(path);
        assertEquals(1, played.size());
        assertEquals(0.5f, played.get(0).leftVolume, 0);
        assertEquals(-1, played.get(0).loop);

        app.getSystemService(AudioManager.class).setRingerMode(AudioManager.RINGER_MODE_SILENT);
        tap();
        assertEquals(1, shadowOf(pool).getPathPlaybacks(path).size());
    }

    // J24: VibratorCommand vibrates its {spacetime, duration} pattern; VibrateCommand plays the haptic
    // effect of its level through the haptic player; each runs on its own tap through its condition.
    @Test
    public void vibratorAndVibrateCommands() throws Exception {
        load(up("<VibratorCommand condition=\"#n==0\" spacetime=\"100\" duration=\"50\"/>"
                + "<VibrateCommand condition=\"#n==1\" level=\"2\"/><VariableCommand name=\"n\" expression=\"#n+1\"/>"), "");
        ShadowVibrator vibrator = shadowOf(app.getSystemService(Vibrator.class));
        tap();
        assertArrayEquals(new long[] {100, 50}, vibrator.getPattern());
        assertEquals(-1, vibrator.getRepeat());
        tap();
        // vib_data_common.xml: 30 ms on, 30 off, 30 on.
        assertArrayEquals(new long[] {30, 30, 30}, vibrator.getPattern());
    }

    // J24: VideoCommand: the background Video plays the command's video, copied out of the theme.
    @Test
    public void videoCommandPlaysItsVideo() throws Exception {
        load(up("<VideoCommand src=\"b.mp4\"/>"), "<Video src=\"a.mp4\" w=\"1080\" h=\"2340\"/>",
                "a.mp4", new byte[] {1}, "b.mp4", new byte[] {2, 2});
        ShadowVideoView video = shadowOf(root.getVideoWidget().getVideoView());
        run(10000, () -> String.valueOf(video.getVideoURIString()).endsWith("/a.mp4"));
        tap();
        run(10000, () -> String.valueOf(video.getVideoURIString()).endsWith("/b.mp4"));
        assertEquals(2, new File(Uri.parse(video.getVideoURIString()).getPath()).length());
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
    }

    /** Another app's provider: one row whose column n counts the queries. */
    public static class CountingProvider extends ContentProvider {
        private int queries;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[] {"n"});
            cursor.addRow(new Object[] {++queries});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    // J24: BinderCommand refresh makes its VariableBinder query the provider again.
    @Test
    public void binderCommandRefreshesItsBinder() throws Exception {
        Robolectric.setupContentProvider(CountingProvider.class, "test.binder");
        load(up("<BinderCommand name=\"counter\" command=\"refresh\"/>"), "<VariableBinder name=\"counter\" uri=\"content://test.binder/n\"/>");
        run(10000, () -> EngineUtils.getNumberValue("counter", "n", root.getVariables()) > 0);
        double before = EngineUtils.getNumberValue("counter", "n", root.getVariables());
        assertTrue(before > 0);
        tap();
        run(10000, () -> EngineUtils.getNumberValue("counter", "n", root.getVariables()) > before);
        assertEquals(before + 1, EngineUtils.getNumberValue("counter", "n", root.getVariables()), 0);
    }

    /** The system announces a change, as Android does. */
    private void broadcast(Intent intent) {
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    // J24: RingMode, Wifi and Data commands: a tap toggles the ringer and wifi in the system and
    // publishes ring_mode / wifi_state; changes the system announces while the lock screen is shown
    // are published too (the ringer, wifi off so that a second toggle turns it on, turning on (3),
    // on (2), connected (1), and data_state); while it is paused they are not.
    @Test
    public void switchCommandsChangeAndPublishSystemState() throws Exception {
        // Android 15 has no ConnectivityManager.setMobileDataEnabled, so the Data command only publishes.
        load(up("<Command target=\"RingMode\" value=\"toggle\"/><Command target=\"Wifi\" value=\"toggle\"/>"
                + "<Command target=\"Data\" value=\"toggle\"/>"), "");
        AudioManager audio = root.getContext().getSystemService(AudioManager.class);
        WifiManager wifi = root.getContext().getSystemService(WifiManager.class);
        assertEquals(AudioManager.RINGER_MODE_NORMAL, number("ring_mode"), 0);
        assertEquals(2, number("wifi_state"), 0);
        assertEquals(0, number("data_state"), 0);

        tap();
        assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio.getRingerMode());
        assertEquals(AudioManager.RINGER_MODE_VIBRATE, number("ring_mode"), 0);
        run(10000, () -> !wifi.isWifiEnabled());
        assertFalse(wifi.isWifiEnabled());

        audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        broadcast(new Intent(AudioManager.RINGER_MODE_CHANGED_ACTION));
        assertEquals(AudioManager.RINGER_MODE_SILENT, number("ring_mode"), 0);
        broadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_DISABLED));
        tap();
        run(10000, wifi::isWifiEnabled);
        assertTrue(wifi.isWifiEnabled());
        broadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_ENABLING));
        assertEquals(3, number("wifi_state"), 0);
        broadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_ENABLED));
        assertEquals(2, number("wifi_state"), 0);
        broadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO,
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED)));
        assertEquals(1, number("wifi_state"), 0);
        TelephonyManager phone = root.getContext().getSystemService(TelephonyManager.class);
        shadowOf(phone).setTelephonyManagerForSubscriptionId(SubscriptionManager.getDefaultDataSubscriptionId(), phone);
        shadowOf(phone).setDataEnabled(true);
        broadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertEquals(1, number("data_state"), 0);

        facade.onPause();
        int shown = audio.getRingerMode();
        audio.setRingerMode(shown == AudioManager.RINGER_MODE_NORMAL ? AudioManager.RINGER_MODE_SILENT : AudioManager.RINGER_MODE_NORMAL);
        broadcast(new Intent(AudioManager.RINGER_MODE_CHANGED_ACTION));
        assertEquals(shown, number("ring_mode"), 0);
        facade.onResume();
        broadcast(new Intent(AudioManager.RINGER_MODE_CHANGED_ACTION));
        assertEquals(audio.getRingerMode(), number("ring_mode"), 0);
    }
}
