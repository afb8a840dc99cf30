package com.vivo.effectengine.facade;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.vivo.effectengine.EngineTest;
import com.vivo.effectengine.EngineWidgetRoot;
import com.vivo.effectengine.PadRootController;
import com.vivo.effectengine.view.EngineViewContainer;
import com.vivo.effectengine.view.FuntouchKeyguardView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import util.DeviceUtils;
import util.EditModeUtils;
import util.EngineUtils;
import util.FileUtil;
import widget.command.VibrationHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** The lock screen's jobs J12–J15 and J17, started as the lock-screen program starts them: through the facade. */
public class LockScreenJobsTest extends EngineTest {
    private static final String DESCRIPTION = "<d><titles>Demo</titles><extra_engineVersion>3</extra_engineVersion><edition>1</edition>"
            + "<extra_widgetExtra>[{\"id\":\"12\",\"name\":\"w\",\"type\":\"clock\",\"subtype\":\"\"}]</extra_widgetExtra></d>";

    /** The edit-mode config directory, pointed at the test's data. */
    private File editDir;

    @Before
    public void editDirInTheTestData() throws Exception {
        editDir = tmp.newFolder("editmodeconfig");
        ReflectionHelpers.setStaticField(EditModeUtils.class, "BASE_DIR", editDir.getAbsolutePath() + "/");
        ReflectionHelpers.setStaticField(EditModeUtils.class, "BASE_DIR_TRIMMED", editDir.getAbsolutePath());
    }

    /** A manifest: the root element with attributes, holding the given children. */
    private static String theme(String attributes, String children) {
        return "<Theme useVariableUpdater=\"none\" " + attributes + ">" + children + "</Theme>";
    }

    // J12: the lock-screen view of a zip, its variant, description, strings and images, then the host's lifecycle.
    @Test
    @Config(qualifiers = "+zh-rCN")
    public void lockScreenViewLoadsTheThemeAndFollowsTheLifecycle() throws Exception {
        File zip = themeZip("manifest.xml", theme("", "<Var name=\"variant\" expression=\"0\"/>"),
                "19_9_manifest.xml", theme("", "<Var name=\"variant\" expression=\"1\"/>"),
                "19_9_manifest_zh_CN.xml", theme("frameRate=\"30\"", "<Var name=\"variant\" expression=\"2\"/><Var name=\"notification\" expression=\"1\"/>"
                        + "<Image src=\"bg.png\" x=\"0\" y=\"0\" w=\"1080\" h=\"2340\"/>"),
                "values/strings.xml", "<strings><string name=\"hello\" value=\"Hi\"/></strings>",
                "strings/strings_zh_CN.xml", "<r><string name=\"title\">Demo</string></r>",
                "images/drawable-xhdpi/bg.png", png(4, 4, Color.RED),
                "description.xml", DESCRIPTION);
        FtKeyguardFacade facade = (FtKeyguardFacade) facade();
        View view = facade.getKeyguardView(zip.getAbsolutePath());
        EngineWidgetRoot root = root(facade);
        assertTrue(view instanceof EngineViewContainer);
        assertEquals(2, root.getVariableNumber("variant"), 0);
        assertEquals("3", root.getEngineVersion());
        assertEquals("1", root.getEngineResourceVersion());
        assertEquals("clock", root.getWidgetExtraBeanList().get(0).getType());
        assertEquals("Hi", EngineUtils.getStringValue("hello", root.getVariables()));
        assertEquals("Demo", root.getStringValue("title"));
        assertEquals(1, facade.getKeyguardStates().getInt("notification"));

        FuntouchKeyguardView keyguardView = root.getBasekeyguardView();
        assertFalse(keyguardView.getCurrentState());
        facade.onResume();
        assertTrue(keyguardView.getCurrentState());
        run(3000, () -> draw(view, 108, 234).getPixel(50, 100) == Color.RED);
        assertEquals(Color.RED, draw(view, 108, 234).getPixel(50, 100));
        facade.onPause();
        assertFalse(keyguardView.getCurrentState());
        facade.onScreenTurnedOn();
        assertTrue(keyguardView.getCurrentState());
        facade.onScreenTurnedOff();
        assertFalse(keyguardView.getCurrentState());
        facade.onKeyguardVisibilityChanged(true);
        assertTrue(keyguardView.getCurrentState());
        facade.onKeyguardVisibilityChanged(false);
        assertFalse(keyguardView.getCurrentState());
        facade.onReset(false);
        assertTrue(keyguardView.getCurrentState());
        facade.onReset(true);
        assertFalse(keyguardView.getCurrentState());
        facade.cleanUp();
        assertNull(root.getBasekeyguardView());
        assertNull(facade.getKeyguardStates());
    }

    // J13: the theme's ExternCommand and root attributes reach the lock screen's callback.
    @Test
    public void themeSignalsReachTheHost() throws Exception {
        File zip = themeZip("manifest.xml", theme("supportPressureSense=\"true\" faceUnlockColor=\"dark\"",
                "<ExternalCommands><Trigger action=\"resume\"><ExternCommand command=\"unlock\" numPara=\"100\""
                        + " strPara=\"'com.example.OPEN'\"/></Trigger></ExternalCommands>"));
        BaseKeyguardFacade facade = facade();
        facade.getKeyguardView(zip.getAbsolutePath());
        assertTrue(hasSignal(3, true));
        assertTrue(hasSignal(4, "dark"));
        facade.onResume();
        run(2000, () -> hasSignal(0));
        assertTrue(signals.stream().anyMatch(s -> (Integer) s[0] == 1 && "com.example.OPEN".equals(((Intent) s[1]).getAction())));
        assertTrue(hasSignal(0));
        facade.cleanUp();
    }

    // J14: touches set the touch variables and run a Button's triggers; a gamepad key reaches the Button.
    @Test
    public void touchesAndKeysRunTheButtonTriggers() throws Exception {
        File zip = themeZip("manifest.xml", theme("screenWidth=\"540\"", "<Button name=\"b\" x=\"100\" y=\"100\" w=\"100\" h=\"100\"><Triggers>"
                + "<Trigger action=\"down\"><VariableCommand name=\"downs\" expression=\"#downs+1\"/>"
                + "<VariableCommand name=\"pads\" expression=\"#pads+1\" isGamePadOn=\"true\"/></Trigger>"
                + "<Trigger action=\"up\"><VariableCommand name=\"ups\" expression=\"#ups+1\"/></Trigger>"
                + "<Trigger action=\"double\"><VariableCommand name=\"doubles\" expression=\"#doubles+1\"/></Trigger>"
                + "</Triggers></Button>"));
        BaseKeyguardFacade facade = facade();
        View view = facade.getKeyguardView(zip.getAbsolutePath());
        EngineWidgetRoot root = root(facade);
        facade.onResume();
        draw(view, 1080, 2340);
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            touch(view, action, 300, 340);
        }
        run(3000, () -> root.getVariableNumber("ups") == 2);
        synchronized (root) {
            assertEquals(150, root.getVariableNumber("touch_x"), 0);
            assertEquals(170, root.getVariableNumber("touch_y"), 0);
            assertEquals(2, root.getVariableNumber("downs"), 0);
            assertEquals(2, root.getVariableNumber("ups"), 0);
            assertEquals(1, root.getVariableNumber("doubles"), 0);
            assertEquals(0, root.getVariableNumber("pads"), 0);
        }
        view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, VibrationHelper.keyCodeGamePadLeft));
        run(3000, () -> root.getVariableNumber("pads") == 1);
        assertEquals(1, root.getVariableNumber("pads"), 0);
        assertEquals(2, root.getVariableNumber("downs"), 0);
        facade.cleanUp();
    }

    // J15: an editor opens the view in edit mode, picks an image for an InputMask, drags the image and applies the edit.
    @Test
    public void editModeSavesTheEditorsChoicesAndAppliesThem() throws Exception {
        File zip = themeZip("manifest.xml", theme("frameRate=\"30\" pagecount=\"2\"",
                "<Image name=\"photo\" editable=\"true\" src=\"p.png\" x=\"0\" y=\"0\" w=\"50\" h=\"50\"/>"
                        + "<InputMask name=\"photo\" bind=\"photo\" x=\"600\" y=\"600\"/>"), "images/p.png", png(100, 100, Color.BLUE));
        FtKeyguardFacade facade = (FtKeyguardFacade) facade();
        Bundle bundle = new Bundle();
        bundle.putBoolean(EditorConstants.IS_EDITMODE, true);
        View view = facade.getKeyguardView(zip.getAbsolutePath(), bundle);
        EngineWidgetRoot root = root(facade);
        List<String> calls = new CopyOnWriteArrayList<>();
        facade.setEditorCallback((id, type, param) -> calls.add(id + type));
        facade.onResume();
        draw(view, 1080, 2340);
        touch(view, MotionEvent.ACTION_DOWN, 660, 660);
        touch(view, MotionEvent.ACTION_UP, 660, 660);
        run(3000, () -> !calls.isEmpty());
        assertEquals("0{\"bind\":\"photo\"}", calls.get(0));

        run(3000, () -> root.getVariableNumber("photo.bmp_width") == 100);
        touch(view, MotionEvent.ACTION_DOWN, 10, 10);
        touch(view, MotionEvent.ACTION_MOVE, 30, 30);
        touch(view, MotionEvent.ACTION_UP, 30, 30);
        File temp = new File(editDir, root.getFormattedXmlPathHashCode() + "_temp_editconfig/editconfig");
        run(3000, () -> read(temp).contains("photo_matrix<:>1.0, 0.0, 20.0, 0.0, 1.0, 20.0, 0.0, 0.0, 1.0<gg>"));
        assertTrue(read(temp).contains("photo_matrix<:>1.0, 0.0, 20.0, 0.0, 1.0, 20.0, 0.0, 0.0, 1.0<gg>"));

        facade.callResult(0, "{\"bind\":\"photo\",\"src\":\"pick.png\"}", null);
        run(3000, () -> read(temp).contains("photo_src<:>pick.png<gg>") && read(temp).contains("photo_matrix<:><gg>"));
        assertTrue(read(temp).contains("photo_src<:>pick.png<gg>"));
        assertTrue(read(temp).contains("photo_matrix<:><gg>"));
        assertTrue(facade.isEdited());

        facade.applyEditMode(1);
        File saved = new File(editDir, root.getFormattedXmlPathHashCode() + "_editconfig");
        assertTrue(read(new File(saved, "editconfig")).contains("photo_src<:>pick.png<gg>"));
        assertEquals("1", read(new File(saved, "editpageid")));
        assertFalse(temp.getParentFile().exists());
        assertEquals(2, facade.getPageCount(zip.getAbsolutePath()));
        facade.cleanUp();
    }

    // J17: on a tablet the facade builds a landscape and a portrait root and swaps their views as the screen turns.
    @Test
    @Config(qualifiers = "w1280dp-h800dp-land-mdpi")
    public void tabletBuildsBothOrientationsAndSwapsThem() throws Exception {
        ReflectionHelpers.setStaticField(DeviceUtils.class, "cachedDeviceType", "tablet");
        File zip = themeZip("manifest.xml", theme("", "<Var name=\"o\" expression=\"0\"/>"),
                "manifest_2560.xml", theme("", "<Var name=\"o\" expression=\"1\"/>"),
                "manifest_1600.xml", theme("", "<Var name=\"o\" expression=\"2\"/><Var name=\"notification\" expression=\"1\"/>"));
        BaseKeyguardFacade facade = facade();
        ViewGroup view = (ViewGroup) facade.getKeyguardView(zip.getAbsolutePath());
        PadRootController pad = ReflectionHelpers.getField(facade, "mPadRootController");
        assertEquals(1, pad.getLandRoot().getVariableNumber("o"), 0);
        assertEquals(2, pad.getPortraitRoot().getVariableNumber("o"), 0);
        assertEquals(1, facade.getKeyguardStates().getInt("notification"));
        assertEquals(1, view.getChildCount());
        assertSame(pad.getLandRoot().getBasekeyguardView(), view.getChildAt(0));

        RuntimeEnvironment.setQualifiers("+port");
        view.dispatchConfigurationChanged(app.getResources().getConfiguration());
        assertEquals(1, view.getChildCount());
        assertSame(pad.getPortraitRoot().getBasekeyguardView(), view.getChildAt(0));
        facade.cleanUp();
    }

    @After
    public void phoneAgain() {
        ReflectionHelpers.setStaticField(DeviceUtils.class, "cachedDeviceType", "");
    }

    /** Delivers a touch to the view, as the lock screen's window does. */
    private static void touch(View view, int action, float x, float y) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    /** A file's text, or "" when it is missing. */
    private static String read(File file) {
        String text = FileUtil.readFileToString(file.getAbsolutePath());
        return text == null ? "" : text;
    }

    /** Whether the callback got exactly these arguments. */
    private boolean hasSignal(Object... args) {
        return signals.stream().anyMatch(s -> java.util.Arrays.equals(s, args));
    }
}
