/*
 * Checks the engine's timed behaviour on themes built in memory: keyframe animation of widgets and
 * masks, drag-driven unlock and slide widgets, frame-rate choice, and countdown variables. Each
 * test builds a theme zip with themeZip and loads it through a facade or an EngineWrapper. It then
 * reads state back from the EngineWidgetRoot, through public getters or through ReflectionHelpers
 * on private fields. tickAfter moves time by idling the Robolectric main looper, which advances
 * SystemClock. It then ticks the root under the root's monitor, the lock the render thread takes.
 * Countdown tests read wall-clock time before and after drawing and bound the result between the
 * two.
 */
package com.vivo.effectengine.widgets;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.vivo.effectengine.BaseRendererController;
import com.vivo.effectengine.EngineTest;
import com.vivo.effectengine.EngineWidgetRoot;
import com.vivo.effectengine.FramerateManager;
import com.vivo.effectengine.facade.BaseKeyguardFacade;
import com.vivo.effectengine.wrapper.EngineWrapper;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import animation.ImageMask;
import util.EngineUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Keyframe animations, unlock and slide, frame pacing and countdowns (J23 and J25-J27). */
public class AnimationJobsTest extends EngineTest {

    /** Moves the clock on by ms and ticks the root at the new time, as its render thread does. */
    private static void tickAfter(EngineWidgetRoot root, long ms) {
        // Idling the main looper for ms advances Robolectric's SystemClock, so the tick below sees
        // a time ms later; main-thread tasks due by then also run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        // The tick runs under the root's monitor, the same lock the render thread holds when it
        // ticks, so the two never update animations at once.
        synchronized (root) {
            root.tick(SystemClock.elapsedRealtime());
        }
    }

    // J23: a fade 0->255 over 1000 ms is half way at 500 ms, a quarter with QuadFun_In; Position, Size,
    // Rotation and Source keyframes drive an image, and a mask has keyframes of its own.
    @Test
    public void keyframesAnimateWidgetsAndMasks() throws Exception {
        // %s is where each image adds attributes to the first keyframe; an empty string leaves a
        // plain linear fade.
        String fade = "<AlphaAnimation><Alpha time=\"0\" a=\"0\"%s/><Alpha time=\"1000\" a=\"255\"/></AlphaAnimation>";
        BaseKeyguardFacade facade = facade();
        View view = facade.getKeyguardView(themeZip("manifest.xml", "<Lockscreen screenWidth=\"1080\">"
                + "<Image name=\"fade\" src=\"a.png\" x=\"0\" y=\"0\">" + String.format(fade, "") + "</Image>"
                + "<Image name=\"quad\" src=\"a.png\" x=\"0\" y=\"100\">" + String.format(fade, " varSpeedFlag=\"QuadFun_In\"") + "</Image>"
                + "<Image name=\"moved\" x=\"10\" y=\"20\" pivotX=\"5\" pivotY=\"5\">"
                + "<PositionAnimation><Position time=\"0\" x=\"0\" y=\"0\"/><Position time=\"1000\" x=\"100\" y=\"50\"/></PositionAnimation>"
                + "<SizeAnimation><Size time=\"0\" w=\"10\" h=\"10\"/><Size time=\"1000\" w=\"30\" h=\"50\"/></SizeAnimation>"
                + "<RotationAnimation><Rotation time=\"0\" angle=\"0\"/><Rotation time=\"1000\" angle=\"90\"/></RotationAnimation>"
                + "<SourcesAnimation><Source time=\"400\" x=\"0\" y=\"0\" src=\"a.png\"/><Source time=\"1000\" x=\"0\" y=\"0\" src=\"b.png\"/></SourcesAnimation>"
                + "<Mask src=\"m.png\" x=\"0\" y=\"0\">" + String.format(fade, "")
                + "<PositionAnimation><Position time=\"0\" x=\"0\" y=\"0\"/><Position time=\"1000\" x=\"40\" y=\"0\"/></PositionAnimation></Mask></Image>"
                + "</Lockscreen>",
                "a.png", png(4, 4, Color.RED), "b.png", png(4, 4, Color.BLUE), "m.png", png(4, 4, Color.BLACK)).getAbsolutePath());
        // The moved image starts at x 10, y 20, and its Position keyframes are added to that; its
        // mask fades like the first image and moves 40 across.
        EngineWidgetRoot root = root(facade);
        // At 300 ms no time has reached the first Source keyframe at 400, and the source is still
        // a.png.
        tickAfter(root, 300);
        AnimatedWidget moved = (AnimatedWidget) root.findWidget("moved");
        assertEquals("a.png", moved.mAni.getSrc());
        // 200 ms more makes 500 ms in all, which is half of every 0 to 1000 ms keyframe span.
        tickAfter(root, 200);

        // The linear fade gives 255 × 0.5 = 127.5, read as 128. QuadFun_In squares the progress,
        // giving 255 × 0.25 = 63.75, read as 64.
        assertEquals(128, root.findWidget("fade").getAlpha());
        assertEquals(64, root.findWidget("quad").getAlpha());
        // Half the position (100, 50) is (50, 25), and adding the image's own (10, 20) gives (60,
        // 45). The size is halfway from 10×10 to 30×50, which is 20×30. The rotation is halfway to
        // 90, which is 45.
        assertEquals(60, moved.getX(), 0.01);
        assertEquals(45, moved.getY(), 0.01);
        assertEquals(20, moved.getWidth(), 0.01);
        assertEquals(30, moved.getHeight(), 0.01);
        assertEquals(45, moved.getRotation(), 0.01);
        // Past 400 ms the test expects the source to have switched to b.png.
        assertEquals("b.png", moved.mAni.getSrc());
        // Masks are held in a private list, and this image has one. It keeps its own keyframes:
        // alpha halfway to 255 is 128, and x halfway to 40 is 20.
        ImageMask mask = ((List<ImageMask>) ReflectionHelpers.getField(moved, "mMasks")).get(0);
        assertEquals(128, mask.getAlpha());
        assertEquals(20, mask.getX(), 0.01);
        // A pixel of the fade image at (1,1) must carry alpha 128 once drawn, so the animated
        // alpha reaches the canvas and not just the widget field.
        Bitmap frame = draw(view, 1080, 2340);
        assertEquals(128, Color.alpha(frame.getPixel(1, 1)));
    }

    /** Sends a drag from (x0,y) to (x1,y) to the view, as the lock screen's window does. */
    private static void drag(View view, float x0, float x1, float y) {
        // All four events share down time t, and their event times step 20 ms apart, with one move
        // at the midpoint between the two ends.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, (x0 + x1) / 2, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_MOVE, x1, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, x1, y, 0));
    }

    /** The unlock signals (STATE_UNLOCK) the lock screen received. */
    private long unlocks() {
        // Counts each recorded signal whose first argument equals Integer 0. Because equals is
        // used, a Long 0 or a null there would not count.
        return signals.stream().filter(args -> Integer.valueOf(0).equals(args[0])).count();
    }

    // J25: an Unlocker let go short of its end springs back; dragged past it, the root unlocks; a Slider
    // publishes where it is let go.
    @Test
    public void unlockerUnlocksAndSliderPublishesItsPosition() throws Exception {
        BaseKeyguardFacade facade = facade();
        View view = facade.getKeyguardView(themeZip("manifest.xml", "<Lockscreen screenWidth=\"1080\">"
                + "<Unlocker name=\"u\" x=\"100\" y=\"1000\" w=\"200\" h=\"200\" endX=\"800\"/>"
                + "<Slider name=\"s\" x=\"100\" y=\"1500\" w=\"200\" h=\"200\" endX=\"600\"/>"
                + "</Lockscreen>").getAbsolutePath());
        EngineWidgetRoot root = root(facade);
        facade.onResume();
        // Drawing once at screen size gives the view its layout before any touch is sent.
        draw(view, 1080, 2340);

        // Touches are queued on the renderer controller and applied later. Waiting until nothing
        // is pending makes the variables read below reflect the drag.
        BaseRendererController controller = ReflectionHelpers.getField(root, "mController");
        // The slider starts at x 100 and ends at 600, so it has 500 of travel. Grabbed at 200 and
        // let go at 450, it has moved 250, and value is 250 / 500 = 0.5.
        drag(view, 200, 450, 1600);
        run(10000, () -> !controller.hasPendingTouch());
        synchronized (root) {
            assertEquals(0.5, EngineUtils.getNumberValue("s", "value", root.getVariables()), 0.001);
        }
        // The unlocker at y 1000 to 1200 moves 250 of its 700 travel toward endX 800. Let go short
        // of its end, it springs back, so value is 0.
        drag(view, 200, 450, 1100);
        run(10000, () -> !controller.hasPendingTouch());
        synchronized (root) {
            assertEquals(0, EngineUtils.getNumberValue("u", "value", root.getVariables()), 0);
        }
        // Idling runs anything posted to the main looper, so a count of zero means no unlock was
        // signalled, not one still pending.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, unlocks());
        // A drag of 800 carries the handle from 100 to 900, past endX 800, so the root unlocks.
        // Exactly one unlock signal is expected, not one per move.
        drag(view, 200, 1000, 1100);
        run(10000, () -> unlocks() > 0);
        assertEquals(1, unlocks());
    }

    // J26: the root's frameRate, its charging variant on a battery broadcast, a VariableFramerate point
    // after its time, and a FramerateController asking for its next frame sooner than the frame rate.
    @Test
    public void framePacingFollowsBatteryPointsAndControllers() throws Exception {
        BaseKeyguardFacade facade = facade();
        facade.getKeyguardView(themeZip("manifest.xml", "<Lockscreen screenWidth=\"1080\" frameRate=\"30\" frameRateCharging=\"60\">"
                + "<VariableFramerate><VariablePoint time=\"1000\" frameRate=\"5\"/></VariableFramerate>"
                + "<FramerateController name=\"fc\" frameRate=\"20\"/>"
                + "</Lockscreen>").getAbsolutePath());
        EngineWidgetRoot root = root(facade);
        facade.onResume();
        // Resumed with no battery broadcast yet, the root runs at frameRate 30.
        assertEquals(30, root.getCurrentFrameRate(), 0);
        // A sticky battery broadcast with a nonzero plugged extra reads as charging and selects
        // frameRateCharging 60. The change arrives asynchronously, so the test polls for it.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_PLUGGED, 1)
                .putExtra(BatteryManager.EXTRA_LEVEL, 50));
        run(10000, () -> root.getCurrentFrameRate() == 60);
        assertEquals(60, root.getCurrentFrameRate(), 0);

        // Once 1000 ms has passed, the VariablePoint at time 1000 sets 5 fps.
        tickAfter(root, 1000);
        assertEquals(5, root.getCurrentFrameRate(), 0);
        // At 5 fps frames are 200 ms apart, but the FramerateController at 20 fps asks for the
        // next one after 1000 / 20 = 50 ms. updateCurrentTime is called before the delay is read.
        FramerateManager pacing = ReflectionHelpers.getField(root, "mFramerateManager");
        pacing.updateCurrentTime();
        assertEquals(50, pacing.getNextDelay());
    }

    // J27: CountDownTime to a concrete date in every unit, and to loop dates (a weekday, a keyword).
    @Test
    public void countDownTimePublishesEachUnit() throws Exception {
        // The current minute is floored and moved on by 2880 + 180 + 5 = 3065 minutes (2 days, 3
        // hours, 5 minutes). The target is then a whole minute that the minute-precision date
        // string names exactly.
        long target = (System.currentTimeMillis() / 60000 + 60 * 24 * 2 + 60 * 3 + 5) * 60000;
        String date = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(target));
        // Calendar.DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so subtracting one
        // indexes this array and yields today's name.
        String weekday = new String[] {"Sunday", "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday"}
                [Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1];
        StringBuilder manifest = new StringBuilder("<Lockscreen screenWidth=\"1080\">");
        // Each unit gets one concrete countdown named c_ plus the unit; the empty unit gives the
        // name c_ alone.
        for (String unit : new String[] {"day", "hour", "minute", "second", "hourOnly", "minuteOnly", "secondOnly", ""}) {
            manifest.append("<CountDownTime name=\"c_").append(unit).append("\" date=\"").append(date)
                    .append("\" countDownType=\"concrete\" unit=\"").append(unit).append("\"/>");
        }
        manifest.append("<CountDownTime name=\"week\" date=\"").append(weekday).append("\" countDownType=\"loop\" unit=\"day\"/>")
                .append("<CountDownTime name=\"yesterday\" date=\"yesterday\" countDownType=\"loop\" unit=\"hourOnly\"/>")
                .append("</Lockscreen>");
        BaseKeyguardFacade facade = facade();
        View view = facade.getKeyguardView(themeZip("manifest.xml", manifest.toString()).getAbsolutePath());
        EngineWidgetRoot root = root(facade);
        // The countdown is computed at some moment during the draw, so the expected seconds are
        // bounded using the clock before and after it.
        long before = System.currentTimeMillis();
        draw(view, 1080, 2340);
        long after = System.currentTimeMillis();

        // seconds falls between 3064 × 60 and 3065 × 60, that is 183840 to 183900. The other units
        // follow from it: 3064 or 3065 whole minutes, 51 whole hours, 3 hours into the day, and 2
        // days.
        long seconds = (long) root.getVariableNumber("c_secondOnly");
        assertTrue(seconds >= (target - after) / 1000 && seconds <= (target - before) / 1000);
        assertEquals(seconds / 60, root.getVariableNumber("c_minuteOnly"), 0);
        assertEquals(seconds % 60, root.getVariableNumber("c_second"), 0);
        assertEquals(seconds / 60 % 60, root.getVariableNumber("c_minute"), 0);
        assertEquals(seconds / 3600 % 24, root.getVariableNumber("c_hour"), 0);
        assertEquals(2, root.getVariableNumber("c_day"), 0);
        // hourOnly counts whole hours; a missing unit counts days.
        assertEquals(seconds / 3600, root.getVariableNumber("c_hourOnly"), 0);
        assertEquals(2, root.getVariableNumber("c_"), 0);
        // Today's weekday is a week ahead (6 whole days from now); yesterday began a day and today's hours ago.
        assertEquals(6, root.getVariableNumber("week"), 0);
        assertEquals(24 + Calendar.getInstance().get(Calendar.HOUR_OF_DAY), root.getVariableNumber("yesterday"), 0);
    }

    // J27: a widget's var_config.xml CountDowns, overridden by the edit beans the widget host passes,
    // are stored and read back by the next root of the same placed widget.
    @Test
    public void countDownFromVarConfigTakesEditBeansAndStoresThem() throws Exception {
        // Midnight today anchors the trip dates, so a date 10 or 5 whole days ahead counts exactly
        // 10 or 5 days.
        Calendar midnight = Calendar.getInstance();
        midnight.set(Calendar.HOUR_OF_DAY, 0);
        midnight.set(Calendar.MINUTE, 0);
        midnight.set(Calendar.SECOND, 0);
        midnight.set(Calendar.MILLISECOND, 0);
        long day = 86400000L;
        // The theme's Trip countdown points 10 days ahead. Water is a goal of 8 with a separate
        // key for its current count.
        String zip = themeZip("manifest.xml", "<Widget screenWidth=\"1080\"/>", "var_config.xml", "<Config>"
                + "<CountDown name=\"Trip\" name_key=\"trip_name\" countdown_key=\"trip_days\" data=\"" + (midnight.getTimeInMillis() + 10 * day)
                + "\" frequency=\"0\" type=\"0\"/>"
                + "<CountDown name=\"Water\" name_key=\"water_name\" countdown_key=\"water_goal\" current_num_key=\"water_num\" data=\"8\""
                + " frequency=\"1\" type=\"1\"/></Config>").getAbsolutePath();
        // The edit beans match the theme's CountDowns by their keys and override them. The trip
        // becomes Exam, 5 days ahead, and water gets a current count of 3.
        String editInfo = "[{\"nameKey\":\"trip_name\",\"countDownKey\":\"trip_days\",\"name\":\"Exam\",\"data\":"
                + (midnight.getTimeInMillis() + 5 * day) + ",\"frequency\":0,\"type\":0},"
                + "{\"nameKey\":\"water_name\",\"countDownKey\":\"water_goal\",\"name\":\"Water\",\"currNumKey\":\"water_num\","
                + "\"currNum\":3,\"data\":8,\"frequency\":1,\"type\":1,\"startTime\":" + System.currentTimeMillis() + "}]";

        // Both hosts place the same zip at 2 by 2 under id 7. The first receives the edit info,
        // and the second, given none, must find the same values.
        EngineWrapper host = new EngineWrapper(app);
        draw(host.getWidgetView(zip, 2, 2, "7", editInfo), 400, 400);
        EngineWidgetRoot root = ReflectionHelpers.getField(host, "mEngineWidgetRoot");
        assertEquals("Exam", EngineUtils.getStringValue("trip_name", root.getVariables()));
        assertEquals(5, root.getVariableNumber("trip_days"), 0);
        assertEquals(8, root.getVariableNumber("water_goal"), 0);
        assertEquals(3, root.getVariableNumber("water_num"), 0);
        // The first host is cleaned up before the second is built, so the values below come
        // through what was stored.
        host.cleanUp();

        EngineWrapper next = new EngineWrapper(app);
        // No edit info is passed this time, yet Exam, 5 days and a count of 3 are still expected.
        draw(next.getWidgetView(zip, 2, 2, "7"), 400, 400);
        root = ReflectionHelpers.getField(next, "mEngineWidgetRoot");
        assertEquals("Exam", EngineUtils.getStringValue("trip_name", root.getVariables()));
        assertEquals(5, root.getVariableNumber("trip_days"), 0);
        assertEquals(3, root.getVariableNumber("water_num"), 0);
    }
}
