/*
 * Loads the optional video and particle views described by the theme layout and forwards pause,
 * resume and cleanup to the video. load looks up a Video element first and then a ParticleView
 * element, and builds each widget only when its element exists, so either getter may return null.
 * Each successful lookup reports a lock-screen type to the shared ThemeHelper.
 */
package com.vivo.effectengine.view;

import util.EffectEngineLog;

import android.content.Context;

import com.vivo.effectengine.AlbumLockWallpaperManager;
import com.vivo.effectengine.EngineWidgetRoot;
import com.vivo.effectengine.resourceloader.ThemeHelper;
import com.vivo.effectengine.view.particle.ParticleView;
import com.vivo.effectengine.widgets.VideoWidget;

import org.w3c.dom.Element;

public class EngineExtendViewSupport extends BaseViewSupport {
    private static final String TAG = "EngineExtendViewSupport";
    private ParticleView mParticleView;
    private VideoWidget mVideoWidget;

    public EngineExtendViewSupport(Context engineContext, EngineWidgetRoot engineWidgetRoot) {
        super(engineContext, engineWidgetRoot);
    }

    private void loadParticleView(Element root) {
        Element element = findRootElement(root, "ParticleView");
        if (element != null) {
            try {
                // Registration happens only after construction succeeds, so a failing constructor
                // leaves nothing registered.
                this.mParticleView = new ParticleView(element, this.mEngineWidgetRoot);
                this.mEngineWidgetRoot.addClickaleView(this.mParticleView);
            } catch (Exception e) {
                EffectEngineLog.logError(TAG, "load ParticleView fail! " + e.toString());
            }
        }
    }

    private void loadVideoWidget(Element root) {
        Element element = findRootElement(root, "Video");
        if (element != null) {
            try {
                // The album wallpaper check runs before the widget is built; a failure in either
                // step is logged and leaves mVideoWidget unset.
                AlbumLockWallpaperManager.getInstance().checkAlbumWallpaper(this.mEngineWidgetRoot);
                this.mVideoWidget = new VideoWidget(element, this.mEngineWidgetRoot);
            } catch (Exception e) {
                EffectEngineLog.logError(TAG, "load video widget fail! " + e.toString());
            }
        }
    }

    @Override // com.vivo.effectengine.view.BaseViewSupport, com.vivo.effectengine.view.ViewSupport
    public void cleanUp() {
        // Only the video is suspended; the particle view is left as it is.
        if (this.mVideoWidget != null) {
            this.mVideoWidget.suspendVideo();
        }
    }

    public ParticleView getParticleView() {
        return this.mParticleView;
    }

    public VideoWidget getVideoWidget() {
        return this.mVideoWidget;
    }

    @Override // com.vivo.effectengine.view.BaseViewSupport, com.vivo.effectengine.view.ViewSupport
    public void load(Element root) {
        loadVideoWidget(root);
        loadParticleView(root);
    }

    @Override // com.vivo.effectengine.view.BaseViewSupport, com.vivo.effectengine.view.ViewSupport
    public void onPause() {
        if (this.mVideoWidget != null) {
            this.mVideoWidget.pause();
        }
    }

    @Override // com.vivo.effectengine.view.BaseViewSupport, com.vivo.effectengine.view.ViewSupport
    public void onResume() {
        if (this.mVideoWidget != null) {
            this.mVideoWidget.resume();
        }
    }

    @Override // com.vivo.effectengine.view.BaseViewSupport
    protected void reportLockScreenType(String tagName) {
        ThemeHelper.getInstance().updateLockScreenType("particle_hand");
    }
}
