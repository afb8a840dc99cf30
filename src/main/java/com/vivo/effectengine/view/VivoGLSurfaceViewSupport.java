/*
 * Wraps one KeyguardGLView that KeyguardGLSurfaceViewFactory builds from the XML element, and maps
 * keyguard events onto showing or hiding it. The view is hidden on pause, on screen-off, when the
 * keyguard is no longer showing, and on reset with the bouncer shown; only onResume shows it. Each
 * visibility change also clears the renderer's count.
 */
package com.vivo.effectengine.view;

import android.content.Context;
import android.view.View;

import com.vivo.effectengine.EngineWidgetRoot;
import com.vivo.effectengine.keyguard.opengl.view.KeyguardGLSurfaceViewFactory;
import com.vivo.effectengine.keyguard.opengl.view.KeyguardGLView;

import org.w3c.dom.Element;

public class VivoGLSurfaceViewSupport extends BaseViewSupport {
    private static final String TAG = "VivoGLSurfaceViewSupport";
    private KeyguardGLView mGLSurfaceView;

    public VivoGLSurfaceViewSupport(Context context, EngineWidgetRoot root) {
        super(context, root);
    }

    private void hideGLView() {
        // Skipped when already GONE, so repeated hide calls do not clear the renderer count again.
        if (mGLSurfaceView != null && mGLSurfaceView.getVisibility() != View.GONE) {
            mGLSurfaceView.setVisibility(View.GONE);
            mGLSurfaceView.getRenderer().clearCount();
        }
    }

    private void showGLView() {
        if (mGLSurfaceView != null) {
            mGLSurfaceView.setVisibility(View.VISIBLE);
            mGLSurfaceView.getRenderer().clearCount();
        }
    }

    @Override
    public void cleanUp() {
        // Only drops the reference; nothing on the view itself is stopped or released here.
        if (mGLSurfaceView != null) {
            mGLSurfaceView = null;
        }
    }

    public KeyguardGLView getKeyguardGLView() {
        return mGLSurfaceView;
    }

    @Override
    public void load(Element root) {
        loadKeyguardGLView(root);
    }

    public void loadKeyguardGLView(Element root) {
        // Replaces any previously loaded view. If the factory yields null, later show and hide
        // calls do nothing.
        mGLSurfaceView = KeyguardGLSurfaceViewFactory.createKeyguardGLSurfaceView(root, mEngineWidgetRoot);
    }

    @Override
    public void onKeyguardVisibilityChanged(boolean showing) {
        if (!showing) {
            hideGLView();
        }
    }

    @Override
    public void onPause() {
        hideGLView();
    }

    @Override
    public void onReset(boolean isBounceShow) {
        if (isBounceShow) {
            hideGLView();
        }
    }

    @Override
    public void onResume() {
        showGLView();
    }

    @Override
    public void onScreenTurnedOff() {
        hideGLView();
    }
}
