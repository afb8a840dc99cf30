/*
 * Builds and drives the view tree for one engine root. For a non-widget root, the constructor
 * creates four view supports (extended views, GL surface, ZookingSupport and fluids).
 * loadExtendView hands each support the layout element, and createKeyguardView stacks their views
 * with the keyguard view in a new EngineViewContainer. A widget root gets only the keyguard view,
 * through createWidgetView. Lifecycle calls go to every support and then to the keyguard view, and
 * several return early while the screen is off. Touch events go to the particle-hand GL renderer
 * and to listeners registered through addClickaleView.
 */
package com.vivo.effectengine.view;

import util.EngineUtils;
import util.EffectEngineLog;

import fluids.FluidsEffectSupport;
import fluids.FluidsGLView;

import touch.TouchListener;

import android.content.Context;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.widget.ImageView;

import com.vivo.effectengine.EngineWidgetRoot;
import com.vivo.effectengine.BaseRendererController;
import com.vivo.effectengine.keyguard.opengl.render.ParticleHandRender;
import com.vivo.effectengine.keyguard.opengl.view.KeyguardGLView;
import com.vivo.effectengine.view.particle.ParticleView;
import com.vivo.effectengine.widgets.VideoWidget;

import java.util.ArrayList;
import java.util.Iterator;

import org.w3c.dom.Element;

public class EngineViewManager {
    private static final String TAG = "EngineViewManager";
    private EngineViewContainer mContainer;
    private Context mContext;
    /**
     * Touch listeners notified of down and move events in registration order.
     */
    private ArrayList<TouchListener> mCurClickAble = new ArrayList<>();
    private EngineExtendViewSupport mExtendViewSupport;
    private FluidsEffectSupport mFluidsEffectSupport;
    private FuntouchKeyguardView mKeyguardView;
    private EngineWidgetRoot mRoot;
    /**
     * Set by createBaseKeyguardView and handed to each container created after that call.
     */
    private BaseRendererController mRenderController;
    private VivoGLSurfaceViewSupport mVivoGLSurfaceViewSupport;
    /**
     * Supports notified in creation order; the list is empty for a widget root, so the fan-out
     * loops do nothing there.
     */
    private ArrayList<ViewSupport> mViewSupports = new ArrayList<>();
    private ZookingSupport mZkSupport;

    public EngineViewManager(Context engineContext, EngineWidgetRoot engineWidgetRoot) {
        this.mContext = engineContext;
        this.mRoot = engineWidgetRoot;
        initExtendView();
    }

    private void handleOnTouchMove(MotionEvent motionEvent) {
        float x = motionEvent.getX();
        float y = motionEvent.getY();
        Iterator<TouchListener> it = this.mCurClickAble.iterator();
        while (it.hasNext()) {
            it.next().onTouchMove(x, y);
        }
    }

    private void handleTouchDownInner(MotionEvent motionEvent) {
        float x = motionEvent.getX();
        float y = motionEvent.getY();
        Iterator<TouchListener> it = this.mCurClickAble.iterator();
        while (it.hasNext()) {
            it.next().onTouchDown(x, y);
        }
    }

    /**
     * Maps the touch point from pixels to normalized device coordinates: x runs from -1 to 1 left
     * to right, and y runs from 1 to -1 top to bottom. On a 1080x2400 screen, the point (540, 600)
     * becomes (0.0, 0.5). Only a ParticleHandRender renderer receives the point. This needs the GL
     * support, which exists only for non-widget roots.
     */
    private void handleVivoParticleHandMove(MotionEvent motionEvent) {
        KeyguardGLView keyguardGLView = this.mVivoGLSurfaceViewSupport.getKeyguardGLView();
        if (keyguardGLView != null && (keyguardGLView.getRenderer() instanceof ParticleHandRender)) {
            float x = ((motionEvent.getX() / this.mRoot.getScreenWidth()) * 2.0f) - 1.0f;
            float y = -(((motionEvent.getY() / this.mRoot.getScreenHeight()) * 2.0f) - 1.0f);
            keyguardGLView.getRenderer().handleTouchDrag(x, y);
        }
    }

    public void addClickaleView(TouchListener touchListener) {
        this.mCurClickAble.add(touchListener);
    }

    /**
     * Supports clean up first; the keyguard view is then cleaned and released, so later lifecycle
     * calls skip it.
     */
    public void cleanUp() {
        Iterator<ViewSupport> it = this.mViewSupports.iterator();
        while (it.hasNext()) {
            it.next().cleanUp();
        }
        if (this.mKeyguardView != null) {
            EffectEngineLog.logInfo(TAG, "cleanUp");
            this.mKeyguardView.cleanUp();
            this.mKeyguardView = null;
        }
    }

    /**
     * Both arguments are required. On null the error is logged and neither field changes, so any
     * earlier keyguard view stays.
     */
    public void createBaseKeyguardView(Context engineContext, BaseRendererController renderController) {
        if (engineContext == null || renderController == null) {
            EffectEngineLog.logError(TAG, "create KeyguardView fail, null engineContext or null renderController!");
            return;
        }
        this.mRenderController = renderController;
        this.mKeyguardView = new FuntouchKeyguardView(engineContext, renderController, this.mRoot);
    }

    /**
     * Children are added bottom to top, so later ones draw over earlier ones: video, the
     * ZookingSupport GL and multi views, the fluids image and GL view, the keyguard view, the
     * keyguard GL view, and the particle view on top. Each child is optional, and null is returned
     * when none exists. Each call replaces mContainer with a fresh container that uses the
     * renderer from createBaseKeyguardView, so that call should come first. The supports from
     * initExtendView must exist.
     */
    public View createKeyguardView() {
        this.mContainer = new EngineViewContainer(this.mContext, this.mRenderController);
        EngineUtils.disableNightMode(this.mContainer);
        VideoWidget videoWidget = this.mExtendViewSupport.getVideoWidget();
        if (videoWidget != null && videoWidget.getVideoView() != null) {
            this.mContainer.addView(videoWidget.getVideoView());
        }
        TextureView gLView = this.mZkSupport.getGLView();
        if (gLView != null) {
            this.mContainer.addView(gLView);
        }
        View multiView = this.mZkSupport.getMultiView();
        if (multiView != null) {
            this.mContainer.addView(multiView);
        }
        ImageView imageView = this.mFluidsEffectSupport.getImageView();
        if (imageView != null) {
            this.mContainer.addView(imageView);
        }
        FluidsGLView fluidsGLView = this.mFluidsEffectSupport.getGLView();
        if (fluidsGLView != null) {
            this.mContainer.addView(fluidsGLView);
        }
        if (this.mKeyguardView != null) {
            this.mContainer.addView(this.mKeyguardView);
        }
        KeyguardGLView keyguardGLView = this.mVivoGLSurfaceViewSupport.getKeyguardGLView();
        if (keyguardGLView != null) {
            this.mContainer.addView(keyguardGLView);
        }
        ParticleView particleView = this.mExtendViewSupport.getParticleView();
        if (particleView != null) {
            this.mContainer.addView(particleView);
        }
        if (this.mContainer.getChildCount() > 0) {
            return this.mContainer;
        }
        return null;
    }

    /**
     * Widget variant: the container holds at most the keyguard view, and null is returned when
     * there is none.
     */
    public View createWidgetView() {
        this.mContainer = new EngineViewContainer(this.mContext, this.mRenderController);
        EngineUtils.disableNightMode(this.mContainer);
        if (this.mKeyguardView != null) {
            this.mContainer.addView(this.mKeyguardView);
        }
        if (this.mContainer.getChildCount() > 0) {
            return this.mContainer;
        }
        return null;
    }

    public EngineExtendViewSupport getEngineExtendViewSupport() {
        return this.mExtendViewSupport;
    }

    public FluidsEffectSupport getFluidsEffectSupport() {
        return this.mFluidsEffectSupport;
    }

    public FuntouchKeyguardView getKeyguardView() {
        return this.mKeyguardView;
    }

    public VivoGLSurfaceViewSupport getVivoGLSurfaceViewSupport() {
        return this.mVivoGLSurfaceViewSupport;
    }

    public ZookingSupport getZkSupport() {
        return this.mZkSupport;
    }

    public void handleTouchDown(MotionEvent motionEvent) {
        handleTouchDownInner(motionEvent);
    }

    /**
     * The GL renderer receives the move before the registered listeners do.
     */
    public void handleTouchMove(MotionEvent motionEvent) {
        handleVivoParticleHandMove(motionEvent);
        handleOnTouchMove(motionEvent);
    }

    public void hiboardQuit() {
        if (this.mKeyguardView != null) {
            EffectEngineLog.logInfo(TAG, "hiboardQuit");
            this.mKeyguardView.hiboardQuit();
        }
    }

    /**
     * A widget root gets no supports, so these fields stay null and mViewSupports stays empty. The
     * order of the adds fixes the order of every later fan-out.
     */
    public void initExtendView() {
        if (this.mRoot.isWidget()) {
            return;
        }
        this.mExtendViewSupport = new EngineExtendViewSupport(this.mContext, this.mRoot);
        this.mVivoGLSurfaceViewSupport = new VivoGLSurfaceViewSupport(this.mContext, this.mRoot);
        this.mZkSupport = new ZookingSupport(this.mContext, this.mRoot);
        this.mFluidsEffectSupport = new FluidsEffectSupport(this.mContext, this.mRoot);
        this.mViewSupports.add(this.mExtendViewSupport);
        this.mViewSupports.add(this.mVivoGLSurfaceViewSupport);
        this.mViewSupports.add(this.mZkSupport);
        this.mViewSupports.add(this.mFluidsEffectSupport);
    }

    /**
     * Every support gets the same element and looks up its own child tags in it.
     */
    public void loadExtendView(Element element) {
        Iterator<ViewSupport> it = this.mViewSupports.iterator();
        while (it.hasNext()) {
            it.next().load(element);
        }
    }

    public void notifyScreenTurnedOffForExtendView() {
        Iterator<ViewSupport> it = this.mViewSupports.iterator();
        while (it.hasNext()) {
            it.next().onScreenTurnedOff();
        }
    }

    /**
     * Each support is told first. The keyguard view resumes only when the root exists, the
     * keyguard is showing and EngineUtils does not intercept the event for screen-off; otherwise
     * it pauses. When a video widget was loaded, hiding also hides the keyguard view and has the
     * video show its fallback and pause, while showing calls show(false) on the keyguard view.
     */
    public void onKeyguardVisibilityChanged(boolean showing) {
        EffectEngineLog.logInfo(TAG, "onKeyguardVisibilityChanged isScreenOn:" + EngineUtils.isScreenOn(this.mContext) + ", visible:" + showing);
        Iterator<ViewSupport> it = this.mViewSupports.iterator();
        while (it.hasNext()) {
            it.next().onKeyguardVisibilityChanged(showing);
        }
        if (this.mKeyguardView != null) {
            EffectEngineLog.logInfo(TAG, "onKeyguardVisibilityChanged " + showing);
            if (this.mRoot == null || !showing || EngineUtils.interceptScreenOffEvent(this.mContext, "onKeyguardVisibilityChanged return when screenOff_FtKeyguardFacade", this.mRoot.isWidget())) {
                this.mKeyguardView.onPause();
            } else {
                this.mKeyguardView.onResume();
            }
        }
        if (this.mExtendViewSupport != null && this.mExtendViewSupport.getVideoWidget() != null) {
            if (!showing) {
                this.mKeyguardView.hide();
                this.mExtendViewSupport.getVideoWidget().showFallbackAndPause();
            } else {
                this.mKeyguardView.show(false);
            }
        }
    }

    public void onPause() {
        Iterator<ViewSupport> it = this.mViewSupports.iterator();
        while (it.hasNext()) {
            it.next().onPause();
        }
        if (this.mKeyguardView != null) {
            EffectEngineLog.logInfo(TAG, "onPause");
            this.mKeyguardView.onPause();
        }
    }

    /**
     * A true isBounceShow pauses the keyguard view and a false one resumes it; updateWhenReset
     * runs after either.
     */
    public void onReset(boolean isBounceShow) {
        Iterator<ViewSupport> it = this.mViewSupports.iterator();
        while (it.hasNext()) {
            it.next().onReset(isBounceShow);
        }
        if (this.mKeyguardView != null) {
            if (isBounceShow) {
                this.mKeyguardView.onPause();
            } else {
                this.mKeyguardView.onResume();
            }
            this.mKeyguardView.updateWhenReset();
        }
    }

    public void onResume() {
        // While EngineUtils judges the screen to be off, nothing resumes, neither the supports nor
        // the keyguard view.
        if (this.mRoot != null && EngineUtils.interceptScreenOffEvent(this.mContext, "onResume return when screenOff", this.mRoot.isWidget())) {
            return;
        }
        Iterator<ViewSupport> it = this.mViewSupports.iterator();
        while (it.hasNext()) {
            it.next().onResume();
        }
        if (this.mKeyguardView != null) {
            EffectEngineLog.logInfo(TAG, "onResume");
            this.mKeyguardView.onResume();
        }
    }

    /**
     * Only the keyguard view is told here; supports get screen-off through
     * notifyScreenTurnedOffForExtendView.
     */
    public void onScreenTurnedOff() {
        if (this.mKeyguardView != null) {
            EffectEngineLog.logInfo(TAG, "onScreenTurnedOff");
            this.mKeyguardView.onScreenTurnedOff();
        }
    }

    public void onScreenTurnedOn() {
        // Uses the same screen-off guard as onResume; supports are not notified of screen-on.
        if (this.mRoot != null && EngineUtils.interceptScreenOffEvent(this.mContext, "onScreenTurnedOn return when screenOff", this.mRoot.isWidget())) {
            return;
        }
        if (this.mKeyguardView != null) {
            EffectEngineLog.logInfo(TAG, "onScreenTurnedOn");
            this.mKeyguardView.onScreenTurnedOn();
        }
    }

    public void onSleep() {
        if (this.mKeyguardView != null) {
            EffectEngineLog.logInfo(TAG, "onSleep");
            this.mKeyguardView.onSleep();
        }
    }

    public void onWakeUp() {
        if (this.mRoot != null && EngineUtils.interceptScreenOffEvent(this.mContext, "onWakeUp return when screenOff", this.mRoot.isWidget())) {
            return;
        }
        if (this.mKeyguardView != null) {
            EffectEngineLog.logInfo(TAG, "onWakeUp");
            this.mKeyguardView.onWakeUp();
        }
    }

    /**
     * Sets every direct SurfaceView child of the current container to GONE, and resetPreHide sets
     * them back to VISIBLE. An exception is logged with its stack trace and ends the loop.
     */
    public void preHideKeyguard() {
        try {
            for (int i = 0; i < this.mContainer.getChildCount(); i++) {
                if (this.mContainer.getChildAt(i) instanceof SurfaceView) {
                    this.mContainer.getChildAt(i).setVisibility(View.GONE);
                }
            }
        } catch (Exception e) {
            EffectEngineLog.logErrorWithThrowable(TAG, "preHideKeyguard", e);
        }
    }

    public void resetPreHide() {
        try {
            for (int i = 0; i < this.mContainer.getChildCount(); i++) {
                if (this.mContainer.getChildAt(i) instanceof SurfaceView) {
                    this.mContainer.getChildAt(i).setVisibility(View.VISIBLE);
                }
            }
        } catch (Exception e) {
            EffectEngineLog.logErrorWithThrowable(TAG, "resetPreHide", e);
        }
    }
}
