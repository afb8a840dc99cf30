package com.vivo.effectengine;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;

import com.evmerel.calendar.sdk.CalendarManager;
import com.vivo.effectengine.data.updater.music.MusicConnectInstance;
import com.vivo.effectengine.facade.BaseKeyguardFacade;
import com.vivo.effectengine.facade.KeyguardFacadeFactory;
import com.vivo.effectengine.resourceloader.ThemeHelper;

import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import app.intentrouter.QuickPayManager;
import report.FfpmReporter;
import util.DeviceUtils;
import util.EngineUtils;
import util.EngineWorkerThreadManager;

import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the engine tests: a phone screen, native graphics, fresh process-wide state, theme zips
 * written at run time and the engine's threads given time to run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h780dp-xxhdpi")
public abstract class EngineTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    protected Application app;
    /** What the lock screen's callback received, one array per call. */
    protected final List<Object[]> signals = new ArrayList<>();

    /** Each test is a new process: the singletons don't keep the previous test's context. */
    @Before
    public void newProcess() throws Exception {
        app = RuntimeEnvironment.getApplication();
        for (Object[] field : new Object[][] {{UpdaterManager.class, "sInstance"}, {SoundManager.class, "instance"},
                {AlbumLockWallpaperManager.class, "instance"}, {MusicConnectInstance.class, "mInstance"},
                {ThemeHelper.class, "sInstance"}, {QuickPayManager.class, "instance"}, {FfpmReporter.class, "instance"},
                {CalendarManager.class, "sdkInstance"}}) {
            ReflectionHelpers.setStaticField((Class<?>) field[0], (String) field[1], null);
        }
        ReflectionHelpers.setStaticField(DeviceUtils.class, "cachedDeviceType", "");
        // the shared worker and render threads of the previous test end with its process
        EngineWorkerThreadManager.reset();
        GlobalRenderThread thread = ReflectionHelpers.getStaticField(GlobalRenderController.class, "renderThread");
        if (thread != null) {
            thread.stopSelfForce();
            ReflectionHelpers.setStaticField(GlobalRenderController.class, "renderThread", null);
        }
        File data = tmp.newFolder("data");
        EngineUtils.widgetDir = data.getAbsolutePath() + "/widget/";
        EngineUtils.mapFilePath = EngineUtils.widgetDir + "mapping/map.txt";
        EngineUtils.unlockDir = data.getAbsolutePath() + "/unlock/";
    }

    /**
     * Writes a theme zip from name/content pairs (String text or byte[]), as dir/theme/t/t.zip;
     * a "description.xml" entry goes to dir/theme/, where the engine reads it.
     */
    protected File themeZip(Object... entries) throws Exception {
        File dir = tmp.newFolder();
        File zip = new File(dir, "theme/t/t.zip");
        zip.getParentFile().mkdirs();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            for (int i = 0; i < entries.length; i += 2) {
                byte[] data = entries[i + 1] instanceof String ? ((String) entries[i + 1]).getBytes("UTF-8") : (byte[]) entries[i + 1];
                if ("description.xml".equals(entries[i])) {
                    try (FileOutputStream desc = new FileOutputStream(new File(dir, "theme/description.xml"))) {
                        desc.write(data);
                    }
                    continue;
                }
                out.putNextEntry(new ZipEntry((String) entries[i]));
                out.write(data);
                out.closeEntry();
            }
        }
        return zip;
    }

    /** The sample theme of samples/, zipped the same way. */
    protected File sampleZip() throws Exception {
        List<Object> entries = new ArrayList<>();
        for (String name : new String[] {"manifest.xml", "description.xml"}) {
            entries.add(name);
            entries.add(java.nio.file.Files.readAllBytes(new File("samples", name).toPath()));
        }
        for (File image : new File("samples/images").listFiles()) {
            entries.add("images/" + image.getName());
            entries.add(java.nio.file.Files.readAllBytes(image.toPath()));
        }
        return themeZip(entries.toArray());
    }

    /** A w x h PNG of one colour. */
    protected static byte[] png(int w, int h, int color) {
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /** Runs the main looper and lets the engine's threads work for up to ms, until done holds. */
    protected static void run(long ms, BooleanSupplier done) throws Exception {
        for (long t = 0; t < ms && !done.getAsBoolean(); t += 20) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
    }

    /** The lock screen's facade, whose callback records into signals. */
    protected BaseKeyguardFacade facade() {
        return KeyguardFacadeFactory.getKeyguardFacade(app, args -> signals.add(args), KeyguardFacadeFactory.LOCK_SCREEN_FUNTOUCH);
    }

    /** The root the facade built for its lock-screen view. */
    protected static EngineWidgetRoot root(BaseKeyguardFacade facade) {
        return ReflectionHelpers.getField(facade, "mKeyguardRoot");
    }

    /** Lays the view out at w x h and draws it. */
    protected static Bitmap draw(View view, int w, int h) {
        view.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, w, h);
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** Installs another app, with meta-data given as name/int pairs. */
    protected void installPackage(String packageName, Object... metaData) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.metaData = new Bundle();
        for (int i = 0; i < metaData.length; i += 2) {
            info.applicationInfo.metaData.putInt((String) metaData[i], (Integer) metaData[i + 1]);
        }
        shadowOf(app.getPackageManager()).installPackage(info);
    }
}
