/*
 * Starts the program the three ways its hosts start it: the application object with its package
 * receiver, a 2x2 widget the launcher places and fills from the sample theme through the update
 * broadcast, and the lock-screen facade loading the same sample. EngineTest provides the zips, the
 * fresh process state and the polling.
 */
package com.vivo.effectengine;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.vivo.effectengine.facade.BaseKeyguardFacade;
import com.vivo.effectengine.view.EngineViewContainer;
import com.vivo.effectengine.widget.PackageReceiver;
import com.vivo.effectengine.widget.Widget2x2Provider;
import com.vivo.effectengine.widget.Widget2x2View;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.io.File;
import java.util.HashSet;

import util.SharedPrefUtil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The program's three starts, as their hosts start them. */
public class StartTest extends EngineTest {

    /**
     * Robolectric creates the application class declared for the app, so its onCreate has already
     * registered a PackageReceiver for added packages.
     */
    @Test
    public void applicationRegistersItsPackageReceiver() {
        assertTrue(app instanceof VivoEngineApplication);
        assertTrue(shadowOf(app).getRegisteredReceivers().stream().anyMatch(w -> w.broadcastReceiver instanceof PackageReceiver
                && w.intentFilter.hasAction(Intent.ACTION_PACKAGE_ADDED)));
    }

    @Test
    public void providerPlacesTheSampleWidget() throws Exception {
        File zip = sampleZip();
        installPackage("com.evmerel.theme", "theme_support_widget", 1);
        ShadowAppWidgetManager launcher = shadowOf(AppWidgetManager.getInstance(app));
        // The shadow launcher creates the widget id first; the broadcast then carries it as
        // containerWidgetId so the provider fills that widget's view, and run polls until the view
        // has a child.
        int id = launcher.createWidget(Widget2x2Provider.class, R.layout.widget_2x2);
        JSONObject uuid = new JSONObject().put("path", zip.getAbsolutePath()).put("packageId", "p").put("resId", "1")
                .put("right", "free").put("containerWidgetId", String.valueOf(id)).put("source", "launcher").put("useStat", "200")
                .put("widgetExtra", "{\"id\":\"1\",\"type\":\"time\"}");
        app.sendBroadcast(new Intent("com.vivo.effectengine.widget.action.update2x2").putExtra("uuid", uuid.toString()));
        run(10000, () -> launcher.getViewFor(id) instanceof ViewGroup && ((ViewGroup) launcher.getViewFor(id)).getChildCount() > 0);

        // The placed widget is recorded once in the preferences' widget list, and a loadsuccess
        // broadcast to the theme package reports a normal state.
        assertEquals(1, SharedPrefUtil.getWidgetList("widget_list_value", new HashSet<>()).size());
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> "com.vivo.effectengine.widget.action.loadsuccess".equals(i.getAction())
                && "com.evmerel.theme".equals(i.getPackage()) && i.getBooleanExtra("stateIsNormal", false)));
        View widget = launcher.getViewFor(id);
        assertTrue(widget instanceof Widget2x2View);
        assertTrue(((ViewGroup) widget).getChildAt(0) instanceof EngineViewContainer);
    }

    @Test
    public void facadeLoadsTheSampleLockScreen() throws Exception {
        BaseKeyguardFacade facade = facade();
        // The container comes back straight from getKeyguardView; the root already holds the
        // sample's variables, with no resume.
        View view = facade.getKeyguardView(sampleZip().getAbsolutePath());
        assertTrue(view instanceof EngineViewContainer);
        EngineWidgetRoot root = root(facade);
        assertEquals(1080, root.getVariableNumber("screen_width"), 0);
        assertEquals("Battery 0%", util.EngineUtils.getStringValue("level_text", root.getVariables()));
    }
}
