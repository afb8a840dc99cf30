/*
 * Robolectric tests that drive the engine the way its two hosts do, then render the result to PNG
 * files. The launcher test zips the sample theme, installs a package that declares theme widget
 * support and binds a 2x2 widget. It then broadcasts a JSON update request and waits for the
 * widget view to gain children. The lock-screen test builds a keyguard view from the same zip,
 * runs it through screen-on and resume, then feeds it a battery broadcast and a tap. Both tests
 * share the helpers sampleZip, run and drawToPng, and each clears the UpdaterManager singleton
 * first because JUnit fixes no test order.
 */
package com.vivo.effectengine.example;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import com.vivo.effectengine.EngineWidgetRoot;
import com.vivo.effectengine.R;
import com.vivo.effectengine.UpdaterManager;
import com.vivo.effectengine.facade.BaseKeyguardFacade;
import com.vivo.effectengine.facade.KeyguardFacadeFactory;
import com.vivo.effectengine.widget.Widget2x2Provider;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start: plays the launcher and the lock screen, the two programs that host the engine.
 * Run with {@code mvn -q test -Dtest=StartExample}; it writes target/example/*.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h780dp-xxhdpi")
public class StartExample {

    /** The launcher and the lock screen are separate processes: each part starts without the other's process-wide dispatcher. */
    @Before
    public void newProcess() {
        ReflectionHelpers.setStaticField(UpdaterManager.class, "sInstance", null);
    }

    /** Zips samples/ (manifest.xml, images/) into dir/theme/sample.zip; description.xml goes two levels up, where the engine reads it. */
    static File sampleZip(File dir) throws Exception {
        File samples = new File("samples");
        // The archive lands one directory below theme/, so with dir = target/example/lock it is
        // target/example/lock/theme/sample/sample.zip.
        File zip = new File(dir, "theme/sample/sample.zip");
        zip.getParentFile().mkdirs();
        copy(new File(samples, "description.xml"), new File(dir, "theme/description.xml"));
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            // listFiles returns null when samples/images is not a directory, and Arrays.asList
            // then throws NullPointerException, so the samples folder must be present.
            List<File> files = new ArrayList<>(Arrays.asList(new File(samples, "images").listFiles()));
            files.add(new File(samples, "manifest.xml"));
            for (File f : files) {
                // Files from images keep that folder as a prefix, so samples/images/bg.png becomes
                // images/bg.png, while manifest.xml sits at the archive root.
                out.putNextEntry(new ZipEntry(f.getParentFile().getName().equals("images") ? "images/" + f.getName() : f.getName()));
                out.write(java.nio.file.Files.readAllBytes(f.toPath()));
                out.closeEntry();
            }
        }
        return zip;
    }

    static void copy(File from, File to) throws Exception {
        try (FileInputStream in = new FileInputStream(from); OutputStream out = new FileOutputStream(to)) {
            // Both streams close through try-with-resources even when transferTo throws.
            in.transferTo(out);
        }
    }

    /** Lays the view out at w x h pixels, draws it and writes the PNG. */
    static Bitmap drawToPng(View view, int w, int h, File png) throws Exception {
        // EXACTLY specs force the view to w x h whatever its layout params ask for.
        view.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, w, h);
        // ARGB_8888 keeps the alpha channel, so transparent parts of the view stay transparent in
        // the PNG.
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        png.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("wrote " + png);
        return bitmap;
    }

    /** Lets the engine's threads and the main looper run for about ms milliseconds, or until done holds. */
    static void run(long ms, java.util.function.BooleanSupplier done) throws Exception {
        // Each step advances the main looper's clock by 50 ms and then sleeps 50 ms of real time,
        // so engine threads also make progress. done is checked before each step, so run(10000,
        // ...) takes at most 200 steps and run(500, () -> false) always takes 10.
        for (long t = 0; t < ms && !done.getAsBoolean(); t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            Thread.sleep(50);
        }
    }

    @Test
    public void launcher() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        System.out.println("application: " + app.getClass().getName());
        File zip = sampleZip(new File("target/example/widget"));
        // the theme app, which places theme widgets, is installed and supports them
        PackageInfo themeApp = new PackageInfo();
        themeApp.packageName = "com.evmerel.theme";
        themeApp.applicationInfo = new ApplicationInfo();
        themeApp.applicationInfo.packageName = themeApp.packageName;
        themeApp.applicationInfo.metaData = new Bundle();
        // The metadata flag theme_support_widget = 1 marks the installed theme package as
        // supporting widgets.
        themeApp.applicationInfo.metaData.putInt("theme_support_widget", 1);
        shadowOf(app.getPackageManager()).installPackage(themeApp);
        // the launcher binds a 2x2 widget of this app
        AppWidgetManager manager = AppWidgetManager.getInstance(app);
        ShadowAppWidgetManager launcher = shadowOf(manager);
        // The returned id goes into the request below as containerWidgetId and is used again to
        // fetch the hosted view.
        int widgetId = launcher.createWidget(Widget2x2Provider.class, R.layout.widget_2x2);
        // the theme app asks for the sample theme in it
        JSONObject uuid = new JSONObject().put("path", zip.getAbsolutePath()).put("packageId", "sample").put("resId", "1")
                .put("widgetName", "2x2").put("right", "free").put("containerWidgetId", String.valueOf(widgetId))
                .put("source", "launcher").put("widgetType", "launcher").put("useStat", "200")
                .put("widgetExtra", new JSONObject().put("id", "1").put("type", "time").toString());
        // The request travels as the uuid string extra on the provider's update2x2 action.
        app.sendBroadcast(new Intent("com.vivo.effectengine.widget.action.update2x2").putExtra("uuid", uuid.toString()));
        // the launcher shows what the provider posts: the widget view, which builds the engine view inside
        run(10000, () -> launcher.getViewFor(widgetId) instanceof android.view.ViewGroup
                && ((android.view.ViewGroup) launcher.getViewFor(widgetId)).getChildCount() > 0);
        // A further 500 ms lets the engine finish drawing after the view first appears.
        run(500, () -> false);
        View widget = launcher.getViewFor(widgetId);
        System.out.println("widget view: " + widget + ", children: " + ((android.view.ViewGroup) widget).getChildCount());
        // 144 dp at xxhdpi density 3 gives a 432 x 432 px image.
        int size = (int) (144 * app.getResources().getDisplayMetrics().density);
        drawToPng(widget, size, size, new File("target/example/widget_2x2.png"));
        System.out.println("broadcasts: " + shadowOf(app).getBroadcastIntents());
    }

    @Test
    public void lockScreen() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File dir = new File("target/example/lock");
        File zip = sampleZip(dir);
        List<String> signals = new ArrayList<>();
        BaseKeyguardFacade facade = KeyguardFacadeFactory.getKeyguardFacade(context,
                args -> signals.add(Arrays.toString(args)), KeyguardFacadeFactory.LOCK_SCREEN_FUNTOUCH);
        View view = facade.getKeyguardView(zip.getAbsolutePath());
        System.out.println("lock-screen view: " + view);
        facade.onScreenTurnedOn();
        facade.onResume();
        // 1080 x 2340 px is the configured 360 dp x 780 dp at density 3.
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2340, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 2340);
        run(1000, () -> false);
        // the system reports the battery, which the theme shows
        context.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 80).putExtra("scale", 100));
        // and the user taps the theme's button
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            // A down and then an up at (540, 1880), the horizontal centre near the bottom, with
            // 300 ms between events so the engine can react to each.
            view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 540, 1880, 0));
            run(300, () -> false);
        }
        drawToPng(view, 1080, 2340, new File("target/example/lockscreen.png"));
        // The root is read from the private field mKeyguardRoot because its variables are queried
        // below.
        EngineWidgetRoot root = ReflectionHelpers.getField(facade, "mKeyguardRoot");
        System.out.println("signals to the lock screen: " + signals);
        System.out.println("keyguard states: " + facade.getKeyguardStates());
        System.out.println("variables: screen_width=" + root.getVariableNumber("screen_width") + " battery_level="
                + root.getVariableNumber("battery_level") + " taps=" + root.getVariableNumber("taps") + " hour24="
                + root.getVariableNumber("hour24") + " minute=" + root.getVariableNumber("minute"));
    }
}
