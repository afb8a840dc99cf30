/*
 * Holds a landscape and a portrait FuntouchKeyguardView and keeps attached the one that matches
 * the current orientation. initView attaches the view for the starting orientation, and
 * onConfigurationChanged swaps views on rotation. Both then report the orientation to the optional
 * Callback. The two views have to be set with setLandView and setPortraitView before initView; a
 * view left null is skipped.
 */
package com.vivo.effectengine.view;

import util.EffectEngineLog;
import util.DeviceUtils;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

public class PadViewContainer extends RelativeLayout {
    private static final String TAG = "PadViewContainer";
    private FuntouchKeyguardView mLandView;
    private FuntouchKeyguardView mPortraitView;
    /**
     * Optional; when null, orientation changes are applied without notice.
     */
    private Callback mCallback;
    public interface Callback {
        void onScreenChange(boolean isLand);
    }
    public PadViewContainer(Context context) {
        super(context);
    }

    public PadViewContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PadViewContainer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public PadViewContainer(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public void addLandViewIfNecessary() {
        if (mLandView != null) {
            // The view is detached from any current parent first, because addView refuses a child
            // that already has a parent; this also lets repeated calls re-add it instead of
            // failing.
            if (mLandView.getParent() != null) {
                ((ViewGroup) mLandView.getParent()).removeView(mLandView);
            }
            addView(mLandView);
        }
    }

    public void addPortraitViewIfNecessary() {
        if (mPortraitView != null) {
            if (mPortraitView.getParent() != null) {
                ((ViewGroup) mPortraitView.getParent()).removeView(mPortraitView);
            }
            addView(mPortraitView);
        }
    }

    public void initView() {
        // Orientation is read from the current resource configuration, since no configuration
        // change has been delivered yet.
        boolean isLand = DeviceUtils.isLandscape(getResources().getConfiguration());
        EffectEngineLog.logInfo(TAG, "initView: " + isLand);
        if (isLand) {
            addLandViewIfNecessary();
        } else {
            addPortraitViewIfNecessary();
        }
        if (mCallback != null) {
            mCallback.onScreenChange(isLand);
        }
    }
    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        boolean isLand = DeviceUtils.isLandscape(newConfig);
        EffectEngineLog.logInfo(TAG, "onConfigurationChanged: " + isLand);
        // The new orientation's view is attached before the old one is removed. Exceptions from
        // either step are logged, so the callback below still runs.
        try {
            if (isLand) {
                addLandViewIfNecessary();
                removePortraitViewIfNecessary();
            } else {
                addPortraitViewIfNecessary();
                removeLandViewIfNecessary();
            }
        } catch (Exception e) {
            EffectEngineLog.logInfo(TAG, "add or remove occur exception: " + e);
        }
        if (mCallback != null) {
            mCallback.onScreenChange(isLand);
        }

    }


    public void removeLandViewIfNecessary() {
        if (mLandView != null) {
            removeView(mLandView);
        }
    }

    public void removePortraitViewIfNecessary() {
        if (mPortraitView != null) {
            removeView(mPortraitView);
        }
    }

    public void setCallback(Callback callback) {
        this.mCallback = callback;
    }

    public void setLandView(FuntouchKeyguardView landView) {
        mLandView = landView;
    }

    public void setPortraitView(FuntouchKeyguardView portraitView) {
        mPortraitView = portraitView;
    }
}
