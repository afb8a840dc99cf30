/*
 * Adds time-based eviction to ResourceManager. When the render thread stops for a pause,
 * checkCache runs at most once per mCheckTime milliseconds. It recycles and removes entries in
 * mBitmaps and mSourcesBitmaps that have gone unvisited for longer than mInactiveTime, and drops
 * the matching nine-patch entries. The base onRenderThreadStoped runs after the check in every
 * case.
 */
package com.vivo.effectengine.resourceloader;

import util.EffectEngineLog;

import android.os.SystemClock;

import com.vivo.effectengine.EngineWidgetRoot;

import java.util.ArrayList;
import java.util.Set;

/**
 * 具备对bitmap的生命周期管理功能
 */
public class LifecycleResourceManager extends ResourceManager {
    private static final String TAG = "LifecycleResourceManager";

    /**
     * 检查缓存的时间间隔小于5分钟(防止频繁检测)
     */
    public static final int CHECK_TIME = 5 * 60 * 1000;

    /**
     * bitmap超过INACTIVE_TIME没人访问，就回收
     */
    public static final int INACTIVE_TIME = 5 * 60 * 1000;

    /**
     * Minimum interval in milliseconds between two cache checks, supplied by the constructor.
     */
    private long mCheckTime;

    /**
     * Idle age in milliseconds beyond which a visited bitmap is evicted.
     */
    private long mInactiveTime;
    private EngineWidgetRoot mRoot;

    public LifecycleResourceManager(EngineWidgetRoot root,
            ResourceLoader loader, long inactiveTime, long checkTime) {
        super(root, loader);
        mRoot = root;
        mCheckTime = checkTime;
        mInactiveTime = inactiveTime;
    }
    /**
     * This field is static, so it is shared by all instances: a check by one manager postpones
     * checks by every other manager.
     */
    private static long mLastCheckCacheTime = 0;

    private void checkCache(){
        try {
            /* 检查一次缓存的bitmap是否还有人使用 */
            long current = System.currentTimeMillis();
            // Uses an absolute difference, so a wall-clock jump backwards that is larger than the
            // interval also triggers a check. For example, with mCheckTime 300000, a last check at
            // 1000000 and now at 1200000 gives 200000, so the check is skipped.
            if (Math.abs(current - mLastCheckCacheTime) < mCheckTime) {
                return;
            }
            mLastCheckCacheTime = current;

            /* 回收bitmap和删除无用的资源 */
            ArrayList<String> recycledKeys = new ArrayList<>();
            Set keySet = mBitmaps.keySet();
            for (Object key : keySet) {
                long time = mBitmaps.get((String) key).mLastVisitTime;
                boolean isRecycled = mBitmaps.get((String) key).isRecycled();
                // Entries with a visit time of 0 or less are never evicted. Age is measured in
                // uptime, and the keys are collected first so the map is not changed while it is
                // being iterated.
                if (time > 0 && SystemClock.uptimeMillis() - time > mInactiveTime && !isRecycled) {
                    recycledKeys.add((String) key);
                }
            }
            synchronized (mBitmaps) {
                for (String key : recycledKeys) {
                    mBitmaps.get(key).recycle();
                    mBitmaps.remove(key);
                    /* 将无用的资源移除 */
                    mNinePatches.remove(key);
                }
            }

            ArrayList<String> recycledIds = new ArrayList<>();
            Set idSet = mSourcesBitmaps.keySet();
            for (Object key : idSet) {
                long time = mSourcesBitmaps.get((String) key).mLastVisitTime;
                boolean isRecycled = mSourcesBitmaps.get((String) key).isRecycled();
                if (time > 0 && SystemClock.uptimeMillis() - time > mInactiveTime && !isRecycled) {
                    recycledIds.add((String) key);
                }
            }
            synchronized (mSourcesBitmaps) {
                for (String key : recycledIds) {
                    mSourcesBitmaps.get(key).recycle();
                    mSourcesBitmaps.remove(key);
                }
            }

            // Logs the root's memory peak divided by 1024 once eviction is done.
            EffectEngineLog.logInfo(TAG, "checkCache after , size:" + (double) (mRoot.checkMemoryPeak() / 1024));
        } catch (Exception e) {
            EffectEngineLog.logError(TAG, "checkCache: ex:" + e.getMessage() );
        }
    }

    @Override
    public void onRenderThreadStoped( boolean pause) {
        // Eviction runs only on pause; a full stop goes straight to the base handler.
        if (pause) {
            checkCache();
        }
        super.onRenderThreadStoped(pause);
    }
}
