package com.vivo.effectengine.widgets;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Path;
import android.os.SystemClock;

import com.vivo.effectengine.EngineTest;
import com.vivo.effectengine.EngineWidgetRoot;
import com.vivo.effectengine.facade.BaseKeyguardFacade;

import org.junit.Test;

import svg.SvgPathParser;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The theme element jobs J18–J21, each on a small theme loaded through the lock-screen start. */
public class ElementJobsTest extends EngineTest {
    private BaseKeyguardFacade facade;
    private EngineWidgetRoot root;

    /** Loads a lock screen with these variable updaters whose root holds body; images are name/bytes pairs put under images/. */
    private void load(String updaters, String body, Object... images) throws Exception {
        List<Object> entries = new ArrayList<>();
        entries.add("manifest.xml");
        entries.add("<Lockscreen screenWidth=\"1080\" useVariableUpdater=\"" + updaters + "\">" + body + "</Lockscreen>");
        for (int i = 0; i < images.length; i += 2) {
            entries.add("images/" + images[i]);
            entries.add(images[i + 1]);
        }
        facade = facade();
        assertNotNull(facade.getKeyguardView(themeZip(entries.toArray()).getAbsolutePath()));
        root = root(facade);
    }

    /** Ticks the root and draws it on a screen-sized bitmap until done holds for it (images load on a worker). */
    private Bitmap render(Predicate<Bitmap> done) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(1080, 2340, Bitmap.Config.ARGB_8888);
        run(10000, () -> {
            bitmap.eraseColor(0);
            // the render thread ticks the root too, holding the root's lock as this does
            synchronized (root) {
                root.tick(SystemClock.elapsedRealtime());
                root.doRender(new Canvas(bitmap));
            }
            return done.test(bitmap);
        });
        return bitmap;
    }

    /** A w x h PNG whose left part (leftW wide) is one colour and the rest another. */
    private static byte[] split(int w, int h, int leftW, int left, int right) {
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(right);
        Canvas canvas = new Canvas(bitmap);
        canvas.clipRect(0, 0, leftW, h);
        canvas.drawColor(left);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /** Renders until the pixels at each x, y are drawn as given (triples x, y, colour; 0 for nothing drawn), and asserts them. */
    private Bitmap renderPixels(int... xyc) throws Exception {
        Bitmap bitmap = render(bm -> {
            for (int i = 0; i < xyc.length; i += 3) {
                if (bm.getPixel(xyc[i], xyc[i + 1]) != xyc[i + 2]) {
                    return false;
                }
            }
            return true;
        });
        for (int i = 0; i < xyc.length; i += 3) {
            assertEquals("pixel " + xyc[i] + "," + xyc[i + 1], Integer.toHexString(xyc[i + 2]), Integer.toHexString(bitmap.getPixel(xyc[i], xyc[i + 1])));
        }
        return bitmap;
    }

    // J18: Image with a src crop, centerCrop, a Mask and an xfermode in a layered group; ImageNumber digits from a number expression; Wallpaper; Time.
    @Test
    public void images() throws Exception {
        load("none", "<Image src=\"rb.png\" x=\"0\" y=\"0\" w=\"100\" h=\"100\" srcX=\"50\" srcY=\"0\" srcW=\"50\" srcH=\"100\"/>"
                + "<Image src=\"tall.png\" x=\"200\" y=\"0\" w=\"300\" h=\"400\" scaleType=\"centerCrop\"/>"
                + "<Image src=\"green.png\" x=\"600\" y=\"0\" w=\"100\" h=\"100\"><Mask src=\"half.png\" x=\"0\" y=\"0\"/></Image>"
                + "<ImageNumber name=\"num\" src=\"d.png\" number=\"3 * 4\" x=\"0\" y=\"500\"/>"
                + "<Wallpaper src=\"green.png\" x=\"0\" y=\"1000\" w=\"50\" h=\"50\"/>"
                + "<Time src=\"green.png\" x=\"200\" y=\"1000\" w=\"500\" h=\"500\"/>"
                + "<Group layered=\"true\" x=\"800\" y=\"0\" w=\"200\" h=\"100\"><Image src=\"green.png\" x=\"0\" y=\"0\" w=\"100\" h=\"100\"/><Image src=\"half.png\" xfermode=\"DST_IN\" x=\"0\" y=\"0\" w=\"100\" h=\"100\"/></Group>",
                "rb.png", split(100, 100, 50, Color.RED, Color.BLUE), "tall.png", png(100, 200, Color.BLUE),
                "green.png", png(100, 100, Color.GREEN), "half.png", split(100, 100, 50, Color.BLACK, 0),
                "d_1.png", png(10, 20, Color.RED), "d_2.png", png(20, 20, Color.BLUE));
        // images, masks and layered images load on the worker thread: render until they are drawn
        renderPixels(10, 50, Color.BLUE, 90, 50, Color.BLUE, // the crop shows the source's right (blue) half only
                250, 200, Color.BLUE, 450, 200, 0, // centerCrop keeps 100:200, so 400 high is 200 wide
                620, 50, Color.GREEN, 680, 50, 0, // the mask keeps the image's left half
                5, 510, Color.RED, 20, 510, Color.BLUE, 35, 510, 0, // "12": digit 1 (10 wide), then digit 2 (20 wide)
                25, 1010, Color.GREEN, 250, 1050, Color.GREEN, 350, 1050, 0, // Time keeps its bitmap's size, not w/h
                810, 50, Color.GREEN, 890, 50, 0); // in a layered group the DST_IN image keeps its sibling's left half
        assertEquals(30, util.EngineUtils.getNumberValue("num", "bmp_width", root.getVariables()), 0);
        assertNotNull(root.getWallpaperScreenWidget());
    }

    // J19: Rectangle (corner radius), Circle, Arc (closure fill), Line, Ellipse, Path, Marquee over a PathUtil, a Linear gradient fill.
    @Test
    public void shapes() throws Exception {
        load("none", "<PathUtil name=\"ring\" path=\"circle200,200,150,0\"/>"
                + "<Rectangle x=\"0\" y=\"0\" w=\"200\" h=\"100\" cornerRadius=\"40,40\" fillColor=\"#FFFF0000\"/>"
                + "<Circle x=\"300\" y=\"0\" w=\"200\" h=\"200\" r=\"50\" fillColor=\"#FF0000FF\"/>"
                + "<Arc x=\"600\" y=\"0\" w=\"200\" h=\"200\" startAngle=\"0\" sweepAngle=\"90\" closure=\"true\" fillColor=\"#FF00FF00\"/>"
                + "<Line x=\"0\" y=\"300\" x1=\"200\" y1=\"300\" weight=\"10\" strokeColor=\"#FFFF0000\"/>"
                + "<Ellipse x=\"300\" y=\"300\" w=\"200\" h=\"100\" fillColor=\"#FF0000FF\"/>"
                + "<Path type=\"rect\" x=\"600\" y=\"300\" left=\"0\" top=\"0\" right=\"100\" bottom=\"50\" style=\"fill\" color=\"#FF00FF00\"/>"
                + "<Rectangle x=\"0\" y=\"600\" w=\"200\" h=\"100\" cornerRadius=\"0,0\"><FillGradient><Linear x=\"0\" y=\"0\" x1=\"200\" y1=\"0\">"
                + "<GradientPoint color=\"#FFFF0000\" position=\"0\"/><GradientPoint color=\"#FF0000FF\" position=\"1\"/></Linear></FillGradient></Rectangle>"
                + "<Group x=\"0\" y=\"1200\"><Marquee name=\"mq\" pathname=\"ring\" color=\"#FF0000FF\" marqueeColor=\"#FFFFFFFF\" marqueePos=\"0.5\" weight=\"6\""
                + " deltaAngle=\"0\" scaleX=\"1\" scaleY=\"1\" translateX=\"0\" translateY=\"0\" rotate=\"0\"/></Group>");
        Bitmap b = renderPixels(100, 50, Color.RED, 2, 2, 0, // rounded corner
                400, 100, Color.BLUE, 470, 100, 0, // r 50 in a 200 box
                750, 150, Color.GREEN, 650, 50, 0, // the 0..90 degree wedge is filled
                100, 300, Color.RED, 100, 310, 0, 400, 350, Color.BLUE, 305, 305, 0, 650, 320, Color.GREEN, 650, 360, 0,
                // the ring (radius 150, weight 6) is drawn with its bounds at half the weight from the group's corner;
                // the sweep gradient is white at its marqueePos (180 degrees), blue at 0
                3, 1353, Color.WHITE, 303, 1353, Color.BLUE, 153, 1353, 0);
        assertEquals(0xF8, Color.red(b.getPixel(5, 650)), 8); // the gradient runs red to blue
        assertEquals(0xF8, Color.blue(b.getPixel(195, 650)), 8);
    }

    // J19 rules: path data with numbers after a close, and no command for them, is refused instead of read forever
    @Test
    public void pathDataWithNumbersAfterACloseIsRefused() throws Exception {
        FutureTask<Path> parse = new FutureTask<>(() -> SvgPathParser.parse("M0 0 L10 0 Z 5 5"));
        Thread thread = new Thread(parse);
        thread.setDaemon(true); // a parser that loops must not keep the test run alive
        thread.start();
        assertNull(parse.get(10, TimeUnit.SECONDS));
    }

    /** Asserts that the h rows from y1 and from y2 hold the same pixels, and something is drawn there. */
    private static void assertSameRows(Bitmap bitmap, int y1, int y2, int h) {
        int[] a = new int[bitmap.getWidth() * h];
        int[] b = new int[a.length];
        bitmap.getPixels(a, 0, bitmap.getWidth(), 0, y1, bitmap.getWidth(), h);
        bitmap.getPixels(b, 0, bitmap.getWidth(), 0, y2, bitmap.getWidth(), h);
        assertTrue(java.util.Arrays.stream(a).anyMatch(p -> p != 0));
        assertArrayEquals(a, b);
    }

    // J20: Text with a variable and DateTime with a pattern draw the same as the expected strings written out.
    @Test
    public void textAndDateTime() throws Exception {
        load("DateTime", "<Text x=\"0\" y=\"0\" size=\"60\" color=\"#FFFFFFFF\" expression=\"'Taps: ' + #taps\"/>"
                + "<Text x=\"0\" y=\"100\" size=\"60\" color=\"#FFFFFFFF\" text=\"Taps: 3\"/>"
                + "<DateTime x=\"0\" y=\"200\" size=\"60\" color=\"#FFFFFFFF\" format=\"yyyy-MM-dd HH:mm\"/>"
                + "<Text x=\"0\" y=\"300\" size=\"60\" color=\"#FFFFFFFF\" expression=\"@expected\"/>");
        util.EngineUtils.setNumberValue("taps", root.getVariables(), 3.0);
        double time = util.EngineUtils.getNumberValue("time_sys", root.getVariables());
        assertTrue(time > 0);
        util.EngineUtils.setStringValue("expected", root.getVariables(),
                new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm", java.util.Locale.getDefault()).format(new java.util.Date((long) time)));
        Bitmap b = render(bm -> true);
        assertSameRows(b, 0, 100, 100);
        assertSameRows(b, 200, 300, 100);
    }

    // J21: Group clip and visibility, Array copies per index, VarArray, battery categories shown by showCategory.
    @Test
    public void groupsAndArrays() throws Exception {
        load("Battery", "<Group x=\"0\" y=\"0\" w=\"100\" h=\"100\" clip=\"true\"><Image src=\"green.png\" x=\"0\" y=\"0\" w=\"200\" h=\"50\"/></Group>"
                + "<Group x=\"300\" y=\"0\" w=\"100\" h=\"100\" visibility=\"#show\"><Image src=\"green.png\" x=\"0\" y=\"0\" w=\"50\" h=\"50\"/></Group>"
                + "<Array frequency=\"3\" indexFlag=\"i\"><Image name=\"dot\" src=\"green.png\" x=\"#i * 100\" y=\"200\" w=\"50\" h=\"50\"/></Array>"
                + "<VarArray name=\"vals\"><Item value=\"5\"/><Item value=\"#show * 20\"/></VarArray>"
                + "<Var name=\"sum\" expression=\"#vals[0] + #vals[1]\"/>"
                + "<Var name=\"arr\" type=\"number[]\" size=\"3\"><Item value=\"#show + 7\"/></Var>"
                + "<Var name=\"arrSum\" expression=\"#arr[0] + #arr[2]\"/>"
                + "<Group x=\"500\" y=\"0\" alpha=\"#half\"><Image src=\"green.png\" x=\"0\" y=\"0\" w=\"50\" h=\"50\"/></Group>"
                + "<Var name=\"half\" expression=\"128\"/>"
                + "<Image category=\"Normal\" src=\"green.png\" x=\"0\" y=\"400\" w=\"50\" h=\"50\"/>"
                + "<Image category=\"Charging\" src=\"green.png\" x=\"100\" y=\"400\" w=\"50\" h=\"50\"/>",
                "green.png", png(10, 10, Color.GREEN));
        renderPixels(50, 25, Color.GREEN, 150, 25, 0, // clipped at the group's 100 width
                525, 25, 0x8000FF00, // the group's alpha fades its child
                325, 25, 0, // #show is 0: hidden
                25, 225, Color.GREEN, 125, 225, Color.GREEN, 225, 225, Color.GREEN, 325, 225, 0, // copies at #i * 100
                25, 425, Color.GREEN, 125, 425, 0); // initRoot shows the Normal category
        assertNotNull(root.findWidget("dot3"));
        assertEquals(5, root.getVariableNumber("sum"), 0);
        assertEquals(9, root.getVariableNumber("arrSum"), 0); // element 2 has no Item and holds its index

        util.EngineUtils.setNumberValue("show", root.getVariables(), 1.0);
        // the lock screen resumes the engine and the system reports charging: the battery updater switches the categories
        facade.onResume();
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 50).putExtra("plugged", 1));
        renderPixels(325, 25, Color.GREEN, 25, 425, 0, 125, 425, Color.GREEN);
        assertEquals(25, root.getVariableNumber("sum"), 0);
        assertEquals(10, root.getVariableNumber("arrSum"), 0);
    }
}
