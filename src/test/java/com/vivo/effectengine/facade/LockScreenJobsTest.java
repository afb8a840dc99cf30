/*
 * Drives the lock screen as its host does, through the facade: theme zips built per test are
 * loaded, the host's lifecycle, touch, key, info and editor calls are made, and the results are
 * read from the root's variables, the signals the callback recorded, and the edit-mode files. The
 * render thread handles touches and ticks under the root's lock, so assertions on its variables
 * hold that lock, and the handled, saved and longPressTimeOver helpers wait for the render thread,
 * the preferences' thread and the main looper in turn. Edit-mode files go to a per-test folder set
 * before each test.
 */
package com.vivo.effectengine.facade;

import android.graphics.Color;
import android.content.Intent;
import android.os.Bundle;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.PowerManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import com.vivo.effectengine.BaseRendererController;
import com.vivo.effectengine.EngineTest;
import com.vivo.effectengine.EngineWidgetRoot;
import com.vivo.effectengine.PadRootController;
import com.vivo.effectengine.resourceloader.ResourceLoader;
import com.vivo.effectengine.resourceloader.ResourceManager;
import com.vivo.effectengine.view.EngineViewContainer;
import com.vivo.effectengine.view.FuntouchKeyguardView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import app.storage.ValueSharedPreferences;
import util.EditModeUtils;
import util.EngineUtils;
import util.FileUtil;
import widget.command.VibrationHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The lock screen's jobs J12–J15 and J17, started as the lock-screen program starts them: through the facade. */
public class LockScreenJobsTest extends EngineTest {
    /**
     * A description.xml with engine version 3, edition 1 and a one-item widget list of type clock,
     * the values the first test reads back from the root.
     */
    private static final String DESCRIPTION = "<d><titles>Demo</titles><extra_engineVersion>3</extra_engineVersion><edition>1</edition>"
            + "<extra_widgetExtra>[{\"id\":\"12\",\"name\":\"w\",\"type\":\"clock\",\"subtype\":\"\"}]</extra_widgetExtra></d>";

    /** The edit-mode config directory, pointed at the test's data. */
    private File editDir;

    /**
     * Runs after EngineTest.newProcess; the edit-mode base directory is static, so both its forms
     * are pointed into this test's folder, and edit files never reach the device path.
     */
    @Before
    public void editDirInTheTestData() throws Exception {
        editDir = tmp.newFolder("editmodeconfig");
        ReflectionHelpers.setStaticField(EditModeUtils.class, "BASE_DIR", editDir.getAbsolutePath() + "/");
        ReflectionHelpers.setStaticField(EditModeUtils.class, "BASE_DIR_TRIMMED", editDir.getAbsolutePath());
    }

    /** The facade, with the key/value directory left in the test's data (the facade points it at the device's). */
    @Override
    protected BaseKeyguardFacade facade() {
        String unlockDir = EngineUtils.unlockDir;
        BaseKeyguardFacade facade = super.facade();
        // Without restoring the directory here, later key/value reads and writes would go to the
        // device path rather than this test's temporary folder.
        EngineUtils.unlockDir = unlockDir;
        return facade;
    }

    /** A manifest: the root element with attributes, holding the given children. */
    private static String theme(String attributes, String children) {
        // Every manifest gets useVariableUpdater="none", so no data updater such as the calendar's
        // is asked for, and attributes follow it inside the root tag.
        return "<Theme useVariableUpdater=\"none\" " + attributes + ">" + children + "</Theme>";
    }

    // J12: the lock-screen view of a zip, its variant, description, strings and images, then the host's lifecycle.
    @Test
    @Config(qualifiers = "+zh-rCN")
    public void lockScreenViewLoadsTheThemeAndFollowsTheLifecycle() throws Exception {
        // Only the plain and 19:9 manifests exist besides the 19:9 zh_CN one, so under the zh-CN
        // locale the ratio variant's localised file is chosen and sets variant to 2, with its
        // image, frame rate and notification Var.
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
        // 2 proves the locale-specific ratio manifest won over both the plain and the ratio-only
        // one.
        assertEquals(2, root.getVariableNumber("variant"), 0);
        assertEquals("3", root.getEngineVersion());
        assertEquals("1", root.getEngineResourceVersion());
        assertEquals("clock", root.getWidgetExtraBeanList().get(0).getType());
        // values/strings.xml entries become variables, while strings/strings_<locale>.xml entries
        // are read through getStringValue.
        assertEquals("Hi", EngineUtils.getStringValue("hello", root.getVariables()));
        assertEquals("Demo", root.getStringValue("title"));
        // The notification Var reaches the host through the keyguard states bundle.
        assertEquals(1, facade.getKeyguardStates().getInt("notification"));

        FuntouchKeyguardView keyguardView = root.getBasekeyguardView();
        // Loading alone leaves the view inactive; each host call below switches it on or off, as
        // the assertions after them show.
        assertFalse(keyguardView.getCurrentState());
        facade.onResume();
        assertTrue(keyguardView.getCurrentState());
        // The view is drawn at a tenth of the screen; pixel (50, 100) lies inside the full-screen
        // image, which turns red only once the render thread has drawn it, hence the polling.
        run(10000, () -> draw(view, 108, 234).getPixel(50, 100) == Color.RED);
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
        // onReset(false) activates the view and onReset(true) deactivates it.
        facade.onReset(false);
        assertTrue(keyguardView.getCurrentState());
        facade.onReset(true);
        assertFalse(keyguardView.getCurrentState());
        facade.cleanUp();
        // After cleanUp the root has no view and the facade no states.
        assertNull(root.getBasekeyguardView());
        assertNull(facade.getKeyguardStates());
    }

    // J13: the theme's ExternCommand and root attributes reach the lock screen's callback.
    @Test
    public void themeSignalsReachTheHost() throws Exception {
        // supportPressureSense and faceUnlockColor are sent to the callback at load as (3, true)
        // and (4, "dark"); the ExternCommand runs on resume.
        File zip = themeZip("manifest.xml", theme("supportPressureSense=\"true\" faceUnlockColor=\"dark\"",
                "<ExternalCommands><Trigger action=\"resume\"><ExternCommand command=\"unlock\" numPara=\"100\""
                        + " strPara=\"'com.example.OPEN'\"/></Trigger></ExternalCommands>"));
        BaseKeyguardFacade facade = facade();
        facade.getKeyguardView(zip.getAbsolutePath());
        assertTrue(hasSignal(3, true));
        assertTrue(hasSignal(4, "dark"));
        facade.onResume();
        // The unlock signal (0) comes from the resume trigger on the render thread, so it is
        // polled for; before it, the command sends (1, intent) whose action is the strPara without
        // its quotes.
        run(10000, () -> hasSignal(0));
        assertTrue(signals.stream().anyMatch(s -> (Integer) s[0] == 1 && "com.example.OPEN".equals(((Intent) s[1]).getAction())));
        assertTrue(hasSignal(0));
        facade.cleanUp();
    }

    // J14: touches set the touch variables and run a Button's triggers, a long press its long triggers once; a gamepad
    // key reaches the Button.
    @Test
    public void touchesAndKeysRunTheButtonTriggers() throws Exception {
        // With screenWidth 540 on a 1080-pixel view the scale is 2, so a touch at pixel (300, 340)
        // lands at design (150, 170), inside the Button from 100 to 200.
        File zip = themeZip("manifest.xml", theme("screenWidth=\"540\"", "<Button name=\"b\" x=\"100\" y=\"100\" w=\"100\" h=\"100\"><Triggers>"
                + "<Trigger action=\"down\"><VariableCommand name=\"downs\" expression=\"#downs+1\"/>"
                + "<VariableCommand name=\"pads\" expression=\"#pads+1\" isGamePadOn=\"true\"/></Trigger>"
                + "<Trigger action=\"up\"><VariableCommand name=\"ups\" expression=\"#ups+1\"/></Trigger>"
                + "<Trigger action=\"double\"><VariableCommand name=\"doubles\" expression=\"#doubles+1\"/></Trigger>"
                + "<Trigger action=\"long\"><VariableCommand name=\"longs\" expression=\"#longs+1\"/></Trigger>"
                + "</Triggers></Button>"));
        BaseKeyguardFacade facade = facade();
        View view = facade.getKeyguardView(zip.getAbsolutePath());
        EngineWidgetRoot root = root(facade);
        facade.onResume();
        draw(view, 1080, 2340);
        // Down, up, down, up gives two downs and ups, and the second tap counts as one double; the
        // isGamePadOn command runs only for a gamepad key, so pads stays 0.
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            touch(view, action, 300, 340);
        }
        run(10000, () -> root.getVariableNumber("ups") == 2);
        // The render thread updates these variables under the root's lock, so reading them under
        // it gives one consistent state.
        synchronized (root) {
            assertEquals(150, root.getVariableNumber("touch_x"), 0);
            assertEquals(170, root.getVariableNumber("touch_y"), 0);
            assertEquals(2, root.getVariableNumber("downs"), 0);
            assertEquals(2, root.getVariableNumber("ups"), 0);
            assertEquals(1, root.getVariableNumber("doubles"), 0);
            assertEquals(0, root.getVariableNumber("pads"), 0);
        }
        // A gamepad key runs only the isGamePadOn command of the down trigger: pads becomes 1
        // while downs stays 2.
        view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, VibrationHelper.keyCodeGamePadLeft));
        run(10000, () -> root.getVariableNumber("pads") == 1);
        assertEquals(1, root.getVariableNumber("pads"), 0);
        assertEquals(2, root.getVariableNumber("downs"), 0);

        // The down must be handled before the long-press time passes, and the up only after it,
        // for the long trigger to run exactly once.
        touch(view, MotionEvent.ACTION_DOWN, 300, 340);
        handled(root);
        longPressTimeOver(root);
        touch(view, MotionEvent.ACTION_UP, 300, 340);
        handled(root);
        assertEquals(1, root.getVariableNumber("longs"), 0);
        facade.cleanUp();
    }

    // J15: an editor opens the view in edit mode, picks an image for an InputMask, drags the image and applies the edit.
    @Test
    public void editModeSavesTheEditorsChoicesAndAppliesThem() throws Exception {
        // The InputMask at 600, 600 is bound to the editable Image "photo"; pagecount 2 is what
        // getPageCount returns at the end.
        File zip = themeZip("manifest.xml", theme("frameRate=\"30\" pagecount=\"2\"",
                "<Image name=\"photo\" editable=\"true\" src=\"p.png\" x=\"0\" y=\"0\" w=\"50\" h=\"50\"/>"
                        + "<InputMask name=\"photo\" bind=\"photo\" x=\"600\" y=\"600\"/>"), "images/p.png", png(100, 100, Color.BLUE));
        FtKeyguardFacade facade = (FtKeyguardFacade) facade();
        Bundle bundle = new Bundle();
        bundle.putBoolean(EditorConstants.IS_EDITMODE, true);
        View view = facade.getKeyguardView(zip.getAbsolutePath(), bundle);
        EngineWidgetRoot root = root(facade);
        // The edit-mode flag in the bundle is published as edit_mode 1.
        assertEquals(1, root.getVariableNumber("edit_mode"), 0);
        List<String> calls = new CopyOnWriteArrayList<>();
        // The callback records the id and type joined, so a tap on the mask gives "0" followed by
        // its JSON.
        facade.setEditorCallback((id, type, param) -> calls.add(id + type));
        facade.onResume();
        draw(view, 1080, 2340);
        touch(view, MotionEvent.ACTION_DOWN, 660, 660);
        touch(view, MotionEvent.ACTION_UP, 660, 660);
        run(10000, () -> !calls.isEmpty());
        assertEquals("0{\"bind\":\"photo\"}", calls.get(0));

        // The drag must wait until the 100-pixel image is loaded, as bmp_width shows.
        run(10000, () -> root.getVariableNumber("photo.bmp_width") == 100);
        touch(view, MotionEvent.ACTION_DOWN, 10, 10);
        touch(view, MotionEvent.ACTION_MOVE, 30, 30);
        touch(view, MotionEvent.ACTION_UP, 30, 30);
        // The session's edits go to a temporary config named by the root's path hash until they
        // are applied.
        File temp = new File(editDir, root.getFormattedXmlPathHashCode() + "_temp_editconfig/editconfig");
        handled(root);
        saved(root);
        // Dragging from (10, 10) to (30, 30) moves the image by 20 each way, saved as an identity
        // matrix with translation 20, 20; entries are stored as name_key<:>value<gg>.
        assertTrue(read(temp).contains("photo_matrix<:>1.0, 0.0, 20.0, 0.0, 1.0, 20.0, 0.0, 0.0, 1.0<gg>"));

        // A picked source replaces the src and clears the matrix, so the drag is dropped.
        facade.callResult(0, "{\"bind\":\"photo\",\"src\":\"pick.png\"}", null);
        saved(root);
        assertTrue(read(temp).contains("photo_src<:>pick.png<gg>"));
        assertTrue(read(temp).contains("photo_matrix<:><gg>"));
        assertTrue(facade.isEdited());

        // Applying moves the config to the _editconfig folder, stores page 1, and removes the
        // temporary folder.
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
        // Besides the plain manifest, the landscape root loads manifest_2560.xml (o = 1) and the
        // portrait root manifest_1600.xml (o = 2), whose notification Var reaches the states.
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
        // In landscape the container holds only the landscape root's view.
        assertSame(pad.getLandRoot().getBasekeyguardView(), view.getChildAt(0));

        // After the configuration change the container swaps in the portrait view, still holding a
        // single child.
        RuntimeEnvironment.setQualifiers("+port");
        view.dispatchConfigurationChanged(app.getResources().getConfiguration());
        assertEquals(1, view.getChildCount());
        assertSame(pad.getPortraitRoot().getBasekeyguardView(), view.getChildAt(0));
        facade.cleanUp();
    }

    // J12 rules: the manifest is chosen by screen ratio (the nearest of 20/19.3/19/18:9 from 2:1 up), then by locale.
    @Test
    public void manifestVariantFollowsScreenRatioAndLocale() throws Exception {
        String[] all = {"manifest.xml", "18_9_manifest.xml", "19_9_manifest.xml", "19.3_9_manifest.xml", "20_9_manifest.xml"};
        // The default 1080 x 2340 screen picks 20_9 from the full set; with 20_9 missing it falls
        // to 19.3_9, and with only 18_9 it takes that.
        assertEquals(4, chosen(all));
        assertEquals(3, chosen("manifest.xml", "18_9_manifest.xml", "19_9_manifest.xml", "19.3_9_manifest.xml"));
        assertEquals(1, chosen("manifest.xml", "18_9_manifest.xml"));
        // 360 x 760 dp is 1080 x 2280 pixels, exactly 19:9, so 19_9 is chosen; 360 x 640 dp is
        // 16:9, below 2:1, so the plain manifest is used.
        RuntimeEnvironment.setQualifiers("+w360dp-h760dp");
        assertEquals(2, chosen(all));
        RuntimeEnvironment.setQualifiers("+w360dp-h640dp");
        assertEquals(0, chosen(all));
        RuntimeEnvironment.setQualifiers("+zh-rCN");
        // The locale prefers manifest_zh_CN, then manifest_zh, then the plain one.
        assertEquals(2, chosen("manifest.xml", "manifest_zh.xml", "manifest_zh_CN.xml"));
        assertEquals(1, chosen("manifest.xml", "manifest_zh.xml"));
        // A zip without a manifest and a zip path that does not exist both give no view.
        assertNull(facade().getKeyguardView(themeZip("images/a.png", png(1, 1, Color.RED)).getAbsolutePath()));
        assertNull(facade().getKeyguardView(new File(tmp.getRoot(), "none.zip").getAbsolutePath()));
    }

    // J12 rules: an image is taken from the device's density folder as it is; else from the nearest other folder
    // (higher first), images/ or the zip root, scaled from the theme's density to the screen's.
    @Test
    public void imagesFallBackAcrossDensitiesAndScale() throws Exception {
        // The density is forced to xxhdpi, so drawable-xxhdpi is the device's folder.
        ReflectionHelpers.setStaticField(ResourceLoader.class, "mCurrentDensityDpiType", ResourceLoader.DENSITY_TYPE_XXHIGH);
        ReflectionHelpers.setStaticField(ResourceLoader.class, "mCurrentDensityName", "drawable-xxhdpi");
        File zip = themeZip("manifest.xml", theme("screenWidth=\"540\"", ""),
                "images/drawable-xxhdpi/a.png", png(4, 4, Color.RED), "images/drawable-xhdpi/a.png", png(8, 8, Color.RED),
                "images/drawable-xhdpi/b.png", png(4, 4, Color.RED), "images/drawable-xxxhdpi/b.png", png(6, 6, Color.RED),
                "images/drawable-hdpi/c.png", png(4, 4, Color.RED), "images/c.png", png(5, 5, Color.RED),
                "images/d.png", png(3, 3, Color.RED), "e.png", png(2, 2, Color.RED));
        BaseKeyguardFacade facade = facade();
        facade.getKeyguardView(zip.getAbsolutePath());
        ResourceManager resources = root(facade).getResourceManager();
        assertEquals(4, resources.getBitmap("a.png", 0).getWidth());
        // a.png comes from xxhdpi unscaled (4); b.png takes xxxhdpi over xhdpi as the higher, 6 x
        // 2 = 12; c.png hdpi 4 becomes 8, ahead of images/c.png; d.png from images/ and e.png from
        // the root are doubled too.
        assertEquals(12, resources.getBitmap("b.png", 0).getWidth());
        assertEquals(8, resources.getBitmap("c.png", 0).getWidth());
        assertEquals(6, resources.getBitmap("d.png", 0).getWidth());
        assertEquals(4, resources.getBitmap("e.png", 0).getWidth());
        // An image found nowhere gives null.
        assertNull(resources.getBitmap("f.png", 0));
        facade.cleanUp();
    }

    // J12 rules: string files follow the locale (lang_COUNTRY, then lang, then plain); description.xml tags are read
    // at any depth, and a bad widget list or a missing tag leaves only that part empty.
    @Test
    @Config(qualifiers = "+zh-rCN")
    public void stringsFollowTheLocaleAndDescriptionPartsAreOptional() throws Exception {
        // values_zh_CN beats values; strings_zh beats strings because no strings_zh_CN exists;
        // description.xml has titles nested one level down, an invalid widget list, and no engine
        // version.
        File zip = themeZip("manifest.xml", theme("", ""),
                "values/strings.xml", "<strings><string name=\"a\" value=\"plain\"/></strings>",
                "values_zh_CN/strings.xml", "<strings><string name=\"a\" value=\"cn\"/></strings>",
                "strings/strings.xml", "<r><string name=\"t\">plain</string></r>",
                "strings/strings_zh.xml", "<r><string name=\"t\">zh</string><string name=\"u\"></string></r>",
                "description.xml", "<d><info><titles>T</titles></info><extra_widgetExtra>[not json</extra_widgetExtra></d>");
        BaseKeyguardFacade facade = facade();
        facade.getKeyguardView(zip.getAbsolutePath());
        EngineWidgetRoot root = root(facade);
        assertEquals("cn", EngineUtils.getStringValue("a", root.getVariables()));
        assertEquals("zh", root.getStringValue("t"));
        // An empty string element and a missing name both read as "".
        assertEquals("", root.getStringValue("u"));
        assertEquals("", root.getStringValue("v"));
        assertEquals("T", root.getWidgetResName());
        assertNull(root.getWidgetExtraBeanList());
        assertNull(root.getEngineVersion());
        facade.cleanUp();
    }

    // J12 rules: a resume while the screen is off is held back; the host's keyguard info sets the unread counts and the
    // screen size in design units, unless it carries a pre-hide flag; after cleanUp the facade has no state.
    @Test
    public void keyguardInfoAndScreenOffRules() throws Exception {
        BaseKeyguardFacade facade = facade();
        facade.getKeyguardView(themeZip("manifest.xml", theme("screenWidth=\"540\"", "")).getAbsolutePath());
        EngineWidgetRoot root = root(facade);
        // With the device not interactive, onResume leaves the view inactive; once interactive,
        // the same call activates it.
        shadowOf(app.getSystemService(PowerManager.class)).setIsInteractive(false);
        facade.onResume();
        assertFalse(root.getBasekeyguardView().getCurrentState());
        shadowOf(app.getSystemService(PowerManager.class)).setIsInteractive(true);
        facade.onResume();
        assertTrue(root.getBasekeyguardView().getCurrentState());

        // The counts apply only with unread_info_changed, and the size only with
        // screen_height_changed; 1080 x 2000 pixels on a theme 540 wide is 540 x 1000 design
        // units.
        Bundle info = new Bundle();
        info.putBoolean("unread_info_changed", true);
        info.putInt("call_missed_count", 2);
        info.putInt("sms_unread_count", 3);
        info.putBoolean("screen_height_changed", true);
        info.putInt("screen_width", 1080);
        info.putInt("screen_height", 2000);
        facade.onKeyguardInfoChange(info);
        assertEquals(2, root.getVariableNumber("call_missed_count"), 0);
        assertEquals(3, root.getVariableNumber("sms_unread_count"), 0);
        assertEquals(540, root.getVariableNumber("screen_width"), 0);
        assertEquals(1000, root.getVariableNumber("screen_height"), 0);
        info.putInt("call_missed_count", 5);
        // With pre_hide_keyguard set the whole info is ignored, so the missed count stays 2
        // instead of 5.
        info.putBoolean("pre_hide_keyguard", true);
        facade.onKeyguardInfoChange(info);
        assertEquals(2, root.getVariableNumber("call_missed_count"), 0);

        facade.cleanUp();
        // After cleanUp a resume builds nothing: the root and states stay null.
        facade.onResume();
        assertNull(root(facade));
        assertNull(facade.getKeyguardStates());
    }

    // J13 rules: only "dark" or "light" reach the host; the resume trigger waits for the view's resume; a negative
    // delay starts the activity without animation; an unlock without strPara starts nothing.
    @Test
    public void hostSignalRules() throws Exception {
        BaseKeyguardFacade facade = facade();
        // "Dark" is not exactly "dark" or "light", so no signal 4 is sent; the only signal at load
        // is (3, false), as supportPressureSense is absent.
        facade.getKeyguardView(themeZip("manifest.xml", theme("faceUnlockColor=\"Dark\"", "<ExternalCommands><Trigger action=\"resume\">"
                + "<ExternCommand command=\"unlock\" numPara=\"-1\" strPara=\"'com.example.OPEN'\"/></Trigger></ExternalCommands>")).getAbsolutePath());
        run(200, () -> false);
        assertTrue(hasSignal(3, false));
        // After 200 ms without a resume, the resume trigger still has not run.
        assertEquals(1, signals.size());
        facade.onResume();
        run(10000, () -> hasSignal(0));
        // Index 1 is the intent signal, which follows the load signal; numPara -1 adds
        // NO_ANIMATION to NO_HISTORY.
        Intent intent = (Intent) signals.get(1)[1];
        assertEquals(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NO_ANIMATION, intent.getFlags());
        assertTrue(hasSignal(0));
        facade.cleanUp();

        signals.clear();
        facade = facade();
        // Without strPara the unlock still sends (0) but no (1, intent).
        facade.getKeyguardView(themeZip("manifest.xml", theme("", "<ExternalCommands><Trigger action=\"resume\">"
                + "<ExternCommand command=\"unlock\"/></Trigger></ExternalCommands>")).getAbsolutePath());
        facade.onResume();
        run(10000, () -> hasSignal(0));
        assertTrue(hasSignal(0));
        assertFalse(signals.stream().anyMatch(s -> (Integer) s[0] == 1));
        facade.cleanUp();
    }

    // J14 rules: a touch outside the Button runs nothing; a press released outside runs the cancel triggers, not the
    // up ones; keys other than the gamepad's are not passed on; a press moved out, lifted, cancelled or paused before
    // the long-press timeout runs no long trigger.
    @Test
    public void touchRulesOfTheButton() throws Exception {
        // Without screenWidth the touches are taken at face value here: (50, 50) is outside the
        // Button, while (150, 150) is inside it.
        File zip = themeZip("manifest.xml", theme("", "<Button x=\"100\" y=\"100\" w=\"100\" h=\"100\"><Triggers>"
                + "<Trigger action=\"long\"><VariableCommand name=\"longs\" expression=\"#longs+1\"/></Trigger>"
                + "<Trigger action=\"down\"><VariableCommand name=\"downs\" expression=\"#downs+1\"/>"
                + "<VariableCommand name=\"pads\" expression=\"#pads+1\" isGamePadOn=\"true\"/></Trigger>"
                + "<Trigger action=\"up\"><VariableCommand name=\"ups\" expression=\"#ups+1\"/></Trigger>"
                + "<Trigger action=\"cancel\"><VariableCommand name=\"cancels\" expression=\"#cancels+1\"/></Trigger>"
                + "</Triggers></Button>"));
        BaseKeyguardFacade facade = facade();
        View view = facade.getKeyguardView(zip.getAbsolutePath());
        EngineWidgetRoot root = root(facade);
        facade.onResume();
        draw(view, 1080, 2340);
        touch(view, MotionEvent.ACTION_DOWN, 50, 50);
        touch(view, MotionEvent.ACTION_UP, 50, 50);
        // The press moved to (400, 400) and lifted there counts as a cancel: cancels 1, ups 0.
        touch(view, MotionEvent.ACTION_DOWN, 150, 150);
        touch(view, MotionEvent.ACTION_MOVE, 400, 400);
        touch(view, MotionEvent.ACTION_UP, 400, 400);
        run(10000, () -> root.getVariableNumber("cancels") == 1);
        // KEYCODE_A is not a gamepad key, so pads stays 0 after the wait.
        view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
        run(300, () -> false);
        synchronized (root) {
            assertEquals(1, root.getVariableNumber("downs"), 0);
            assertEquals(0, root.getVariableNumber("ups"), 0);
            assertEquals(1, root.getVariableNumber("cancels"), 0);
            assertEquals(0, root.getVariableNumber("pads"), 0);
        }
        // A press ended by an up or a cancel before the timeout runs no long trigger.
        for (int end : new int[] {MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL}) {
            touch(view, MotionEvent.ACTION_DOWN, 150, 150);
            touch(view, end, 150, 150);
            handled(root);
        }
        touch(view, MotionEvent.ACTION_DOWN, 150, 150);
        handled(root);
        // Pausing while the press is held also stops the long trigger, so longs stays 0 after the
        // timeout.
        facade.onPause();
        longPressTimeOver(root);
        assertEquals(0, root.getVariableNumber("longs"), 0);
        facade.cleanUp();
    }

    // J15 rules: an edit session starts from the applied choices; results other than a picked source are ignored;
    // deleting drops only the session; a later view opens once on the applied page; no pagecount gives -1.
    @Test
    public void editSessionsStartFromTheAppliedChoices() throws Exception {
        File zip = themeZip("manifest.xml", theme("", ""));
        Bundle edit = new Bundle();
        edit.putBoolean(EditorConstants.IS_EDITMODE, true);
        // The session opens on page 1, and applyEditMode(-1) below keeps that page as the stored
        // one.
        edit.putInt(EditorConstants.CURRENT_PAGEID, 1);
        FtKeyguardFacade editor = (FtKeyguardFacade) facade();
        editor.getKeyguardView(zip.getAbsolutePath(), edit);
        String hash = root(editor).getFormattedXmlPathHashCode();
        File temp = new File(editDir, hash + "_temp_editconfig/editconfig");
        File saved = new File(editDir, hash + "_editconfig");
        // A comma-separated bind gives the source to each listed name, duplicates included.
        editor.callResult(0, "{\"bind\":\"a,b,a\",\"src\":\"s1.png\"}", null);
        saved(root(editor));
        assertTrue(read(temp).contains("b_src<:>s1.png<gg>"));
        editor.applyEditMode(-1);
        assertEquals("1", read(new File(saved, "editpageid")));
        editor.cleanUp();

        editor = (FtKeyguardFacade) facade();
        editor.getKeyguardView(zip.getAbsolutePath(), edit);
        // The second session starts from the applied choices, so a_src is already in its temporary
        // config.
        assertTrue(read(temp).contains("a_src<:>s1.png<gg>"));
        // A result with id 1, and a result with id 0 but no src, are both ignored, so nothing
        // counts as edited.
        editor.callResult(1, "{\"bind\":\"c\",\"src\":\"s2.png\"}", null);
        editor.callResult(0, "{\"bind\":\"c\"}", null);
        assertFalse(editor.isEdited());
        editor.callResult(0, "{\"bind\":\"c\",\"src\":\"s2.png\"}", null);
        saved(root(editor));
        assertTrue(read(temp).contains("c_src<:>s2.png<gg>"));
        assertTrue(editor.isEdited());
        // Deleting removes only the session's file; the applied config keeps its earlier entries
        // without c_src.
        editor.deleteEditMode();
        assertFalse(temp.exists());
        assertFalse(read(new File(saved, "editconfig")).contains("c_src"));
        // A theme without pagecount, and an empty path, both give -1.
        assertEquals(-1, editor.getPageCount(zip.getAbsolutePath()));
        assertEquals(-1, editor.getPageCount(""));
        editor.cleanUp();

        BaseKeyguardFacade facade = facade();
        facade.getKeyguardView(zip.getAbsolutePath());
        facade.onResume();
        // A view opened later starts on the applied page 1, and editpageid is deleted so this
        // happens only once.
        assertEquals(1, root(facade).getVariableNumber("current_pageid"), 0);
        assertFalse(new File(saved, "editpageid").exists());
        facade.cleanUp();
    }

    // J17 rules: a tablet theme needs both orientations' manifests; page counts are not given on tablets.
    @Test
    @Config(qualifiers = "w1280dp-h800dp-land-mdpi")
    public void tabletNeedsBothManifests() throws Exception {
        // Only the landscape manifest exists besides the plain one, so no view is built, and the
        // page count is -1 despite pagecount="2".
        File zip = themeZip("manifest.xml", theme("pagecount=\"2\"", ""), "manifest_2560.xml", theme("pagecount=\"2\"", ""));
        FtKeyguardFacade facade = (FtKeyguardFacade) facade();
        assertNull(facade.getKeyguardView(zip.getAbsolutePath()));
        assertEquals(-1, facade.getPageCount(zip.getAbsolutePath()));
    }

    /** The manifest a lock screen loads from these manifests, by its index here (each sets the Var "v" to it). */
    private int chosen(String... manifests) throws Exception {
        // Entries alternate name and content, and each manifest sets v to its own index.
        Object[] entries = new Object[manifests.length * 2];
        for (int i = 0; i < manifests.length; i++) {
            entries[2 * i] = manifests[i];
            entries[2 * i + 1] = theme("", "<Var name=\"v\" expression=\"" + i + "\"/>");
        }
        BaseKeyguardFacade facade = facade();
        facade.getKeyguardView(themeZip(entries).getAbsolutePath());
        int chosen = (int) root(facade).getVariableNumber("v");
        // The facade is cleaned up so each call starts from no loaded theme.
        facade.cleanUp();
        return chosen;
    }

    /** Delivers a touch to the view, as the lock screen's window does. */
    private static void touch(View view, int action, float x, float y) {
        // Each event has down and event time 0 and no meta state; the view passes it on as a
        // window would.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    /** Lets twice the long-press timeout pass on the main thread, where a held press's long triggers run. */
    private static void longPressTimeOver(EngineWidgetRoot root) {
        // Holding the root's lock keeps the render thread from handling touches or ticking while
        // the main looper jumps past the timeout.
        synchronized (root) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2 * ViewConfiguration.getLongPressTimeout()));
        }
    }

    /** Waits until the render thread has handled the queued touches (it handles each under the root's lock). */
    private static void handled(EngineWidgetRoot root) throws Exception {
        BaseRendererController controller = ReflectionHelpers.getField(root, "mController");
        // Polls until the controller's touch queue is empty; taking the root's lock afterwards
        // waits out the handling of the last touch, which runs under the same lock.
        run(10000, () -> !controller.hasPendingTouch());
        synchronized (root) {
            controller.hasPendingTouch();
        }
    }

    /** Lets the edit session's pending saves finish: its config file is written on the preferences' own thread. */
    private static void saved(EngineWidgetRoot root) {
        String dir = EditModeUtils.PathHelper.getBaseDir() + root.getFormattedXmlPathHashCode() + "_temp_editconfig/";
        // The preferences instance for the session's temporary config directory owns a
        // HandlerThread; idling its looper runs the queued writes before the file is read.
        HandlerThread thread = ReflectionHelpers.getField(ValueSharedPreferences.getInstance(dir, "editconfig"), "thread");
        shadowOf(thread.getLooper()).idle();
    }

    /** A file's text, or "" when it is missing. */
    private static String read(File file) {
        String text = FileUtil.readFileToString(file.getAbsolutePath());
        // A missing file thus reads as "", so contains checks just fail.
        return text == null ? "" : text;
    }

    /** Whether the callback got exactly these arguments. */
    private boolean hasSignal(Object... args) {
        // Arrays.equals needs the same length and equal elements in order, so hasSignal(0) matches
        // only a one-element {0}.
        return signals.stream().anyMatch(s -> java.util.Arrays.equals(s, args));
    }
}
