/*
 * Drives a gravity particle effect. The constructor starts a looper thread named UpdateData, then
 * reads air density, the frame interval, gravity and the ItemGroup elements into groups that all
 * share one DropSettings object. Each MSG_UPDATE_VIEW message on that thread calls start on every
 * group, and doRender draws the groups and, while running, posts the next message after
 * mIntervalTime. In widget mode a touch-up starts a run limited to 3 seconds that holds the root's
 * run state until it ends. Otherwise pause and resume start and stop the loop, and touches reach
 * the groups as Down, Up and Double actions.
 */
package com.vivo.effectengine.view.particle.dropview;

import util.EffectEngineLog;
import util.EngineUtils;

import android.graphics.Canvas;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import com.vivo.effectengine.EngineWidgetRoot;
import com.vivo.effectengine.data.expression.Expression;
import com.vivo.effectengine.widgets.TouchEvents;
import com.vivo.effectengine.widgets.WidgetException;
import com.vivo.effectengine.widgets.image.ImageWidget;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * 重力效果控件
 */
public class DropPhysicalView extends ImageWidget {

    private static final String GRAVITY_X_NAME = "gravityX";
    private static final String GRAVITY_Y_NAME = "gravityY";
    public static final String TAG = "DropPhysicalView";

    /**
     * Delay in ms between update messages posted by doRender.
     */
    private int mIntervalTime;
    /**
     * Shared by every group and item; each item reads fallSpeed, gravityX and gravityY from it
     * on every update.
     */
    private final DropSettings mMoveSpeedInfluenceFactor = new DropSettings();
    private final List<DropItemGroup> mItemGroupList = new ArrayList<>();
    private static final int MSG_UPDATE_VIEW = 1;
    /**
     * Bound to the UpdateData looper, so updateNextFrame runs on that thread; it is assigned
     * before the constructor goes on to parse.
     */
    Handler mHandler;
    /**
     * Gates rescheduling in doRender; pause, hiboardQuit and the 3-second limit clear it.
     */
    private boolean mIsResumed;
    private Expression mGavityX;
    private Expression mGavityY;
    private EngineWidgetRoot mEngineWidgetRoot;

    public DropPhysicalView(Element element, EngineWidgetRoot root) throws WidgetException {
        super(element, root);
        mEngineWidgetRoot = root;
        initThreadHandler();
        parseElement(element);
    }

    /**
     * Runs after parseItemGroup because it evaluates each group's position and size expressions.
     */
    private void initMeasureExpression(Element element) {
        float measuredWidth = 0;
        float measuredHeight = 0;
        Iterator<DropItemGroup> iterator = mItemGroupList.iterator();
        while (iterator.hasNext()) {
            DropItemGroup dropItemGroup = iterator.next();
            float x = (float) dropItemGroup.xExpression.evaluate(mEngineWidgetRoot.getVariables());
            float width = (float) dropItemGroup.widthExpression.evaluate(mEngineWidgetRoot.getVariables());
            float y = (float) dropItemGroup.yExpression.evaluate(mEngineWidgetRoot.getVariables());
            float height = (float) dropItemGroup.heightExpression.evaluate(mEngineWidgetRoot.getVariables());
            measuredWidth = Math.max(x + width, measuredWidth);
            measuredHeight = Math.max(y + height, measuredHeight);
        }
        //不根据组控件的值更新这两个值了
        measuredWidth = (float) evaluate(Expression.build(element.getAttribute("width"), mRoot));
        measuredHeight = (float) evaluate(Expression.build(element.getAttribute("height"), mRoot));
        setWidth(measuredWidth);
        setHeight(measuredHeight);
    }


    /*
     * 设定播放时长为3s
     * */
    private long startTime;

    /**
     * Acts only in widget mode: once more than 3000 ms have passed since the tap, it stops the
     * loop and returns true so doRender posts nothing more. isFinish ensures releaseRunState runs
     * once per run, even when later renders call this again. Outside widget mode it always returns
     * false.
     */
    private boolean limit() {
        if (mRoot.isWidget()) {
            long time = System.currentTimeMillis() - startTime;
            if (time > 3000) {
                mIsResumed = false;
                mHandler.removeMessages(MSG_UPDATE_VIEW);
                if (!isFinish) {
                    isFinish = true;
                    mRoot.releaseRunState(TAG);
                }

                return true;
            }
        }
        return false;
    }

    /**
     * Creates one group per ItemGroup element found anywhere below the element, in document order,
     * each given the shared settings. It returns true even when none are found; if an exception
     * occurs, the groups added so far stay and the result is false.
     */
    private boolean parseItemGroup(Element element) {
        boolean succeed = false;
        try {
            NodeList dropItemList = element.getElementsByTagName("ItemGroup");
            if (dropItemList != null) {
                DropItemGroup dropItemGroup;
                int length = dropItemList.getLength();
                for (int i = 0; i < length; i++) {
                    dropItemGroup = new DropItemGroup(mEngineWidgetRoot);
                    dropItemGroup.parseItemGroup((Element) dropItemList.item(i), mEngineWidgetRoot, mMoveSpeedInfluenceFactor);
                    mItemGroupList.add(dropItemGroup);
                }
                succeed = true;
            }
        } catch (Exception e) {
            EffectEngineLog.logInfo(TAG, "parseItemGroup error: " + e);
        }
        return succeed;
    }


    /**
     * Passes the action and the view coordinates to every group in list order.
     */
    private void performAction(TouchEvents.TouchAction action, float x, float y) {
        Iterator<DropItemGroup> it = this.mItemGroupList.iterator();

        while (it.hasNext()) {
            DropItemGroup item = it.next();

            switch (action) {
                case Down:
                    item.onTouchDown(x, y);
                    break;
                case Up:
                    item.onTouchUp(x, y);
                    break;
                case Double:
                    item.onDoubleTap(x, y);
                    break;
            }
        }

    }

    /**
     * Each group's triggers are started after super.init, once per init call.
     */
    @Override
    public void init() {
        super.init();
        for (DropItemGroup itemGroup : mItemGroupList) {
            itemGroup.startTriggers();
        }
    }

    /**
     * Runs on the UpdateData thread for each MSG_UPDATE_VIEW message.
     */
    private void updateNextFrame() {
        for (DropItemGroup itemGroup : mItemGroupList) {
            itemGroup.start();
        }
    }

    /**
     * Draws every group, then posts the next message only if the widget limit has not expired, at
     * least one group exists and the view is resumed.
     */
    @Override
    public void doRender(Canvas canvas) {
        Iterator<DropItemGroup> it = this.mItemGroupList.iterator();

        while (it.hasNext()) {
            DropItemGroup item = it.next();
            item.draw(canvas, mEngineWidgetRoot);
        }
        if (!limit()) {
            if (!mItemGroupList.isEmpty() && mIsResumed) {
                mHandler.sendEmptyMessageDelayed(MSG_UPDATE_VIEW, mIntervalTime);
            }
        }
    }

    /**
     * True while no widget run is active. A tap starts a run only when it is true, and
     * acquireRunState and releaseRunState are paired through it.
     */
    boolean isFinish = true;

    /**
     * Stops a widget run at once, using the same steps limit takes after 3 seconds.
     */
    @Override
    public void hiboardQuit() {
        if (mRoot.isWidget()) {
            mIsResumed = false;
            mHandler.removeMessages(MSG_UPDATE_VIEW);
            if (!isFinish) {
                isFinish = true;
                mRoot.releaseRunState(TAG);
            }
        }
    }


    /**
     * Starts the UpdateData thread and blocks until its Handler exists, so mHandler is set before
     * parsing and before any later pause, resume or touch uses it. If the wait is interrupted, the
     * interrupt flag is restored and the method returns.
     */
    public void initThreadHandler() {
        final CountDownLatch handlerReady = new CountDownLatch(1);
        Thread thread = new Thread("UpdateData") {
            @Override
            public void run() {
                //初始化工作
                Looper.prepare();

                mHandler = new Handler(Looper.myLooper()) {
                    @Override
                    public void handleMessage(Message msg) {
                        updateNextFrame();
                    }
                };
                // Released only after mHandler is assigned, which the await below relies on.
                handlerReady.countDown();

                Looper.loop();//注意设置消息处理handler后要调用loop()方法
            }

        };
        thread.start();
        try {
            handlerReady.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Time and view position of the last Up, used to detect a double tap on the next Down.
     */
    private long mPreviousTapUpTime;
    private float mPreviousTapPositionX;
    private float mPreviousTapPositionY;

    @Override
    public boolean onTouch(MotionEvent event) {
        // In widget mode only ACTION_UP matters: it starts a 3-second run when none is active, and
        // otherwise it is logged and ignored.
        if (mRoot.isWidget()) {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                if (!isFinish) {
                    EffectEngineLog.logWarning(TAG, "fast click!");
                } else {
                    clickTime = System.currentTimeMillis();
                    EffectEngineLog.logInfo(TAG, "widget ACTION_UP");
                    startTime = System.currentTimeMillis();
                    mIsResumed = true;
                    isFinish = false;
                    mRoot.acquireRunState(TAG);
                    // The first message is sent at once; doRender posts the later ones.
                    mHandler.sendEmptyMessage(MSG_UPDATE_VIEW);
                }
            }

        } else {
            if (isVisible()) {
                float scale;
                if (mRoot.isWidget()) {
                    scale = mRoot.getEventScale();
                } else {
                    scale = mRoot.getMatrixScale();
                }
                // Raw coordinates are shifted by the root translation and divided by the scale: x
                // 300 with translate 0 and scale 2 gives 150.
                float eventX = (event.getX() + mRoot.getTranslateX()) / scale;
                float eventY = (event.getY() + mRoot.getTranslateY()) / scale;
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        this.mPressed = true;
                        this.performAction(TouchEvents.TouchAction.Down, eventX, eventY);
                        // Down always fires first. It also counts as a double tap when it follows
                        // the last Up within the double-tap timeout and within the slop radius,
                        // compared squared: with slop 100, a move of (30, 40) gives 2500 < 10000.
                        if (SystemClock.uptimeMillis() - this.mPreviousTapUpTime <= (long) ViewConfiguration.getDoubleTapTimeout()) {
                            float deltaX = eventX - this.mPreviousTapPositionX;
                            float deltaY = eventY - this.mPreviousTapPositionY;
                            ViewConfiguration configuration = ViewConfiguration.get(this.mRoot.getContext());
                            int doubleTapTouchSlop = configuration.getScaledDoubleTapSlop();
                            if (deltaX * deltaX + deltaY * deltaY < (float) (doubleTapTouchSlop * doubleTapTouchSlop)) {
                                this.performAction(TouchEvents.TouchAction.Double, eventX, eventY);
                            }
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        // Up fires only after a Down that has not been cleared; the time and
                        // position are saved for double-tap detection.
                        if (this.mPressed) {
                            this.performAction(TouchEvents.TouchAction.Up, eventX, eventY);
                            this.mPreviousTapUpTime = SystemClock.uptimeMillis();
                            this.mPreviousTapPositionX = eventX;
                            this.mPreviousTapPositionY = eventY;
                            mPressed = false;
                            return true;
                        }
                        break;
                    case MotionEvent.ACTION_MOVE:
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_OUTSIDE:
                        // Any move, cancel or outside event clears the press, so the Up that
                        // follows fires no Up action.
                        if (this.mPressed) {
                            mPressed = false;
                            return false;
                        }
                        break;
                }
            }
        }
        return false;
    }

    /**
     * Reads airDensity, derives the frame interval, fills fall speed and gravity on the shared
     * settings, then builds the groups and sets the size. It returns false if any step throws or
     * if the group parse fails.
     */
    public boolean parseElement(Element element) {
        boolean succeed;
        try {
            String airDensityStr = element.getAttribute("airDensity");
            // This default of 12.93 stays when the attribute is empty or does not parse.
            float airDensity = 12.93f;
            if (!TextUtils.isEmpty(airDensityStr)) {
                try {
                    airDensity = Float.parseFloat(airDensityStr);
                } catch (NumberFormatException e) {
                    EffectEngineLog.logErrorWithThrowable(TAG, "parseElement", e);
                }
            }
            float frameRate = mEngineWidgetRoot.getCurFrameRate();
            //间隔时长(ms)
            mIntervalTime = (int) (1000 / frameRate);
            EffectEngineLog.logInfo(TAG, "mIntervalTime: " + mIntervalTime);
            // The fall speed depends on both air density and the interval, so mIntervalTime must
            // be set first.
            mMoveSpeedInfluenceFactor.setFallSpeed(airDensity, mIntervalTime);
            // The gravity expressions are evaluated only here, once at parse time.
            mGavityX = Expression.build(element.getAttribute(GRAVITY_X_NAME), mEngineWidgetRoot);
            mGavityY = Expression.build(element.getAttribute(GRAVITY_Y_NAME), mEngineWidgetRoot);
            // gravityX and gravityY hold the evaluated attributes, default 0.
            // update adds them to each particle's velocityX and velocityY.
            mMoveSpeedInfluenceFactor.gravityX = (float) EngineUtils.evaluateOrDefault(mGavityX, mEngineWidgetRoot, 0);
            mMoveSpeedInfluenceFactor.gravityY = (float) EngineUtils.evaluateOrDefault(mGavityY, mEngineWidgetRoot, 0);
            // The groups are built after the settings are filled, and every group receives the
            // same settings object.
            succeed = parseItemGroup(element);
            initMeasureExpression(element);
        } catch (Exception e) {
            EffectEngineLog.logErrorWithThrowable(TAG, "parseElement", e);
            succeed = false;
        }
        return succeed;
    }

    /**
     * The root is done with this view, so its UpdateData thread ends here.
     */
    @Override
    public void onRenderThreadStoped() {
        super.onRenderThreadStoped();
        mHandler.getLooper().quit();
    }

    /**
     * Non-widget only: clears the resumed flag and drops any pending message, so the loop stops at
     * the next render.
     */
    @Override
    public void pause() {
        if (!mRoot.isWidget()) {
            mIsResumed = false;
            mHandler.removeMessages(MSG_UPDATE_VIEW);
        }
    }

    /**
     * Non-widget only: sends an update at once to restart the loop, which doRender then keeps
     * going.
     */
    @Override
    public void resume() {
        if (!mRoot.isWidget()) {
            mIsResumed = true;
            mHandler.sendEmptyMessage(MSG_UPDATE_VIEW);
        }
    }
}
