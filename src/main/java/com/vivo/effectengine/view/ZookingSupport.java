/*
 * Builds up to four optional effect views (VR image, window parallax, scale parallax and
 * multi-layer) from named elements of the XML and drives them through keyguard events. Each loader
 * looks up its element, builds the view, and logs and skips it on failure. The parallax and
 * multi-layer views are collected in mSupportViews so that pause and resume reach them, while the
 * VR view is registered as clickable with the root instead. mIsBounceShow is set by onReset and
 * cleared by onResume, and it makes onPause do nothing while true.
 */
package com.vivo.effectengine.view;

import util.EffectEngineLog;
import util.EngineCallbacks;

import app.render.VRImageView;

import app.view.ImageLoader;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.TextureView;
import android.view.View;

import com.vivo.effectengine.EngineWidgetRoot;
import com.vivo.effectengine.keyguard.layer.MultiLayerView;
import com.vivo.effectengine.keyguard.parallax.ScaleParallaxTextureView;
import com.vivo.effectengine.keyguard.parallax.StateChangeListener;
import com.vivo.effectengine.keyguard.parallax.WindowParallaxTextureView;
import com.vivo.effectengine.resourceloader.ThemeHelper;

import java.util.ArrayList;

import org.w3c.dom.Element;

public class ZookingSupport extends BaseViewSupport {
	private static final String TAG = "ZookingSupport";
	private VRImageView mVRView;
	private WindowParallaxTextureView mWindowParallaxView;
	private ScaleParallaxTextureView mScaleParallexView;
	private MultiLayerView mMultiLayerView;
	/**
	 * Holds only the parallax and multi-layer views that were built, in load order, for forwarding
	 * onPause and onResume.
	 */
	private ArrayList<StateChangeListener> mSupportViews = new ArrayList<StateChangeListener>();
	protected boolean mIsBounceShow;

	public ZookingSupport(Context context, EngineWidgetRoot root) {
		super(context, root);
	}

	/**
	 * Returns the first view that exists, in the order VR, window parallax, scale parallax, and
	 * sets it to GONE before handing it out. Lower-priority views are not returned even when they
	 * exist.
	 */
	public TextureView getGLView() {
		if (mVRView != null) {
			mVRView.setVisibility(View.GONE);
			return mVRView;
		} else if (mWindowParallaxView != null) {
			mWindowParallaxView.setVisibility(View.GONE);
			return mWindowParallaxView;
		} else if (mScaleParallexView != null) {
			mScaleParallexView.setVisibility(View.GONE);
			return mScaleParallexView;
		}
		return null;
	}

	public View getMultiView() {
		if (mMultiLayerView != null) {
			mMultiLayerView.setVisibility(View.GONE);
			return mMultiLayerView;
		}
		return null;
	}

	public void hideGLView() {
		// The GONE check keeps sensors from being unregistered twice when hide is called again.
		if (mVRView != null && mVRView.getVisibility() != View.GONE) {
			mVRView.setVisibility(View.GONE);
			mVRView.unregisterSensors();
		}

		if (mWindowParallaxView != null && mWindowParallaxView.getVisibility() != View.GONE) {
			mWindowParallaxView.setVisibility(View.GONE);
			mWindowParallaxView.unregisterSensor();
		}
		if (mScaleParallexView != null && mScaleParallexView.getVisibility() != View.GONE) {
			mScaleParallexView.setVisibility(View.GONE);
			mScaleParallexView.unregisterSensor();
		}
		if (mMultiLayerView != null && mMultiLayerView.getVisibility() != View.GONE) {
			mMultiLayerView.setVisibility(View.GONE);
		}
	}

	@Override
	public void load(Element root) {
		// Each loader catches its own failure, so one bad element does not stop the others from
		// loading.
		loadVRView(root);
		loadWindowParallaxView(root);
		loadScaleParallaxTextureView(root);
		loadMultiLayerView(root);
	}

	public void loadMultiLayerView(Element root) {
		Element element = findRootElement(root, "MultiLayer");
		if (element != null) {
			try {
				mMultiLayerView = new MultiLayerView(mContext, element, mEngineWidgetRoot);
				mSupportViews.add(mMultiLayerView);
			} catch (Exception e) {
				EffectEngineLog.logError(TAG, "LoadMultiLayerView fail! " + e.toString());
			}
		}
	}

	public void loadScaleParallaxTextureView(Element root) {
		Element element = findRootElement(root, "ScaleParallax");
		if (element != null) {
			try {
				mScaleParallexView = new ScaleParallaxTextureView(mContext, element, mEngineWidgetRoot);
				mSupportViews.add(mScaleParallexView);
			} catch (Exception e) {
				EffectEngineLog.logError(TAG, "loadScaleParallaxTextureView fail! " + e.toString());
			}
		}
	}

	public void loadVRView(Element root) {
		Element element = findRootElement(root, "VR");
		if (element == null) {
			return;
		}
		try {
			mVRView = new VRImageView(mContext, element, new ImageLoader() {
				@Override
				public Bitmap loadBitmap(Element el) {
					// Bitmaps are resolved through the root's resource manager using the element's
					// src attribute.
					return mEngineWidgetRoot.getResourceManager().generateBitmap(el.getAttribute("src"));
				}
			});
			// The VR view is not added to mSupportViews; its sensors are handled only by
			// showGLView and hideGLView.
			mEngineWidgetRoot.addClickaleView(mVRView);
		} catch (Exception ex) {
			EffectEngineLog.logError(TAG, "load VR widget fail! " + ex.toString());
		}
	}

	public void loadWindowParallaxView(Element root) {
		Element element = findRootElement(root, "WindowParallax");
		if (element != null) {
			try {
				mWindowParallaxView = new WindowParallaxTextureView(mContext, element, mEngineWidgetRoot);
				mSupportViews.add(mWindowParallaxView);
			} catch (Exception e) {
				EffectEngineLog.logError(TAG, "loadWindowParallaxView fail! " + e.toString());
			}
		}
	}

	@Override
	public void onKeyguardVisibilityChanged(boolean showing) {
		if (!showing) {
			hideGLView();
		}
	}

	@Override
	public void onPause() {
		// While the bouncer is shown, pause is ignored entirely: views stay visible and sensors
		// stay registered.
		if (!mIsBounceShow) {
			hideGLView();
			for (StateChangeListener view : mSupportViews) {
				view.onPause();
			}
		}
	}

	@Override
	public void onReset(boolean isBounceShow) {
		// Only records the flag; nothing is shown or hidden here, and it takes effect at the next
		// onPause.
		mIsBounceShow = isBounceShow;
		EffectEngineLog.logInfo(TAG, "onRest :        " + mIsBounceShow);
	}

	@Override
	public void onResume() {
		mIsBounceShow = false;
		showGLView();
		for (StateChangeListener view : mSupportViews) {
			view.onResume();
		}
	}

	@Override
	public void onScreenTurnedOff() {
		hideGLView();
	}

	@Override
	protected void reportLockScreenType(String type) {
		// Only the "VR" type is reported to ThemeHelper; any other type is ignored.
		if (TextUtils.equals(type, "VR")) {
			ThemeHelper.getInstance().updateLockScreenType("VR");
		}

	}

	public void showGLView() {
		// Only the VR view is made visible and re-registers its gyroscope here; the other views
		// receive onResume through mSupportViews.
		if (mVRView != null) {
			mVRView.setVisibility(View.VISIBLE);
			mVRView.registerGyroscope();
			EngineCallbacks.onEngineError("VR");
		}
	}
}
