/*
 * Caches edit-config bitmaps by source name and then by requested (width, height), loading misses
 * on the engine worker thread. getBitmapAsync returns a cached live bitmap, or posts a load and
 * returns null. The posted getBitmapInfo checks the cache again, decodes through the loader
 * outside the lock, and stores the result. Every access to mBitmaps synchronises on the map
 * itself, while decoding and recycling in removeCache happen without holding the lock.
 */
package com.vivo.effectengine.resourceloader;

import util.EffectEngineLog;

import android.graphics.Bitmap;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Pair;

import com.vivo.effectengine.EngineWidgetRoot;

import java.util.HashMap;
import java.util.Map;

public class EditConfigResourceManager {
    private static final String TAG = "EditConfigResourceManager";
    public static final Companion Companion = new Companion();
    private final EngineWidgetRoot mRoot;
    /**
     * The outer key is the source name and the inner key is the requested size, so one source can
     * hold several decoded sizes.
     */
    private final HashMap<String, Map<Pair<Integer, Integer>, ResourceManager.BitmapInfo>> mBitmaps;
    private final EditConfigResourceLoader resourceLoader;

    public EditConfigResourceManager(EngineWidgetRoot engineWidgetRoot, EditConfigResourceLoader editConfigResourceLoader) {
        this.mRoot = engineWidgetRoot;
        this.resourceLoader = editConfigResourceLoader;
        this.mBitmaps = new HashMap<>();
    }

    public static final class Companion {
        private Companion() {
        }
    }

    /**
     * Recycles every stored bitmap while holding the lock, then empties the map.
     */
    private final void clearBitmaps() {
        synchronized (this.mBitmaps) {
            for (Map<Pair<Integer, Integer>, ResourceManager.BitmapInfo> map : mBitmaps.values()) {
                if (map != null) {
                    for (ResourceManager.BitmapInfo bitmapInfo : map.values()) {
                        if (bitmapInfo != null) {
                            bitmapInfo.recycle();
                        }
                    }
                }
            }
            mBitmaps.clear();
        }
    }

    private final void getBitmapInfo(String src, int width, int height) {
        ResourceManager.BitmapInfo bitmapInfo;
        // Requests with a zero or negative size are ignored.
        if (width > 0 && height > 0) {
            try {
                if (TextUtils.isEmpty(src)) {
                    return;
                }
                synchronized (this.mBitmaps) {
                    Map<Pair<Integer, Integer>, ResourceManager.BitmapInfo> map = mBitmaps.get(src);
                    if (map != null) {
                        bitmapInfo = map.get(Pair.create(width, height));
                    } else {
                        bitmapInfo = null;
                    }
                    // Several loads for the same key can be queued before the first one finishes.
                    // A live hit therefore only refreshes the visit time and returns.
                    if (bitmapInfo != null && !bitmapInfo.isRecycled()) {
                        bitmapInfo.mLastVisitTime = SystemClock.uptimeMillis();
                        return;
                    }
                }
                if (bitmapInfo == null || bitmapInfo.isRecycled()) {
                    // Decoding happens outside the lock, so getBitmapAsync callers on other
                    // threads are not blocked by file I/O.
                    bitmapInfo = this.resourceLoader.getBitmapInfo(src, width, height);
                }
                if (bitmapInfo != null) {
                    bitmapInfo.mLastVisitTime = SystemClock.uptimeMillis();
                }
                synchronized (this.mBitmaps) {
                    Map<Pair<Integer, Integer>, ResourceManager.BitmapInfo> sizeMap = mBitmaps.get(src);
                    if (sizeMap == null) {
                        sizeMap = new HashMap<>();
                    }
                    // Reuses the existing size map so that other sizes of the same source are
                    // kept. A null result is stored too; lookups treat it as a miss and post
                    // another load.
                    sizeMap.put(Pair.create(width, height), bitmapInfo);
                    mBitmaps.put(src, sizeMap);
                }
            } catch (Exception e) {
                EffectEngineLog.logError(TAG, "getBitmapAsync: ex:" + e.getMessage());
            }
        }
    }

    public final void clear() {
        clearBitmaps();
    }

    /**
     * Callers get null on the first request for a size and must ask again later to receive the
     * bitmap once the worker has loaded it.
     */
    public final Bitmap getBitmapAsync(String src, int width, int height) {
        ResourceManager.BitmapInfo bitmapInfo = null;
        synchronized (this.mBitmaps) {
            Map<Pair<Integer, Integer>, ResourceManager.BitmapInfo> map = mBitmaps.get(src);
            if (map != null) {
                bitmapInfo = map.get(Pair.create(width, height));
            }
        }
        if (bitmapInfo == null || bitmapInfo.isRecycled()) {
            this.mRoot.getEngineWorkerThread().getHandler().post(() -> getBitmapInfo(src, width, height));
            return null;
        }
        bitmapInfo.mLastVisitTime = SystemClock.uptimeMillis();
        return bitmapInfo.mBitmap;
    }

    /**
     * A pause keeps the cache; a full stop recycles and clears everything.
     */
    public final void onRenderThreadStoped(boolean pause) {
        if (!pause) {
            clear();
        }
    }

    public final void pause() {
    }

    /**
     * The entry is removed while holding the lock, and its bitmaps are recycled after the lock is
     * released.
     */
    public final void removeCache(String src) {
        Map<Pair<Integer, Integer>, ResourceManager.BitmapInfo> map;
        synchronized (this.mBitmaps) {
            map = mBitmaps.get(src);

            mBitmaps.remove(src);
        }
        if (map != null) {
            for (Map.Entry <Pair<Integer, Integer>, ResourceManager.BitmapInfo> entry : map.entrySet()) {
                Pair<Integer, Integer> key = entry.getKey();
                ResourceManager.BitmapInfo value = entry.getValue();
                if (value != null) {
                    value.recycle();
                }
            }
        }
    }

    public final void resume() {
    }
}
