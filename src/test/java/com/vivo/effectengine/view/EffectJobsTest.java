/*
 * Exercises the lock-screen effect widgets end to end. Each test writes a theme manifest and its
 * images, shows it through the facade with lock or show, and drives it with touches or sensor
 * events; each touch returns only once the engine's render thread has handled it. Results are read
 * from drawn pixels, from engine variables and from private fields read by reflection through get.
 * Each lock call replaces facade, view and root, so a test's reads always refer to the lock screen
 * it showed last. Where other threads update the state, run is given a 10000 limit and a condition
 * before the test asserts.
 */
package com.vivo.effectengine.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.opengl.Matrix;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.vivo.effectengine.facade.FtKeyguardFacade;
import com.vivo.effectengine.keyguard.layer.LayerFrame;
import com.vivo.effectengine.keyguard.layer.MultiLayerView;
import com.vivo.effectengine.keyguard.opengl.render.ParticleHandRender;
import com.vivo.effectengine.keyguard.opengl.render.ParticleRender;
import com.vivo.effectengine.keyguard.opengl.render.RainRender;
import com.vivo.effectengine.keyguard.opengl.render.SnowRender;
import com.vivo.effectengine.keyguard.opengl.view.KeyguardGLView;
import com.vivo.effectengine.keyguard.parallax.ParallaxTextureView;
import com.vivo.effectengine.keyguard.parallax.ScaleParallaxRender;
import com.vivo.effectengine.view.particle.ParticleScatterView;
import com.vivo.effectengine.view.particle.ParticleView;

import org.junit.Test;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import app.render.Camera;
import app.render.VRImageView;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.IntStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The effect jobs J30–J32, each started from the lock-screen facade on a theme zip. */
public class EffectJobsTest extends LockScreenTest {
    // J30: a MeshImage follows a drag and its Translation animator brings it back on release, a Scale
    // animator pulls it to its centre, a Rotate animator turns it about its centre; WaterWallpaper ripples
    // where the finger lifts
    @Test
    public void meshImageAndWaterWallpaperMoveOnTouch() throws Exception {
        // The water wallpaper covers the whole 1080 x 2340 screen with a 10 x 10 mesh. The three
        // 400-wide MeshImages are placed apart so that each touch below lands on only one of them.
        lock("<Lockscreen screenWidth=\"1080\">"
                + "<WaterWallpaper name=\"water\" src=\"m.png\" x=\"0\" y=\"0\" w=\"1080\" h=\"2340\" xmesh=\"10\" ymesh=\"10\" torsion=\"2\"/>"
                + "<MeshImage name=\"drag\" src=\"m.png\" x=\"100\" y=\"100\" w=\"400\" h=\"400\" mesh=\"4,4\">"
                + "<Translation duration=\"300\" values=\"1,0\" factor=\"0\"/></MeshImage>"
                + "<MeshImage name=\"zoom\" src=\"m.png\" x=\"600\" y=\"100\" w=\"400\" h=\"400\" mesh=\"4,4\">"
                + "<Scale duration=\"300\" values=\"1,0.5\"/></MeshImage>"
                + "<MeshImage name=\"turn\" src=\"m.png\" x=\"600\" y=\"600\" w=\"400\" h=\"200\" mesh=\"4,4\">"
                + "<Rotate duration=\"300\" values=\"0,90\"/></MeshImage></Lockscreen>", "images/m.png", png(40, 40, Color.BLUE));
        // the finger lifts at (700, 1800): cell (6, 7) of the 108 x 234 cells rises 2 * 20 * density 3 * 1.5
        Object water = root.findWidget("water");
        // The render thread writes into this same array object, so the loop below sees new heights
        // without reading the field again.
        int[][] heights = get(water, "waveHeights");
        assertEquals(0, heights[6][7]);
        // The events are dispatched directly rather than through touch, because send would wait on
        // the controller; the polling loop below does the waiting instead.
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            view.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, 700, 1800, 0));
        }
        // the render thread handles it; the main looper stays still, so no ripple step or random drop comes between
        for (int i = 0; i < 250 && heights[6][7] == 0; i++) {
            Thread.sleep(20);
        }
        // Following the comment above: 2 * 20 = 40, 40 * 3 = 120 and 120 * 1.5 = 180.
        assertEquals(180, heights[6][7]);
        float[] mesh = get(water, "meshVertices");
        // xmesh 10 gives 11 vertices a row, so vertex (col 6, row 7) starts at float (7 * 11 + 6)
        // * 2. Its rest position is (6 * 108, 7 * 234) = (648, 1638).
        run(10000, () -> mesh[(7 * 11 + 6) * 2] != 648f);
        assertTrue(mesh[(7 * 11 + 6) * 2] > 648f && mesh[(7 * 11 + 6) * 2 + 1] > 1638f); // pushed away from the centre

        // With mesh 4,4 there are 5 x 5 vertices spaced 100 apart in the 400 x 400 widget, so
        // floats 24 and 25 are vertex 12, the middle one at (200, 200).
        float[] drag = get(root.findWidget("drag"), "meshVertices");
        // (300, 300) lies inside the widget, which spans 100 to 500 on both axes.
        touch(MotionEvent.ACTION_DOWN, 300, 300);
        touch(MotionEvent.ACTION_MOVE, 340, 320);
        assertEquals(240f, drag[24], 0f); // the centre vertex (200, 200), dragged by (40, 20)
        assertEquals(220f, drag[25], 0f);
        // x 600 is past the widget's right edge at 500.
        touch(MotionEvent.ACTION_MOVE, 600, 320); // outside the widget: not applied
        touch(MotionEvent.ACTION_MOVE, 360, 320);
        // 240 plus (360 - 340) = 260; the rejected point at 600 adds nothing.
        assertEquals(260f, drag[24], 0f); // back inside: only the way from the last accepted point is added
        touch(MotionEvent.ACTION_UP, 360, 320);
        // After release the Translation animator returns every vertex to its rest position, so the
        // middle is back at 200 and the corner at 0.
        run(10000, () -> drag[24] == 200f);
        assertEquals(200f, drag[25], 0f);
        assertEquals(0f, drag[0], 0f);

        float[] zoom = get(root.findWidget("zoom"), "meshVertices");
        // (800, 300) is the middle of the zoom widget, which spans x 600 to 1000 and y 100 to 500.
        tap(800, 300);
        // The Scale values 1,0.5 move the corner (0, 0) halfway to the centre (200, 200), giving
        // (100, 100), while the centre itself stays at 200.
        run(10000, () -> zoom[0] == 100f);
        assertEquals(100f, zoom[1], 0f); // the corner halfway to the centre
        assertEquals(200f, zoom[24], 0f);

        float[] turn = get(root.findWidget("turn"), "meshVertices");
        // (800, 700) is the middle of the 400 x 200 turn widget, whose local centre is (200, 100).
        tap(800, 700);
        // The corner is offset (-200, -100) from the centre; turning that by 90 degrees gives
        // (100, -200), which puts the corner at (300, -100). Vertex 12, the centre, stays at (200,
        // 100).
        run(10000, () -> Math.abs(turn[0] - 300f) < 0.01f); // the corner (0, 0) a quarter turn about (200, 100)
        assertEquals(-100f, turn[1], 0.01f);
        assertEquals(200f, turn[24], 0.01f);
        assertEquals(100f, turn[25], 0.01f);
    }

    // J30: RotateView twists its mesh around the finger and unlocks when it has closed; Paint clears
    // its cover where the finger went and fires its Trigger
    @Test
    public void rotateViewUnlocksAndPaintClearsCover() throws Exception {
        // The Paint cover spans x 100 to 500 and y 1500 to 1800, below the RotateView's 1200-high
        // area. Its Trigger adds 1 to scratched on finger up, so a single stroke should make it
        // exactly 1.
        lock("<Lockscreen screenWidth=\"1080\"><Var name=\"scratched\" expression=\"0\" const=\"true\"/>"
                + "<RotateView name=\"rot\" src=\"m.png\" x=\"0\" y=\"0\" w=\"1080\" h=\"1200\" meshx=\"10\" meshy=\"10\" speedOfDistance=\"50\" speedOfAngel=\"10\"/>"
                + "<Paint name=\"card\" x=\"100\" y=\"1500\" w=\"400\" h=\"300\" color=\"#FF808080\" weight=\"40\">"
                + "<Trigger action=\"up\"><VariableCommand name=\"scratched\" expression=\"#scratched + 1\"/></Trigger></Paint>"
                + "</Lockscreen>", "images/m.png", png(40, 40, Color.BLUE));
        // The first child of the keyguard view group that is a FuntouchKeyguardView; it is drawn
        // offscreen so the test can read its pixels.
        View keyguard = child(FuntouchKeyguardView.class);
        touch(MotionEvent.ACTION_DOWN, 200, 1600);
        touch(MotionEvent.ACTION_MOVE, 400, 1600);
        draw(keyguard, 1080, 2340);
        touch(MotionEvent.ACTION_UP, 400, 1600);
        Bitmap frame = draw(keyguard, 1080, 2340);
        // (300, 1600) lies on the stroke from 200 to 400 and is fully transparent. (300, 1750) is
        // 150 px below the stroke and keeps the grey cover colour.
        assertEquals(0, frame.getPixel(300, 1600));
        assertEquals(0xFF808080, frame.getPixel(300, 1750));
        assertEquals(1, root.getVariableNumber("scratched"), 0);

        // (540, 600) is the centre of the RotateView. The test then waits until the recorded
        // signals include a first argument of 0.
        touch(MotionEvent.ACTION_DOWN, 540, 600);
        run(10000, () -> signals.stream().anyMatch(args -> (int) args[0] == 0));
        assertTrue(signals.stream().anyMatch(args -> (int) args[0] == 0)); // STATE_UNLOCK
        float[] radii = get(root.findWidget("rot"), "radii");
        // Both the first and the last radius must have shrunk below 30 once the mesh has closed.
        assertTrue(radii[0] < 30 && radii[radii.length - 1] < 30);
    }

    // J30: in edit mode a GestureImage is dragged and pinched (its matrix is saved for the editor) and an
    // InputMask tap reaches the editor callback with its bind
    @Test
    public void editModeGestureImageAndInputMask() throws Exception {
        // The config bundle reaches getKeyguardView through show; lock always passes an empty
        // Bundle, so edit mode needs show directly.
        Bundle edit = new Bundle();
        edit.putBoolean("IS_EDITMODE", true);
        show(themeZip("manifest.xml", "<Lockscreen screenWidth=\"1080\">"
                + "<Image name=\"photo\" editable=\"true\" src=\"p.png\" x=\"100\" y=\"100\" w=\"400\" h=\"400\"/>"
                + "<InputMask name=\"mask\" bind=\"photo\" x=\"600\" y=\"100\"/></Lockscreen>",
                "images/p.png", png(800, 800, Color.RED)), edit);
        // The callback records only its type argument, which here carries the JSON with the mask's
        // bind.
        List<String> editor = new ArrayList<>();
        ((FtKeyguardFacade) facade).setEditorCallback((id, type, param) -> editor.add(type));
        // The mask is placed at (600, 100), so (660, 160) falls on it rather than on the photo.
        tap(660, 160);
        assertEquals("[{\"bind\":\"photo\"}]", editor.toString());

        // A one-finger drag of (40, 20) leaves a pure translation. The saved value is the 3 x 3
        // matrix written row by row, with 40 and 20 in the last column.
        touch(MotionEvent.ACTION_DOWN, 300, 300);
        touch(MotionEvent.ACTION_MOVE, 340, 320);
        touch(MotionEvent.ACTION_UP, 340, 320);
        String saved = root.getEditModeConfig().getValueFromFile("photo_matrix", root.getFormattedXmlPathHashCode());
        assertEquals("1.0, 0.0, 40.0, 0.0, 1.0, 20.0, 0.0, 0.0, 1.0", saved);

        // two fingers 200 apart spread to 400: twice the size about their middle, (200, 200) in the image
        pinch(MotionEvent.ACTION_DOWN, 200, 400);
        // The pointer index 1 is shifted into the action, so this POINTER_DOWN belongs to the
        // second finger.
        pinch(MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 200, 400);
        pinch(MotionEvent.ACTION_MOVE, 100, 500);
        pinch(MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 100, 500);
        saved = root.getEditModeConfig().getValueFromFile("photo_matrix", root.getFormattedXmlPathHashCode());
        // The pivot is the fingers' midpoint (300, 300) minus the widget origin (100, 100), that
        // is (200, 200). Moving the old translation (40, 20) by -200 gives (-160, -180); scaling
        // by 2 gives (-320, -360); moving back by 200 gives (-120, -160).
        assertEquals("2.0, 0.0, -120.0, 0.0, 2.0, -160.0, 0.0, 0.0, 1.0", saved);
    }

    /** Two fingers at (x0, 300) and (x1, 300); a DOWN has only the first. */
    private void pinch(int action, float x0, float x1) throws Exception {
        // Only a DOWN carries a single pointer; every other action given to pinch reports both
        // fingers.
        int count = action == MotionEvent.ACTION_DOWN ? 1 : 2;
        MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] at = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            ids[i] = new MotionEvent.PointerProperties();
            ids[i].id = i;
            at[i] = new MotionEvent.PointerCoords();
            at[i].x = i == 0 ? x0 : x1;
            at[i].y = 300;
        }
        // After the pointer arrays come metaState 0, buttonState 0, x and y precision 1, deviceId
        // 0, edgeFlags 0, source 0 and flags 0.
        send(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, count, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    // J31: ParticleView dots follow the finger and shrink away; a tap scatters a ParticleScatter image
    // into particles of its colours (the image is then gone), and an Item scatter with start="1" runs at once
    @Test
    public void particlesFollowTapsAndScatter() throws Exception {
        // The 20 x 20 red image feeds both ParticleScatters. The items scatter has start="1", so
        // it animates without any touch.
        lock("<Lockscreen screenWidth=\"1080\" frameRate=\"30\">"
                + "<ParticleView radius=\"40\" speedSec=\"0.001\" speedReduce=\"10\" color=\"#FF00FF00\"/>"
                + "<ParticleScatter name=\"ps\" src=\"red.png\" x=\"100\" y=\"100\" w=\"200\" h=\"200\" radius=\"10\"/>"
                + "<ParticleScatter name=\"items\" controlMode=\"1\" start=\"1\" centerX=\"540\" centerY=\"1500\" style=\"5\">"
                + "<Item src=\"red.png\" width=\"20\" height=\"20\" number=\"16\"/></ParticleScatter>"
                + "</Lockscreen>", "images/red.png", png(20, 20, Color.RED));
        ParticleScatterView items = (ParticleScatterView) root.findWidget("items");
        // Waits until the items animator has reached its last fraction before the particle grid is
        // inspected.
        run(10000, () -> items.mValueAnimator.getAnimatedFraction() == 1f);
        assertEquals(1f, items.mValueAnimator.getAnimatedFraction(), 0f);
        assertEquals(4, ((Object[][]) get(items, "mParticleItems"))[3].length);

        ParticleScatterView scatter = (ParticleScatterView) root.findWidget("ps");
        View keyguard = child(FuntouchKeyguardView.class);
        // The scatter image must be loaded before the red pixel check can pass.
        run(10000, () -> get(scatter, "mCurrentBitmap") != null);
        assertEquals(Color.RED, draw(keyguard, 1080, 2340).getPixel(150, 150));
        tap(150, 150);
        run(10000, () -> scatter.mValueAnimator.getAnimatedFraction() == 1f);
        Object[][] grid = get(scatter, "mParticleItems");
        assertEquals(10, grid.length);
        assertEquals(Color.RED, (int) get(grid[3][4], "color"));
        // After the scatter finishes, the image is no longer drawn at (150, 150).
        assertEquals(0, draw(keyguard, 1080, 2340).getPixel(150, 150));

        // At this point exactly one ParticleView dot is expected.
        ParticleView dots = child(ParticleView.class);
        List<?> particles = get(dots, "mParticles");
        assertEquals(1, particles.size());
        assertEquals(40f, (float) get(particles.get(0), "radiusX"), 0f);
        draw(dots, 1080, 2340);
        // Each draw takes 10 from the radius, per speedReduce: 40 becomes 30, and three more draws
        // bring it to 0. The empty list shows that a dot at 0 is removed.
        assertEquals(30f, (float) get(particles.get(0), "radiusX"), 0f);
        for (int i = 0; i < 3; i++) {
            draw(dots, 1080, 2340);
        }
        assertTrue(particles.isEmpty());
    }

    // J31: DropPhysicalView items fall in their group and wrap at its edge, take the alpha and size of
    // the zone they are in, and a tap on one fires its Trigger
    @Test
    public void dropsFallWrapAndFireTriggers() throws Exception {
        // The %s slots take velocityY, x and y in that order. With every isRandom false, each item
        // starts at a known place and speed.
        String still = "<Velocity isRandom=\"false\" velocityX=\"0\" velocityY=\"%s\"/><Angle isRandom=\"false\"/>"
                + "<AngleVelocity isRandom=\"false\"/><Position isRandom=\"false\" xCoordinate=\"%s\" yCoordinate=\"%s\"/>";
        // The group spans y 1000 to 1400. Its Alpha zone fades from 0 to 255 over 1000 to 1100,
        // and its Size zone doubles items there.
        lock("<Lockscreen screenWidth=\"1080\" frameRate=\"30\"><Var name=\"hits\" expression=\"0\" const=\"true\"/>"
                + "<DropPhysicalView name=\"drops\" width=\"1080\" height=\"2340\" airDensity=\"100\">"
                + "<ItemGroup x=\"0\" y=\"1000\" width=\"1080\" height=\"400\">"
                + "<Alpha x=\"0\" y=\"1000\" width=\"1080\" height=\"100\" direction=\"down\" alphaStart=\"0\" alphaEnd=\"255\"/>"
                + "<Size x=\"0\" y=\"1000\" width=\"1080\" height=\"100\" sizeStart=\"2\" sizeEnd=\"2\"/>"
                + "<Item count=\"1\" src=\"d.png\">" + String.format(still, 0, 540, 1050)
                + "<Trigger action=\"up\"><VariableCommand name=\"hits\" expression=\"#hits + 1\"/></Trigger></Item>"
                + "<Item count=\"2\" src=\"d.png\">" + String.format(still, 50, 100, 1200) + "</Item>"
                + "</ItemGroup></DropPhysicalView></Lockscreen>", "images/d.png", png(10, 10, Color.RED));
        View keyguard = child(FuntouchKeyguardView.class);
        Object group = ((List<?>) get(root.findWidget("drops"), "mItemGroupList")).get(0);
        // This is the first particle of the second Item, the one with velocity 50 starting at
        // (100, 1200).
        Object falling = ((List<?>) get(((List<?>) get(group, "items")).get(1), "particles")).get(0);
        float y;
        boolean wrapped = false;
        for (int i = 0; i < 40; i++) {
            Bitmap frame = draw(keyguard, 1080, 2340);
            if (i == 0) {
                // The still item sits at y 1050, halfway through the alpha zone, so its alpha is
                // about 255 / 2 = 127. Doubled from 10 px to 20 px, it covers x 547.
                int pixel = frame.getPixel(547, 1050); // the still item, drawn twice its size at half alpha
                assertEquals(127, Color.alpha(pixel), 1);
                assertEquals(255, Color.red(pixel), 1);
            }
            float before = get(falling, "positionY");
            // Each frame waits for the falling particle to move before checking that it is still
            // inside the group's 1000 to 1400 range.
            run(10000, () -> (float) get(falling, "positionY") != before);
            y = get(falling, "positionY");
            assertTrue(y >= 1000 && y <= 1400);
            // A smaller y than before can only mean the particle passed the group's bottom and
            // wrapped back toward its top.
            wrapped |= y < before;
        }
        assertTrue(wrapped);

        tap(540, 1050);
        assertEquals(1, root.getVariableNumber("hits"), 0);
        // (540, 1300) hits no item with a Trigger, so hits stays at 1.
        tap(540, 1300);
        assertEquals(1, root.getVariableNumber("hits"), 0);

        // the lock screen is torn down: the view's update thread ends
        Thread update = ((android.os.Handler) get(root.findWidget("drops"), "mHandler")).getLooper().getThread();
        facade.cleanUp();
        update.join(5000);
        assertFalse(update.isAlive());
    }

    // J32: the weather and finger GL effects sit above the keyguard view, step per frame and restart
    // when shown; MultiLayer switches a layer's image by key frame time and stops after its repeats
    @Test
    public void glLayersStepAndSwitchKeyFrames() throws Exception {
        for (String tag : new String[] {"SnowEffect", "RainEffect"}) {
            lock("<Lockscreen screenWidth=\"1080\"><" + tag + " count=\"4\" speed=\"0.5\"/></Lockscreen>");
            KeyguardGLView gl = child(KeyguardGLView.class);
            ParticleRender render = gl.getRenderer();
            assertTrue(tag.equals("SnowEffect") ? render instanceof SnowRender : render instanceof RainRender);
            // The renderer callbacks are called directly with null GL arguments, so frames advance
            // without a real GL surface.
            render.onSurfaceCreated(null, null);
            for (int i = 0; i < 8; i++) {
                render.onDrawFrame(null);
            }
            assertEquals(4, (int) get(render, "mCount"));
            for (float y : (float[]) get(render, "mY")) {
                assertTrue(y >= -1.05f && y <= 1.05f);
            }
            facade.onPause();
            // Pausing hides the GL view and empties the renderer's particles.
            assertEquals(View.GONE, gl.getVisibility());
            assertEquals(0, (int) get(render, "mCount"));
        }

        // Each key frame has its own colour, so each shown source can be told apart.
        byte[] f0 = png(8, 8, Color.RED), f1 = png(8, 8, Color.GREEN), f2 = png(8, 8, Color.BLUE);
        lock("<Lockscreen screenWidth=\"1080\"><ParticleFollowEffect count=\"30\"/>"
                + "<MultiLayer><Layer src=\"f0.png\" x=\"270\" y=\"0\" w=\"540\" h=\"1170\" repeat=\"2\">"
                + "<Layer-Source src=\"f0.png\" time=\"0\"/><Layer-Source src=\"f1.png\" time=\"400\"/>"
                + "<Layer-Source src=\"f2.png\" time=\"800\"/><Layer-Source src=\"f0.png\" time=\"1200\"/></Layer></MultiLayer></Lockscreen>",
                "images/f0.png", f0, "images/f1.png", f1, "images/f2.png", f2);
        ParticleHandRender hand = (ParticleHandRender) child(KeyguardGLView.class).getRenderer();
        touch(MotionEvent.ACTION_DOWN, 810, 600);
        touch(MotionEvent.ACTION_MOVE, 810, 585);
        // The upward move of 15 px gives the finger effect 3 particles. x 810 on the 1080-wide
        // screen is 810 / 540 - 1 = 0.5.
        assertEquals(3, (int) get(hand, "mCount"));
        assertEquals(0.5f, ((float[]) get(hand, "mX"))[0], 1e-4f);
        for (int i = 0; i < 60; i++) {
            // Sixty frames with no further touch are enough for all of the finger particles to
            // die.
            hand.onDrawFrame(null);
        }
        assertEquals(0, (int) get(hand, "mCount"));

        MultiLayerView layers = child(MultiLayerView.class);
        assertEquals(View.VISIBLE, layers.getVisibility());
        LayerFrame frame = ((List<LayerFrame>) get(layers, "mFrames")).get(0);
        assertEquals(0.5f, frame.getPosY(), 1e-4f);
        // Supplying a surface lets the layer start cycling its key frames.
        layers.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 1080, 2340);
        Set<String> shown = new LinkedHashSet<>();
        // The LinkedHashSet keeps the order in which sources first appear. The last key frame
        // reuses f0.png, so it adds nothing new. The loop stops once f2 has been seen and playing
        // has stopped after the two repeats.
        run(10000, () -> {
            if (!"".equals(get(frame, "mLastSourcePath"))) {
                shown.add(get(frame, "mLastSourcePath"));
            }
            return shown.contains("f2.png") && !(boolean) get(frame, "mPlaying");
        });
        assertEquals("[f0.png, f1.png, f2.png]", shown.toString());
        assertFalse(get(frame, "mPlaying"));
        facade.onPause();
        assertEquals(View.GONE, layers.getVisibility());
        // Resuming shows the layer again and restarts its playback.
        facade.onResume();
        assertEquals(View.VISIBLE, layers.getVisibility());
        run(10000, () -> get(frame, "mPlaying"));
        assertTrue(get(frame, "mPlaying"));
    }

    // J32: the WindowParallax camera follows the tilt from the accelerometer (ScaleParallax draws the same
    // layers with its zoom), and the VR panorama turns with the gyroscope and with drags
    @Test
    public void parallaxAndPanoramaFollowSensorsAndDrags() throws Exception {
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        Sensor gyroscope = ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE);
        // The shadow sensor manager must list both sensors so that the views can register for
        // them.
        shadowOf(sensors).addSensor(accelerometer);
        shadowOf(sensors).addSensor(gyroscope);
        String layers = "<Layer src=\"a.png\" x=\"0\" y=\"0\" w=\"1080\" h=\"2340\"/><Layer src=\"a.png\" x=\"270\" y=\"585\" w=\"540\" h=\"1170\"/>";
        for (String tag : new String[] {"WindowParallax", "ScaleParallax"}) {
            lock("<Lockscreen screenWidth=\"1080\"><" + tag + " posZ=\"-3;-1.5\" scale=\"0.2\">" + layers + "</" + tag + "></Lockscreen>",
                    "images/a.png", png(8, 8, Color.RED));
            ParallaxTextureView parallax = child(ParallaxTextureView.class);
            assertEquals(tag.equals("ScaleParallax"), parallax.mRender instanceof ScaleParallaxRender);
            assertEquals(View.VISIBLE, parallax.getVisibility());
            SurfaceTexture surface = new SurfaceTexture(0);
            parallax.getSurfaceTextureListener().onSurfaceTextureAvailable(surface, 1080, 2340);
            shadowOf(sensors).sendSensorEventToListeners(event(accelerometer, 0, SensorManager.GRAVITY_EARTH, 0), accelerometer);
            // The first event holds the device upright and sets the start; the second is tilted 30
            // degrees on both axes.
            shadowOf(sensors).sendSensorEventToListeners(event(accelerometer, 4.9033f, 8.4928f, 0), accelerometer); // tilted 30° both ways
            float[] projection = new float[16], look = new float[16], expected = new float[16];
            Matrix.orthoM(projection, 0, -1, 1, -1, 1, -20, 20);
            // The eye is 30 / 360 off-centre on x and y, and z is sqrt(10 - 2a²), so the eye
            // always stays sqrt(10) from the origin.
            Matrix.setLookAtM(look, 0, 30f / 360, 30f / 360, (float) Math.sqrt(10 - 2 * Math.pow(30f / 360, 2)), 0, 0, 0, 0, 1, 0);
            Matrix.multiplyMM(expected, 0, projection, 0, look, 0);
            float[] camera = get(parallax.mRender, "mCameraMatrix");
            // the GL thread rewrites the matrix every frame: a whole frame's matrix must match
            boolean[] follows = new boolean[1];
            // The lambda stores its result in follows[0], so the outcome of the last check is
            // still there after run returns.
            run(10000, () -> follows[0] = IntStream.range(0, 16).allMatch(i -> Math.abs(camera[i] - expected[i]) < 1e-4));
            assertTrue(follows[0]);
            facade.onPause();
            // Pausing unregisters the parallax view from the sensor manager.
            assertFalse(shadowOf(sensors).hasListener(parallax));
            // a destroyed surface ends its GL thread
            Thread glThread = get(parallax, "mGlThread");
            parallax.getSurfaceTextureListener().onSurfaceTextureDestroyed(surface);
            assertFalse(glThread.isAlive());
        }
        // without posZ the layers are still built, at the render's default depths
        lock("<Lockscreen screenWidth=\"1080\"><WindowParallax>" + layers + "</WindowParallax></Lockscreen>", "images/a.png", png(8, 8, Color.RED));
        ParallaxTextureView parallax = child(ParallaxTextureView.class);
        // Both layers are built even though no depths are given.
        assertEquals(2, parallax.mRender.mCount);
        float[] depths = get(parallax.mRender, "mPosZ");
        assertEquals(-3f, depths[0], 0f);
        assertEquals(-1.5f, depths[1], 0f);

        lock("<Lockscreen screenWidth=\"1080\"><VR src=\"a.png\"/></Lockscreen>", "images/a.png", png(8, 8, Color.RED));
        VRImageView vr = child(VRImageView.class);
        assertEquals(View.VISIBLE, vr.getVisibility());
        Camera camera = get(vr, "viewRotation");
        shadowOf(sensors).sendSensorEventToListeners(event(accelerometer, 9.8f, 9.8f, 1), accelerometer); // the start: yaw -PI/2
        shadowOf(sensors).sendSensorEventToListeners(event(gyroscope, 0, 0.5f, 0), gyroscope); // only starts the clock
        SensorEvent turn = event(gyroscope, 0, 0.5f, 0);
        // The timestamp is in nanoseconds, so adding 20_000_000 puts this event 20 ms after the
        // first one.
        turn.timestamp += 20_000_000L; // one SENSOR_DELAY_GAME period later
        shadowOf(sensors).sendSensorEventToListeners(turn, gyroscope);
        touch(MotionEvent.ACTION_DOWN, 500, 1000);
        touch(MotionEvent.ACTION_MOVE, 560, 1000);
        // The expected yaw is the start of -PI/2, minus the gyroscope turn over 20 ms at 0.5
        // rad/s, minus the 60 px drag divided by 500.
        double yaw = -Math.PI / 2 - 10 * Math.toDegrees(0.5) / 14400 - 60 / 500.0;
        assertEquals(yaw, camera.yaw, 1e-5);
        assertEquals(Math.cos(yaw), camera.centerX, 1e-5);
        assertEquals(Math.sin(yaw), camera.centerZ, 1e-5);
    }

    /**
     * Every event gets timestamp 1, so a gyroscope step is timed only by what a caller adds to
     * that timestamp.
     */
    private static SensorEvent event(Sensor sensor, float x, float y, float z) {
        return SensorEventBuilder.newBuilder().setSensor(sensor).setValues(new float[] {x, y, z}).setTimestamp(1).build();
    }
}
