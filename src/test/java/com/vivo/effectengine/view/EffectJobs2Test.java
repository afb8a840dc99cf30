/*
 * Robolectric tests for the lock screen. Each builds a theme from XML with the LockScreenTest
 * helpers, shows it, and drives taps, sensor events, broadcasts or facade lifecycle calls. It then
 * checks what reached the fluids engine's parameters, the video view's shadow, the first widget
 * and the drawn pixels, or the log lines of the fault recorder and analytics. Before asserting on
 * state that is set later, each test calls run(10000, condition). The album test changes static
 * state and restores it in finally, so later tests start from the old values.
 */
package com.vivo.effectengine.view;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.View;

import com.vivo.effectengine.AlbumLockWallpaperManager;
import com.vivo.effectengine.R;
import com.vivo.effectengine.widget.Widget2x2Provider;
import com.vivo.effectengine.widgets.FullSizeVideoView;
import com.vivo.effectengine.widgets.WallpaperWidget;
import com.vivo.videoshortprocess.ImageProcessRenderEngine;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.util.ReflectionHelpers;

import fluids.FluidsEffectSupport;
import fluids.FluidsGLView;
import util.OsVersionUtils;
import util.ReflectionUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The effect jobs J33–J36: fluids, video and album backgrounds of the lock screen, and the reports. */
public class EffectJobs2Test extends LockScreenTest {
    /**
     * One FluidsView with a seed circle, a container quad and a triangular wall, plus a 300 by 300
     * button at the top left whose up trigger runs three FluidsParticleCommand elements in order:
     * type 0, type 1 with its own circle, and type 2 with red.
     */
    private static final String FLUIDS = "<Lockscreen screenWidth=\"1080\" frameRate=\"30\">"
            + "<FluidsView bgSrc=\"bg.png\" gravityRatio=\"2\" viscosity=\"0.3\" waterAlpha=\"0.8\" waterAlphaThreshold=\"0.5\" color=\"#FF2080FF\">"
            + "<CircleShape xPosition=\"0.5\" yPosition=\"1.2\" radius=\"0.2\"/><FluidsZone vertexCoordinates=\"{0,0,1,0,1,2,0,2}\"/>"
            + "<StationaryObject vertexCoordinates=\"{0.2,0.5,0.4,0.5,0.3,0.7}\"/></FluidsView>"
            + "<Button x=\"0\" y=\"0\" w=\"300\" h=\"300\"><Triggers><Trigger action=\"up\"><FluidsParticleCommand type=\"0\" radius=\"0.15\"/>"
            + "<FluidsParticleCommand type=\"1\"><CircleShape xPosition=\"0.3\" yPosition=\"0.4\" radius=\"0.05\"/></FluidsParticleCommand>"
            + "<FluidsParticleCommand type=\"2\" color=\"#FFFF0000\"/></Trigger></Triggers></Button></Lockscreen>";

    /** The liquid engine's stand-in, once the fluids view's surface has come and rendering started. */
    private Object liquidEngine() throws Exception {
        // Must be called after show. The surface callback is fired by hand at 1080 by 2340, which
        // is the height asserted later. The method then waits until both the offscreen object and
        // its mParam exist.
        FluidsEffectSupport fluids = root.getFluidsEffectSupport();
        child(FluidsGLView.class).getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 1080, 2340);
        run(10000, () -> get(fluids, "offscreen") != null && get(get(fluids, "offscreen"), "mParam") != null);
        return get(fluids, "offscreen");
    }

    // J33: FluidsView hands its parameters to the liquid engine, gravity follows the accelerometer,
    // FluidsParticleCommand removes, adds and recolours water, and the theme keeps its ratio and colour
    @Test
    public void fluidsParametersReachTheLiquidEngine() throws Exception {
        // The accelerometer is added before show, so a listener is in place when events are sent
        // to listeners later.
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        File zip = themeZip("manifest.xml", FLUIDS, "images/bg.png", png(8, 8, Color.BLUE));
        show(zip, new Bundle());
        Object engine = liquidEngine();
        ImageProcessRenderEngine.LiquidParam param = get(engine, "mParam");
        assertEquals(40960, (int) get(engine, "mEffectType"));
        assertEquals(2340, (int) get(engine, "mHeight"));
        // Before any sensor event gravityY is -200, and currentWaterRatio is -1 on a first show.
        assertEquals(-200f, param.gravityY, 0f);
        assertEquals(0.3f, param.viscosity, 1e-6f);
        assertEquals(0.8f, param.waterAlpha, 1e-6f);
        assertEquals(0.5f, param.waterAlphaThreshold, 1e-6f);
        // The seed radius 0.2 comes from the FluidsView's CircleShape. The tap later replaces it
        // with 0.05.
        assertEquals(0.2f, param.addWaterRadius, 1e-6f);
        assertEquals(0xFF2080FF, param.LiquidColor);
        assertArrayEquals(new float[] {0, 0, 1, 0, 1, 2, 0, 2}, param.waterContainer.shapeArray, 0f);
        assertArrayEquals(new float[] {0.2f, 0.5f, 0.4f, 0.5f, 0.3f, 0.7f}, param.walls[0].shapeArray, 0f);
        assertEquals(-1f, param.currentWaterRatio, 0f);

        // the phone upright: (0.67, 9.31) reads as 9.81 down, times gravityRatio 2
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
                .setValues(new float[] {0.67f, 9.31f, 0}).setTimestamp(1).build(), accelerometer);
        // -196.2 is -9.81 × 2 × 10. The 1e-3 tolerance also checks that the 0.67 x reading leaves
        // gravityX at 0.
        assertEquals(-196.2f, param.gravityY, 1e-3f);
        assertEquals(0f, param.gravityX, 1e-3f);

        // (150, 150) falls inside the button's 0 to 300 box, so all three commands run in one
        // trigger. Afterwards both delete and add flags are set, the add centre and radius come
        // from the type 1 circle, and the colour comes from type 2.
        tap(150, 150);
        assertTrue(param.isDeleteWater && param.isAddWater);
        assertEquals(0.3f, param.addWaterCenterX, 1e-6f);
        assertEquals(0.05f, param.addWaterRadius, 1e-6f);
        assertEquals(Color.RED, param.LiquidColor);
        // The test writes the ratio into the parameter object the way the engine would. The fluids
        // support copies it into waterRatio later, which is why the check waits.
        param.currentWaterRatio = 0.4f; // the engine reports how full the container is
        run(10000, () -> (float) get(root.getFluidsEffectSupport(), "waterRatio") == 0.4f);

        // Pausing and showing the same zip gives a new engine. Its parameters start from the saved
        // 0.4 and red, not from -1 and the theme colour.
        facade.onPause();
        show(zip, new Bundle());
        ImageProcessRenderEngine.LiquidParam next = get(liquidEngine(), "mParam");
        assertEquals(0.4f, next.currentWaterRatio, 1e-6f);
        assertEquals(Color.RED, next.LiquidColor);
    }

    // J34: a <Video> background plays the theme's video muted, and a VideoCommand switches the video
    @Test
    public void videoBackgroundPlaysMuted() throws Exception {
        // Arbitrary bytes, compared at 120 to prove that the URI names a file holding the theme's
        // v.mp4 contents.
        byte[] clip = {1, 2, 3, 4};
        lock("<Lockscreen screenWidth=\"1080\" frameRate=\"30\"><Video src=\"v.mp4\"/>"
                + "<Button x=\"0\" y=\"0\" w=\"300\" h=\"300\"><Triggers><Trigger action=\"up\"><VideoCommand src=\"w.mp4\"/>"
                + "</Trigger></Triggers></Button></Lockscreen>", "v.mp4", clip, "w.mp4", new byte[] {5, 6});
        // The video view is the first child of the lock view.
        FullSizeVideoView video = (FullSizeVideoView) view.getChildAt(0);
        ShadowVideoView player = shadowOf(video);
        run(10000, () -> player.getVideoURIString() != null && player.getVideoURIString().endsWith("/v.mp4"));
        assertArrayEquals(clip, Files.readAllBytes(new File(player.getVideoURIString()).toPath()));
        assertEquals(ShadowVideoView.START, player.getCurrentVideoState());
        assertEquals(View.VISIBLE, video.getVisibility());
        MediaPlayer media = new MediaPlayer();
        // A fresh MediaPlayer is handed to the prepared listener, and both its volumes must then
        // read 0.
        player.getOnPreparedListener().onPrepared(media);
        assertEquals(0f, shadowOf(media).getLeftVolume(), 0f);
        assertEquals(0f, shadowOf(media).getRightVolume(), 0f);

        // The tap runs the VideoCommand, so the URI moves to w.mp4.
        tap(150, 150);
        run(10000, () -> player.getVideoURIString().endsWith("/w.mp4"));
        assertTrue(player.getVideoURIString().endsWith("/w.mp4"));
        // Pausing the facade must move the view to the PAUSE state.
        facade.onPause();
        assertEquals(ShadowVideoView.PAUSE, player.getCurrentVideoState());
    }

    // J35: an album crop image in the system's crop folder becomes the lock screen's first widget, a
    // Wallpaper filling the screen
    @Test
    public void albumCropBecomesTheWallpaper() throws Exception {
        // The crop directory and the cachedProperties map are taken first, so that finally can
        // restore them.
        String crop = AlbumLockWallpaperManager.cropDirectory;
        Map<?, ?> properties = ReflectionHelpers.getStaticField(ReflectionUtil.class, "cachedProperties");
        try {
            AlbumLockWallpaperManager.cropDirectory = tmp.newFolder("crop").getPath() + "/0/";
            File image = new File(AlbumLockWallpaperManager.cropDirectory, "innerScreen/custom/wallpaper/lock_1.png");
            image.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(image)) {
                // 540 by 1170 is half of 1080 by 2340. A green pixel at mid screen then shows that
                // the image is scaled to fill.
                out.write(png(540, 1170, Color.GREEN));
            }
            // a system whose theme ROM supports album wallpapers
            ShadowSystemProperties.override("ro.vivo.os.version", "15.0");
            // Emptying the cache and zeroing romVersion makes the overridden property take effect
            // instead of earlier values.
            properties.clear();
            ReflectionHelpers.setStaticField(OsVersionUtils.class, "romVersion", 0f);
            // The black rectangle spans y 2000 to 2340. Pixel y 2100 must be black and y 1000
            // green, so the wallpaper is drawn beneath the theme's own elements.
            lock("<Lockscreen screenWidth=\"1080\" frameRate=\"30\"><Rectangle x=\"0\" y=\"2000\" w=\"1080\" h=\"340\" "
                    + "cornerRadius=\"0,0\" fillColor=\"#FF000000\"/></Lockscreen>");
            // The wallpaper must be widget 0, and its animation name is the crop image's path.
            WallpaperWidget wallpaper = (WallpaperWidget) root.getWidgets().get(0);
            assertEquals(image.getPath(), wallpaper.getAnimationName());
            View keyguard = child(FuntouchKeyguardView.class);
            run(10000, () -> draw(keyguard, 1080, 2340).getPixel(540, 1000) == Color.GREEN);
            assertEquals(Color.GREEN, draw(keyguard, 1080, 2340).getPixel(540, 1000));
            assertEquals(Color.BLACK, draw(keyguard, 1080, 2340).getPixel(540, 2100));
        } finally {
            // Restored in finally, so a failed assertion still leaves the defaults for later
            // tests.
            AlbumLockWallpaperManager.cropDirectory = crop;
            properties.clear();
            ReflectionHelpers.setStaticField(OsVersionUtils.class, "romVersion", 0f);
        }
    }

    // J36: a lock-screen call that comes while the screen is off goes to the fault recorder, and the
    // launcher's widgets are reported to analytics when one is placed and when one is deleted
    @Test
    public void reportsReachFaultRecorderAndAnalytics() throws Exception {
        lock("<Lockscreen screenWidth=\"1080\"/>");
        // Both flags are turned off before onResume. The expected log line carries the module,
        // level, sub type and the text naming onResume.
        shadowOf(app.getSystemService(PowerManager.class)).setIsScreenOn(false);
        shadowOf(app.getSystemService(PowerManager.class)).setIsInteractive(false);
        facade.onResume();
        assertTrue(ShadowLog.getLogsForTag("EffectEngine|FFPM").stream().anyMatch(log -> log.msg.contains("module=10137")
                && log.msg.contains("level=5") && log.msg.contains("subType=10137_2") && log.msg.contains("type:onResume return when screenOff")));
        // The screen is turned back on so that the widget steps below are not cut short.
        shadowOf(app.getSystemService(PowerManager.class)).setIsScreenOn(true);
        shadowOf(app.getSystemService(PowerManager.class)).setIsInteractive(true);

        installPackage("com.evmerel.theme", "theme_support_widget", 1);
        ShadowAppWidgetManager launcher = shadowOf(AppWidgetManager.getInstance(app));
        // The widget id is sent both as containerWidgetId and in the delete broadcast, tying the
        // placement and deletion reports to one widget.
        int id = launcher.createWidget(Widget2x2Provider.class, R.layout.widget_2x2);
        JSONObject uuid = new JSONObject().put("path", sampleZip().getAbsolutePath()).put("packageId", "p").put("resId", "7")
                .put("right", "free").put("containerWidgetId", String.valueOf(id)).put("source", "launcher").put("useStat", "200")
                .put("widgetExtra", "{\"id\":\"1\",\"type\":\"time\"}");
        app.sendBroadcast(new Intent("com.vivo.effectengine.widget.action.update2x2").putExtra("uuid", uuid.toString()));
        // The placement event is matched as JSON text with resid, widgetId, the template type and
        // the card id from widgetExtra. The deletion event at 193 is matched in key=value form.
        String placed = "\"resid\":\"7\",\"widgetId\":" + id + ",\"themetype\":\"16\",\"templet_type\":\"time\",\"card_id\":\"1\"";
        run(10000, () -> analytics("A835|10002", placed));
        // The two analytics calls may match different log lines, since each only needs some line
        // with both its substrings.
        assertTrue(analytics("A835|10002", placed) && analytics("A835|10002", "\"card_status\":\"0\",\"zone\":\"1\""));

        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).setClass(app, Widget2x2Provider.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
        run(10000, () -> analytics("A835|10001", "resid=7"));
        assertTrue(analytics("A835|10001", "card_status=0") && analytics("A835|10001", "zone=1"));
    }

    /**
     * Returns true when any log line under the proxy tag contains both the event code and the
     * given text.
     */
    private static boolean analytics(String event, String text) {
        return ShadowLog.getLogsForTag("EffectEngine|EventTransferProxy").stream()
                .anyMatch(log -> log.msg.contains(event) && log.msg.contains(text));
    }
}
