package com.vivo.effectengine.view;

import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.vivo.effectengine.BaseRendererController;
import com.vivo.effectengine.EngineTest;
import com.vivo.effectengine.EngineWidgetRoot;
import com.vivo.effectengine.facade.BaseKeyguardFacade;
import com.vivo.effectengine.facade.FtKeyguardFacade;

import org.junit.After;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** Effect job tests: a lock screen shown by the facade on a theme zip the test writes, and the user's finger. */
public abstract class LockScreenTest extends EngineTest {
    protected BaseKeyguardFacade facade;
    protected ViewGroup view;
    protected EngineWidgetRoot root;
    private final List<BaseKeyguardFacade> shown = new ArrayList<>();

    /** The lock screen goes: its roots leave the engine's shared render thread. */
    @After
    public void cleanUp() {
        for (BaseKeyguardFacade each : shown) {
            each.cleanUp();
        }
    }

    /** The lock screen shows the theme (manifest plus name/content pairs): screen on, resumed, laid out. */
    protected EngineWidgetRoot lock(String manifest, Object... entries) throws Exception {
        Object[] all = new Object[entries.length + 2];
        all[0] = "manifest.xml";
        all[1] = manifest;
        System.arraycopy(entries, 0, all, 2, entries.length);
        return show(themeZip(all), new Bundle());
    }

    /** The lock screen shows the theme zip, with the host's configuration (e.g. IS_EDITMODE). */
    protected EngineWidgetRoot show(File zip, Bundle config) {
        facade = facade();
        shown.add(facade);
        view = (ViewGroup) ((FtKeyguardFacade) facade).getKeyguardView(zip.getAbsolutePath(), config);
        facade.onScreenTurnedOn();
        facade.onResume();
        draw(view, 1080, 2340);
        root = root(facade);
        return root;
    }

    /** The user's finger on the lock screen, until the engine has handled it (on its render thread). */
    protected void touch(int action, float x, float y) throws Exception {
        send(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0));
    }

    protected void send(MotionEvent event) throws Exception {
        view.dispatchTouchEvent(event);
        BaseRendererController controller = get(root, "mController");
        run(10000, () -> !controller.hasPendingTouch());
        synchronized (root) {
            // the render thread handles a touch holding the root
        }
    }

    protected void tap(float x, float y) throws Exception {
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_UP, x, y);
    }

    protected <T extends View> T child(Class<T> type) {
        for (int i = 0; i < view.getChildCount(); i++) {
            if (type.isInstance(view.getChildAt(i))) {
                return type.cast(view.getChildAt(i));
            }
        }
        return null;
    }

    protected static <T> T get(Object object, String field) {
        return ReflectionHelpers.getField(object, field);
    }
}
