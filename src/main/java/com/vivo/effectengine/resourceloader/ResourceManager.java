/*
 * Loads and caches bitmaps, nine-patches, mask buffers and string resources for one engine root,
 * and reads files through a ResourceLoader. Requests for a bitmap arrive on the caller's thread or
 * are posted to a worker handler, and both paths end in the getBitmapInfo variants. Those methods
 * scale the image from the resource density to the target density, store it in mBitmaps, and
 * record names that failed to load. clearIdleBitmaps groups cached keys by their prefix and keeps
 * the newest bitmap of each group. When widget memory passes a threshold, an FFPM report is sent
 * once for each xml path and version, and that record is kept in shared preferences. Call the
 * density setters before the first load, because both densities start at 0.
 */
package com.vivo.effectengine.resourceloader;

import app.engine.data.StringVariable;
import app.engine.data.VariableStore;

import report.FfpmBundleBuilder;
import report.FfpmReporter;

import util.SharedPrefUtil;
import util.DeviceUtils;
import util.EngineWorkerThreadManager;
import util.EffectEngineLog;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Movie;
import android.graphics.NinePatch;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.MemoryFile;
import android.os.SystemClock;
import android.text.TextUtils;

import com.vivo.effectengine.EngineWidgetRoot;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ResourceManager {
    private static final String TAG = "ResourceManager";
    private static final String LANGUAGE_FILE_PATH = "strings/strings.xml";
    private static final String STRING_FILE_PATH = "values";
    private static final String STRING_FILE_NAME = "strings.xml";
    private static final String STRING_ROOT_TAG = "strings";
    private static final String STRING_TAG = "string";
    //小组件清理后内存超过该值(MB)时上报
    public static final int widget_memory_Limit = 8;
    //小组件清理前内存超过该值(MB)时上报
    public static final int widget_memory_peak_Limit = 70;
    //非小组件场景内存超过该值(MB)时上报
    public static final int unlock_memory_Limit = 550;
    /**
     * Divisor between units: byte counts divided by UNIT give KB, and KB totals divided by UNIT
     * give MB to compare with the limits above. Example: a 512x512 ARGB_8888 bitmap has 1048576
     * bytes, which is 1024 KB and 1 MB.
     */
    public static final int UNIT = 1024;
    /**
     * These flags are set at the start of reportException, before the persisted list is checked,
     * so clearIdleBitmaps tries each report type at most once for each instance.
     */
    private boolean mIsUploadMemoryException = false;
    private boolean mIsUploadMemoryPeakException = false;
    /**
     * Replaced by each call to reportException with a fresh copy of the persisted list.
     */
    private Set<String> mReportList;
    /**
     * Cache entry that holds a bitmap, its padding, its last access time and its key.
     * clearIdleBitmaps overwrites key with the map key it was stored under.
     */
    public static class BitmapInfo implements Comparable<BitmapInfo>{
        public Bitmap mBitmap;
        public final Rect mPadding;
        public long mLastVisitTime;
        public String key;

        public BitmapInfo(Bitmap bmp, Rect pad, String k) {
            mBitmap = bmp;
            mPadding = pad;
            key = k;
        }

        @Override
        public int compareTo(BitmapInfo o) {
            // Sorts entries from newest to oldest access. Example: times 100 and 250 sort as [250,
            // 100], because for the 100 entry the result is 250 - 100 = 150, which is positive, so
            // it goes after.
            return (int)(o.mLastVisitTime - this.mLastVisitTime);
        }

        public boolean isRecycled() {
            // A null bitmap also counts as recycled, so entries cleared by recycle() are reloaded
            // by the getters.
            return mBitmap == null || mBitmap.isRecycled();
        }

        public void recycle() {
            if (mBitmap != null && !mBitmap.isRecycled()) {
                // Below Android 12 (S) the native pixels are freed explicitly. From S on, the
                // reference is only dropped and the garbage collector frees the memory. In both
                // cases isRecycled() is true afterwards.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                    mBitmap.recycle();
                }
                mBitmap = null;
            }
        }
    }
    public interface BitmapListener {
        /**
         * Called on the worker thread that finished the load, with the freshly decoded bitmap.
         */
        void completed(Bitmap bitmap);
    }
    /**
     * Cache used by getSourcesBitmap. It is weakly keyed, so an entry may disappear once its key
     * string is not reachable anywhere else. clearIdleBitmaps never prunes it, but limitMemoryPeak
     * counts it.
     */
    protected final WeakHashMap<String, BitmapInfo> mSourcesBitmaps = new WeakHashMap<>();
    /**
     * Main bitmap cache keyed by resource name. Most writers lock on the map itself because loads
     * run on worker threads.
     */
    protected final HashMap<String, BitmapInfo> mBitmaps = new HashMap<>();
    /**
     * Names whose load failed. Later cached loads skip them, and this class never removes a name
     * from the set.
     */
    private final HashSet<String> mFailedBitmaps = new HashSet<>();
    protected final HashMap<String, NinePatch> mNinePatches = new HashMap<>();
    /**
     * Created lazily by getMaskBufferBitmap. It is null until the first mask is requested.
     */
    private HashMap<String, Bitmap> mMaskBitmaps;
    private final ResourceLoader mResourceLoader;
    /**
     * Density the source images were authored for. It is passed as inDensity when decoding.
     */
    private int mResourceDensity;
    /**
     * Density of the display target. It is passed as inTargetDensity and also set on every decoded
     * bitmap.
     */
    private int mTargetDensity;
    private EngineWidgetRoot mRoot;
    /**
     * Serializes the second check-and-report step, so two threads cannot both send the same FFPM
     * report.
     */
    private final Object mLock = new Object();

    public ResourceManager(EngineWidgetRoot root,ResourceLoader loader) {
        mRoot = root;
        mResourceLoader = loader;
    }

    /**
     * Returns true when the patch cannot be drawn: it is null, its bitmap could not be read, or
     * its bitmap is recycled.
     */
    private boolean checkNinePatchRecycled(NinePatch patch) {
        if (patch == null) {
            return true;
        }
        Bitmap bitmap = null;
        try {
            bitmap = patch.getBitmap();
        } catch (NoSuchMethodError er) {
            //getBitmap 不可用时通过反射读取 mBitmap
            try {
                // Fallback for platforms where NinePatch.getBitmap is not available. If the
                // reflection fails, bitmap stays null and the patch counts as recycled.
                Field field = patch.getClass().getDeclaredField("mBitmap");
                field.setAccessible(true);
                bitmap = (Bitmap) field.get(patch);
            } catch (Exception ex) {
                EffectEngineLog.logError(TAG, "checkNinePatchRecycled fail! " + ex.toString());
            }
        }
        if (bitmap == null || bitmap.isRecycled()) {
                return true;
        }
        return false;
    }

    /**
     * Loads name into mBitmaps on the calling thread. It returns at once on a live cache hit,
     * after updating the hit's access time. The cache is checked under the lock, but decoding runs
     * outside it, so two concurrent loads of the same name can both decode and the later put wins.
     * Every exception is logged and swallowed, so callers see only a missing cache entry.
     */
    private void getBitmapInfo(String name, int flags) {
        try {
            if (!TextUtils.isEmpty(name)) {
                BitmapInfo bitmapInfo = null;
                synchronized (mBitmaps) {
                    bitmapInfo = mBitmaps.get(name);
                    if (bitmapInfo != null && !bitmapInfo.isRecycled()) {
                        bitmapInfo.mLastVisitTime = SystemClock.uptimeMillis();
                        return;
                    }
                }
                // A name that failed before is not retried. The memory gate is consulted before
                // any decode.
                if (!mFailedBitmaps.contains(name) && limitMemoryPeak()) {
                    BitmapFactory.Options opt = new BitmapFactory.Options();
                    // With inScaled set, BitmapFactory scales by target / resource density.
                    // Example: resource 480 and target 320 turn a 300 px image into 200 px.
                    opt.inScaled = true;
                    opt.inTargetDensity = this.mTargetDensity;
                    if (bitmapInfo == null || bitmapInfo.isRecycled()) {
                        opt.inDensity = this.mResourceDensity;
                        bitmapInfo = mResourceLoader.getBitmapInfo(name, opt, flags);
                    }
                    if (bitmapInfo == null || bitmapInfo.isRecycled()) {
                        // Failures are remembered only outside widgets, so a widget retries the
                        // name on the next request.
                        if (!mRoot.isWidget()) {
                            mFailedBitmaps.add(name);
                        }
                        EffectEngineLog.logError(TAG, "getBitmapInfo fail! " + name);
                        return;
                    }
                    if (bitmapInfo.mBitmap != null) {
                        // Marks the bitmap as already being at target density, so drawing does not
                        // scale it a second time.
                        bitmapInfo.mBitmap.setDensity(this.mTargetDensity);
                    }
                    bitmapInfo.mLastVisitTime = SystemClock.uptimeMillis();
                    synchronized (mBitmaps) {
                        mBitmaps.put(name, bitmapInfo);
                    }
                }
            }
        } catch (Exception ex) {
            EffectEngineLog.logError(TAG, "getBitmapAsync: ex:" + ex.getMessage());
        }
    }

    /**
     * Worker-thread form of the load that reports to a listener. The listener is not called on a
     * cache hit, on a skipped name or on a failure. So if another path cached the name after this
     * load was posted, the listener never fires. Unlike the synchronous form, failures are always
     * added to mFailedBitmaps, widgets included.
     */
    private void getBitmapInfo(final String name, int flags, final BitmapListener listener) {
        try {
            if (TextUtils.isEmpty(name)) {
                return;
            }
            BitmapInfo bitmapInfo = null;
            synchronized (mBitmaps) {
                bitmapInfo = mBitmaps.get(name);
                if (bitmapInfo != null && !bitmapInfo.isRecycled()) {
                    bitmapInfo.mLastVisitTime = SystemClock.uptimeMillis();
                    return;
                }
            }
            if (mFailedBitmaps.contains(name) || !limitMemoryPeak()) {
                return;
            }
            BitmapFactory.Options opt = new BitmapFactory.Options();
            opt.inScaled = true;
            opt.inTargetDensity = this.mTargetDensity;
            if (bitmapInfo == null || bitmapInfo.isRecycled()) {
                opt.inDensity = this.mResourceDensity;
                bitmapInfo = mResourceLoader.getBitmapInfo(name, opt, flags);
            }
            if (bitmapInfo == null || bitmapInfo.isRecycled()) {
                mFailedBitmaps.add(name);
                EffectEngineLog.logError(TAG, "getBitmapInfo fail! " + name);
                return;
            }
            if (bitmapInfo.mBitmap != null) {
                bitmapInfo.mBitmap.setDensity(this.mTargetDensity);
            }
            bitmapInfo.mLastVisitTime = SystemClock.uptimeMillis();
            synchronized (mBitmaps) {
                // A concurrent load may have stored an entry in the meantime. It is recycled
                // before being replaced, so callers still holding its bitmap may find it recycled.
                if(mBitmaps.containsKey(name)) {
                    BitmapInfo previous = mBitmaps.get(name);
                    if(previous != null) {
                        if(!previous.isRecycled()) {
                            previous.recycle();
                        }
                        mBitmaps.remove(name);
                    }
                }
                mBitmaps.put(name, bitmapInfo);
                // The listener runs while the mBitmaps lock is held, so it must not block on
                // another thread that needs that lock.
                if (listener != null) {
                    listener.completed(bitmapInfo.mBitmap);
                }
            }
        } catch (Exception ex) {
            EffectEngineLog.logError(TAG, "getBitmapAsync: ex:" + ex.getMessage());
        }
    }

    /**
     * Decodes name without touching any cache, the failed-name set or the memory gate. The result
     * goes only to the listener, so each call decodes again.
     */
    private void getBitmapInfoDirect(String name, int flags, final BitmapListener listener) {
        try {
            if (!TextUtils.isEmpty(name)) {
                BitmapFactory.Options opt = new BitmapFactory.Options();
                opt.inScaled = true;
                opt.inTargetDensity = this.mTargetDensity;
                opt.inDensity = this.mResourceDensity;
                BitmapInfo bitmapInfo = mResourceLoader.getBitmapInfo(name, opt, flags);
                if (bitmapInfo == null || bitmapInfo.isRecycled()) {
                    EffectEngineLog.logError(TAG, "getBitmapInfo fail! " + name);
                    return;
                }
                if (bitmapInfo.mBitmap != null) {
                    bitmapInfo.mBitmap.setDensity(this.mTargetDensity);
                }
                bitmapInfo.mLastVisitTime = SystemClock.uptimeMillis();
                if (listener != null) {
                    listener.completed(bitmapInfo.mBitmap);
                }
            }
        } catch (Exception ex) {
            EffectEngineLog.logError(TAG, "getBitmapAsync: ex:" + ex.getMessage());
        }
    }

    /**
     * Same load flow as getBitmapInfo, but it uses the weak mSourcesBitmaps cache, passes flags 0,
     * and returns the entry directly instead of only caching it.
     */
    private ResourceManager.BitmapInfo getSourcesBitmapInfo(String name) {
        if (TextUtils.isEmpty(name)) {
            return null;
        }
        ResourceManager.BitmapInfo bitmapInfo = null;
        synchronized (mSourcesBitmaps) {
            bitmapInfo = mSourcesBitmaps.get(name);
            if (bitmapInfo != null && !bitmapInfo.mBitmap.isRecycled()) {
                bitmapInfo.mLastVisitTime = SystemClock.uptimeMillis();
                return bitmapInfo;
            }
        }
        if (mFailedBitmaps.contains(name) || !limitMemoryPeak()) {
            return null;
        }
        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inScaled = true;
        opt.inTargetDensity = this.mTargetDensity;
        if (bitmapInfo == null || bitmapInfo.isRecycled()) {
            opt.inDensity = this.mResourceDensity;
            bitmapInfo = mResourceLoader.getBitmapInfo(name, opt, 0);
        }
        if (bitmapInfo == null) {
            if (!mRoot.isWidget()) {
                mFailedBitmaps.add(name);
            }
            EffectEngineLog.logError(TAG, "getSourcesBitmapInfo fail! " + name);
            return null;
        }
        // Stamps target density and access time before publishing the entry, so cache readers see
        // the final values.
        bitmapInfo.mBitmap.setDensity(this.mTargetDensity);
        bitmapInfo.mLastVisitTime = SystemClock.uptimeMillis();
        synchronized (mSourcesBitmaps) {
            mSourcesBitmaps.put(name, bitmapInfo);
        }
        return bitmapInfo;
    }

    /*
    * exceptionType 0 清理后内存超限
    * exceptionType 1 清理前内存峰值超限
    * */
    private void reportException(int exceptionType) {
        // Type 1 records into the peak list and type 0 into the regular list, and each type sets
        // its own upload flag.
        String fileName = "report_list_value";
        if(exceptionType == 1) {
            fileName = "report_list_peak_value";
            mIsUploadMemoryPeakException = true;
        } else {
            mIsUploadMemoryException = true;
        }
        // Copies the persisted list into a concurrent set, so a reader can iterate it while the
        // report branch adds to it.
        mReportList = new CopyOnWriteArraySet<>(SharedPrefUtil.getReportList(mRoot.getContext(),fileName,new HashSet<String>()));
        // Checked once without the lock and again inside it, so the common already-reported case
        // skips locking while still allowing only one report.
        if (!mRoot.getIsExist(mReportList,mRoot.getXmlPath(),mRoot.getEngineResourceVersion())) {
            synchronized (mLock) {
                if (!mRoot.getIsExist(mReportList,mRoot.getXmlPath(),mRoot.getEngineResourceVersion())) {
                    FfpmReporter.setVersion(DeviceUtils.getVersionName(mRoot.getContext(),
                                    "com.vivo.effectengine"));
                    Bundle bundle = new FfpmBundleBuilder(5, 0)
                            .setSubType("10137_2")
                            .setExpose("com.vivo.effectengine")
                            .setExValue("packageName=com.vivo.effectengine," + "mWidgetResName"
                                    + mRoot.getWidgetResName()
                                    + ", mXmlPath:" + mRoot.getXmlPath()
                                    + ", mWidgetExtraInfo:" + mRoot.getWidgetExtraInfo()
                                    + ", exceptionType:" + exceptionType)
                            .toBundle();
                    //调用FFPM上报事件
                    FfpmReporter.getInstance().report(bundle);
                    // The entry stored is the xml path joined with the resource version. Example:
                    // "a.xml" and version "3" give "a.xml3". A new resource version can therefore
                    // report again.
                    mReportList.add(mRoot.getXmlPath()+mRoot.getEngineResourceVersion());
                    SharedPrefUtil.putReportList(mRoot.getContext(),fileName,mReportList);
                    EffectEngineLog.logInfo(TAG,
                            "FFPMReporter report report_list.size=" + mReportList.size() + ",exceptionType:" + exceptionType);
                }
            }

        }
    }

    /**
     * Reports heavy memory use outside widgets, at most once for each xml path and theme name. It
     * shares the persisted "report_list_peak_value" list with peak reports of type 1.
     */
    private void reportUnlockMemoryException() {
        if(mRoot.isWidget()) {
            return;
        }
        Set<String> unlockReportList = new CopyOnWriteArraySet<>(SharedPrefUtil.getReportList(mRoot.getContext(), "report_list_peak_value", new HashSet<String>()));
        if(!mRoot.getIsExist(unlockReportList, mRoot.getXmlPath(), ThemeHelper.getInstance().getThemeName()) ) {
            synchronized (mLock) {
                if(!mRoot.getIsExist(unlockReportList,mRoot.getXmlPath(), ThemeHelper.getInstance().getThemeName())) {
                    FfpmReporter.setVersion(DeviceUtils.getVersionName(mRoot.getContext(),
                                    "com.vivo.effectengine"));
                    Bundle bundle = new FfpmBundleBuilder(5, 0)
                            .setSubType("10137_2")
                            .setExpose("com.vivo.effectengine")
                            .setExValue("isWidget=false, " + "packageName=com.vivo.effectengine"
                                    + "," + "resourceName=" + ThemeHelper.getInstance().getThemeName()
                                    + ", " + "resId:" + ThemeHelper.getInstance().getThemeResId()
                                    + "," + "packageId:" + ThemeHelper.getInstance().getThemePackageId())
                            .toBundle();
                    //调用FFPM上报事件
                    FfpmReporter.getInstance().report(bundle);
                    // The persisted entry is xml path plus theme name, so a theme change makes the
                    // same layout reportable again.
                    unlockReportList.add(mRoot.getXmlPath()+ThemeHelper.getInstance().getThemeName());
                    SharedPrefUtil.putReportList(mRoot.getContext(),"report_list_peak_value",unlockReportList);
                }
            }

        }
    }

    /**
     * Uses only the first <strings> element and reads each nested <string> name and value
     * attribute into a StringVariable bound to vs. It returns false when the document has no
     * <strings> element.
     */
    private static boolean setVariables(Document doc, VariableStore vs) {
        NodeList stringsRoot = doc.getElementsByTagName(STRING_ROOT_TAG);
        if (stringsRoot.getLength() <= 0)
            return false;
        NodeList strings = ((Element) stringsRoot.item(0)).getElementsByTagName(STRING_TAG);
        for (int i = 0; i < strings.getLength(); ++i) {
            Element string = (Element)strings.item(i);
            StringVariable v = new StringVariable(string.getAttribute("name"), vs);
            v.setValue(string.getAttribute("value"));
        }
        return true;
    }

    /**
     * For widgets, lists the cached keys whose bitmap is wider or taller than the container,
     * joined with a trailing comma, for example "a.png,b.png,". Outside widgets, or when the cache
     * is empty, it returns "".
     */
    public String checkBitmapIsNormal() {
        //记录尺寸超出容器的图片
        StringBuilder exceptionFileList = new StringBuilder();
        if(mRoot.isWidget() && mBitmaps.size() > 0) {
            Set<String> keySet = mBitmaps.keySet();
            for (String key : keySet) {
                BitmapInfo info = mBitmaps.get(key);
                if(info != null && !info.isRecycled()) {
                    if (info.mBitmap.getWidth() > mRoot.getContainerWidth() || info.mBitmap.getHeight() > mRoot.getContainerHeight()) {
                        EffectEngineLog.logInfo(TAG,"exception: width:" + info.mBitmap.getWidth() + ",height:" + info.mBitmap.getHeight());
                        exceptionFileList.append(key).append(",");
                    }
                }
            }
        }
        EffectEngineLog.logInfo(TAG,"checkBitmapIsNormal result:" + exceptionFileList);
        return exceptionFileList.toString();
    }

    /**
     * Prunes idle bitmaps first, so the returned KB figure is the memory left after cleanup.
     */
    public int checkMemory() {
        clearIdleBitmaps();
        //返回清理后的内存占用
        return checkMemoryPeak();
    }

    /**
     * 检查内存峰值
     * @return 当前峰值，以KB为单位
     */
    public int checkMemoryPeak() {
        // Counts only mBitmaps, not source or mask bitmaps. Integer division drops the remainder,
        // so each bitmap smaller than 1 KB adds 0.
        int totalSize = 0;
        if(mBitmaps != null && mBitmaps.size() > 0) {
            Set<String> keySet = mBitmaps.keySet();
            for (String key : keySet) {
                BitmapInfo info = mBitmaps.get(key);
                if (info != null && info.mBitmap != null) {
                    EffectEngineLog.logInfo(TAG, "after clear, info is " + info.key + ",  size is " + info.mBitmap.getByteCount());
                    totalSize += info.mBitmap.getByteCount()/UNIT;
                }
            }
        }
        return totalSize;
    }

    public void clear() {
        // Releases the cached bitmaps here first, then tells the loader to clear its own state.
        clearBitmaps();
        mResourceLoader.clear();
    }

    public void clearBitmaps() {
        synchronized (mBitmaps) {
            for(BitmapInfo info : mBitmaps.values()) {
                // Recycles before clearing, so the native memory is freed even if callers still
                // hold references.
                info.recycle();
            }
            mBitmaps.clear();
        }
        if(mMaskBitmaps != null) {
            for(Bitmap bmp : mMaskBitmaps.values()) {
                bmp.recycle();
            }
            mMaskBitmaps.clear();
        }
        // Nine-patches are only dropped. Their bitmaps come from mBitmaps and were handled above.
        mNinePatches.clear();
    }

    /**
     * Groups cached keys by the text before their first "_" and keeps only the most recently
     * visited bitmap of each group. Keys without "_" are never grouped or pruned. Example:
     * "anim_gif_100.png" and "anim_gif_250.png" share the prefix "anim", so the 100 entry is
     * recycled. It reports widget memory before and after pruning, skipping widget id "test".
     */
    public void clearIdleBitmaps() {
        //统计每张图的大小，并按文件名前缀分组
        int totalSize = 0;
        Map<String, List<BitmapInfo>> map = new HashMap<String, List<BitmapInfo>>();
        List<BitmapInfo> needClearInfo = new ArrayList<BitmapInfo>();
        Set<String> keySet = mBitmaps.keySet();
        for (String key : keySet) {
            BitmapInfo info = mBitmaps.get(key);
            if(info != null && info.mBitmap != null) {
                // Syncs the entry's key with its map key, because the removal step later looks
                // entries up by this field.
                info.key = key;
                totalSize += info.mBitmap.getByteCount()/UNIT;
                String[] arr = key.split("_");
                if(arr.length > 1) {
                    List<BitmapInfo> list = map.get(arr[0]);
                    if (list != null) {
                        list.add(info);
                    } else {
                        List<BitmapInfo> newList = new ArrayList<BitmapInfo>();
                        newList.add(info);
                        map.put(arr[0], newList);
                    }
                }
            }
        }
        EffectEngineLog.logInfo(TAG,"before clear, mBitmaps size is " + totalSize + "KB");
        //小组件超过70MB上报异常
        if(!mIsUploadMemoryPeakException && !"test".equalsIgnoreCase(mRoot.getWidgetId()) && mRoot.isWidget() && ((float)totalSize/UNIT) > widget_memory_peak_Limit) {
            reportException(1);
        }
        Collection<List<BitmapInfo>> values = map.values();
        for (List<BitmapInfo> list : values) {
            if (list.size() > 1) {
                // Newest first, so removing index 0 keeps the latest entry and the rest are queued
                // for recycling.
                Collections.sort(list);
                list.remove(0);
                needClearInfo.addAll(list);
            }
        }
        synchronized (mBitmaps) {
            for (BitmapInfo bitmapInfo : needClearInfo) {
                String key = bitmapInfo.key;
                BitmapInfo info = mBitmaps.get(key);
                // Recycling before removal frees the native memory even though other holders may
                // still reference the entry.
                Objects.requireNonNull(info).recycle();
                mBitmaps.remove(key);
            }
        }
        // Re-sums the remaining entries so the after-clear figure reflects the removals.
        int newSize = 0;
        Set<String> set = mBitmaps.keySet();
        for (String key : set) {
            BitmapInfo info = mBitmaps.get(key);
            if(info != null && info.mBitmap != null) {
                EffectEngineLog.logInfo(TAG, "after clear, info is " + info.key + ",  size is " + info.mBitmap.getByteCount());
                newSize += info.mBitmap.getByteCount()/UNIT;
            }
        }
        EffectEngineLog.logInfo(TAG,"after clear, mBitmaps size is " + newSize + "KB ,isUplodeReport=" + mIsUploadMemoryException);
        //小组件清理后超过8MB上报异常
        if (!mIsUploadMemoryException && !"test".equalsIgnoreCase(mRoot.getWidgetId()) && mRoot.isWidget() && ((float)newSize/UNIT) > widget_memory_Limit) {
            reportException(0);
        }
    }

    /**
     * Decodes with the same density scaling as the cache, but the result is not cached or tracked.
     */
    public Bitmap generateBitmap(String name) {
        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inScaled = true;
        opt.inTargetDensity = this.mTargetDensity;
        opt.inDensity = this.mResourceDensity;
        return this.mResourceLoader.generateBitmap(name, opt);
    }

    /**
     * Decodes the first frame and caches it under a unique, time-stamped key so that
     * clearIdleBitmaps can prune older frames of the same file.
     */
    public Bitmap generateGifFirstFrame(String name) {
        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inScaled = true;
        opt.inTargetDensity = this.mTargetDensity;
        opt.inDensity = this.mResourceDensity;
        Bitmap bitmap = this.mResourceLoader.generateBitmap(name, opt);
        BitmapInfo info = new BitmapInfo(bitmap, new Rect(), name);
        info.mLastVisitTime = SystemClock.uptimeMillis();
        String[] arr = name.split("\\.");
        // Only names with exactly one dot are cached. Example: "anim.gif" is stored as
        // "anim_gif_<time>.png", while "a.b.gif" is returned but not cached.
        if(arr.length == 2) {
            //使用 gif名_后缀_当前时间 作为缓存名，清理时按前缀分组
            String key = arr[0] + "_" + arr[1] + "_" + info.mLastVisitTime + ".png";
            mBitmaps.put(key, info);
        }
        return bitmap;
    }

    /**
     * Blocking form: on a miss it decodes on the calling thread and returns the bitmap, or null
     * when the load failed or was skipped.
     */
    public Bitmap getBitmap(String name, int flags) {
        BitmapInfo bitmapInfo = mBitmaps.get(name);
        if(bitmapInfo == null || bitmapInfo.isRecycled()) {
            getBitmapInfo(name, flags);
            bitmapInfo = mBitmaps.get(name);
            if (bitmapInfo != null) {
                EffectEngineLog.logInfo(TAG, "sync get info");
                return bitmapInfo.mBitmap;
            } else {
                EffectEngineLog.logError(TAG, "sync get info is null");
                return null;
            }
        } else {
            return bitmapInfo.mBitmap;
        }
    }

    /**
     * Returns the cached bitmap at once. On a miss it posts the load to the shared worker handler
     * and returns null, and the listener later receives the bitmap if the load stores it.
     */
    public Bitmap getBitmap(final String name, final int flags, final BitmapListener listener) {
        BitmapInfo bitmapInfo = mBitmaps.get(name);
        if(bitmapInfo == null || bitmapInfo.isRecycled()) {
            EngineWorkerThreadManager.getHandler()
                    .post(new Runnable() {
                        @Override public void run() {
                            getBitmapInfo(name, flags, listener);
                        }
                    });
            return null;
        } else {
            return bitmapInfo.mBitmap;
        }
    }

    /**
     * Returns the cached bitmap or null. A miss posts a load to the root's own worker thread with
     * no callback, so callers must ask again later.
     */
    public Bitmap getBitmapAsync(final String name, final int flags) {
        BitmapInfo bitmapInfo;
        synchronized (mBitmaps) {
            bitmapInfo = mBitmaps.get(name);
        }
        if(bitmapInfo == null || bitmapInfo.isRecycled()) {
            mRoot.getEngineWorkerThread().getHandler()
                    .post(new Runnable() {
                        @Override public void run() {
                            getBitmapInfo(name, flags);
                        }
                    });
            return null;
        } else {
            return bitmapInfo.mBitmap;
        }
    }

    /**
     * Always decodes on the shared worker handler, bypassing every cache, and delivers the result
     * only through the listener.
     */
    public void getBitmapDirect(final String name, final int flags, final BitmapListener listener) {
        EngineWorkerThreadManager.getHandler()
                .post(new Runnable() {
                    @Override public void run() {
                        getBitmapInfoDirect(name, flags, listener);
                    }
                });
    }

    public Element getDescriptionRoot(String fileName) {
        return this.mResourceLoader.getDescriptionRoot(fileName);
    }

    public Movie getGifMovie(String name) {
        return this.mResourceLoader.getGiftMovie(name);
    }

    public InputStream getInputStream(String name) {
        return this.mResourceLoader.getInputStream(name);
    }

    public InputStream getInputStream(String name, long[] sizes) {
        return this.mResourceLoader.getInputStream(name, sizes);
    }

    public Element getManifestRoot(float version) {
        return this.mResourceLoader.getManifestRoot(version);
    }

    /**
     * Returns a reusable ARGB_8888 buffer per key that is at least width x height. When the buffer
     * is too small it is replaced by one as large as the old and new sizes combined, and the old
     * bitmap is recycled.
     */
    public Bitmap getMaskBufferBitmap(int width, int height, String key) {
        if (mMaskBitmaps == null) {
            mMaskBitmaps = new HashMap<String, Bitmap>();
        }
        Bitmap bitmap = mMaskBitmaps.get(key);
        if(bitmap == null || bitmap.getHeight() < height || bitmap.getWidth() < width) {
            if(bitmap != null) {
                int oldWidth = bitmap.getWidth();
                int oldHeight = bitmap.getHeight();
                // Example: an existing 100x300 buffer asked for 200x200 is replaced by a 200x300
                // buffer, so buffers never shrink.
                width = Math.max(oldWidth, width);
                height = Math.max(oldHeight, height);
                bitmap.recycle();
            }
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            bitmap.setDensity(this.mResourceDensity);
            mMaskBitmaps.put(key, bitmap);
        }
        return bitmap;
    }

    /**
     * A cached patch is reused while its bitmap is alive. Otherwise the entry is rebuilt from the
     * bitmap cache.
     */
    public NinePatch getNinePatch(String path) {
        NinePatch ninePatch = mNinePatches.get(path);
        checkNinePatchRecycled(ninePatch);
        if (!checkNinePatchRecycled(ninePatch)) {
            return ninePatch;
        }
        mNinePatches.remove(path);
        ninePatch = null;
        // Uses the asynchronous getter, so the first request for an uncached path returns null and
        // queues the decode. A later call builds the patch.
        Bitmap bitmap = this.getBitmapAsync(path, 0);
        // Only images carrying nine-patch chunk data become patches. Others return null and are
        // not cached.
        if (bitmap != null && bitmap.getNinePatchChunk() != null) {
            ninePatch = new NinePatch(bitmap, bitmap.getNinePatchChunk(), null);
            mNinePatches.put(path, ninePatch);
        }
        return ninePatch;
    }

    public String getPath() {
        return this.mResourceLoader.getResourcePath();
    }

    public ResourceLoader getResourceLoader() {
        return this.mResourceLoader;
    }

    /**
     * Reads through the weak source cache and returns null when the load is skipped or fails.
     */
    public Bitmap getSourcesBitmap(String name) {
        ResourceManager.BitmapInfo bitmapInfo = getSourcesBitmapInfo(name);
        if (bitmapInfo != null) {
            return bitmapInfo.mBitmap;
        }
        return null;
    }

    public Element getVarConfigRoot() {
        return this.mResourceLoader.getVarConfigRoot();
    }

    /**
     * Sums mBitmaps and mSourcesBitmaps in KB and compares the total with 550 MB, which is 563200
     * KB. Widgets return true immediately without summing. The result only decides whether the
     * unlock report is sent: every path returns true, so callers that gate loading on it still
     * load.
     */
    public boolean limitMemoryPeak() {
        if (mRoot.isWidget()) {
            return true;
        }

        boolean ret = true;
        try {
            int totalSize = 0;
            if(!mBitmaps.isEmpty()) {
                Set<String> keySet = mBitmaps.keySet();
                for (String key : keySet) {
                    BitmapInfo bitmapInfo = mBitmaps.get(key);
                    if (bitmapInfo != null && bitmapInfo.mBitmap != null) {
                        totalSize += bitmapInfo.mBitmap.getByteCount() / UNIT;
                    }
                }
            }
            if(!mSourcesBitmaps.isEmpty()) {
                Set<String> set = mSourcesBitmaps.keySet();
                for (String key : set) {
                    BitmapInfo bitmapInfo = mSourcesBitmaps.get(key);
                    if (bitmapInfo != null && bitmapInfo.mBitmap != null) {
                        totalSize += bitmapInfo.mBitmap.getByteCount() / UNIT;
                    }
                }
            }
            if (mMaskBitmaps != null) {
                EffectEngineLog.logInfo(TAG, "mMaskBitmaps size is " + mMaskBitmaps.size());
            }
            ret = totalSize < unlock_memory_Limit * UNIT;

            // Counts and total are logged only when both caches hold entries.
            if (!mBitmaps.isEmpty() && !mSourcesBitmaps.isEmpty()) {
                EffectEngineLog.logInfo(TAG, "mBitmaps size is " + mBitmaps.size() + ", mSourcesBitmaps size is " + mSourcesBitmaps.size() + ", mBitmaps memory is " + totalSize + "KB, over limit: " + !ret);
            } else {
                EffectEngineLog.logInfo(TAG, "mBitmaps size is null");
            }
            if(!ret) {
                reportUnlockMemoryException();
            }
        } catch (Exception e){
            EffectEngineLog.logError(TAG, "ex:" + e.getMessage());
        }
        return true;
    }

    /**
     * Parses values/strings.xml from the loader into variables in vs. It returns false when the
     * file is missing or parsing fails.
     */
    public boolean loadLanguage(VariableStore vs) {
        MemoryFile file = this.mResourceLoader.getFile(STRING_FILE_NAME, STRING_FILE_PATH);
        if(file == null) {
            EffectEngineLog.logDebug(TAG, "loadLanguage fail, null memfile!");
        } else {
            try {
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                DocumentBuilder db = factory.newDocumentBuilder();
                return setVariables(db.parse(file.getInputStream()), vs);
            } catch (Exception e) {
                EffectEngineLog.logError(TAG, "loadLanguage fail! " + e.toString());
            } finally {
                    // Runs on every outcome, including a successful return, so the memory file is
                    // always released.
                    file.close();
            }
        }
        return false;
    }

    /**
     * When restoring is not needed, all bitmaps and loader state are released. Otherwise the
     * caches are kept for reuse.
     */
    public void onRenderThreadStoped(boolean needRestore) {
        if (!needRestore) {
            clear();
        }
    }

    public void pause() {
    }

    public void resume() {
    }

    /**
     * Fills languageMap from strings/strings.xml, using each string element's name and its text
     * content. If the file yields no root, the map is left unchanged rather than emptied.
     */
    public void setLanguageStringRoot(HashMap languageMap) {
        Element root = this.mResourceLoader.getStringRoot(LANGUAGE_FILE_PATH);
        if (root != null) {
            languageMap.clear();
            NodeList nodes = root.getElementsByTagName(STRING_TAG);
            for (int i = 0; i < nodes.getLength(); ++i) {
                Element element = (Element) nodes.item(i);
                languageMap.put(element.getAttribute("name"), element.getTextContent());
            }
        }
    }

    public void setResourceDensity(int density) {
        mResourceDensity = density;
    }

    public void setTargetDensity(int density) {
        mTargetDensity = density;
    }

    /**
     * Refreshes an entry's access time so that clearIdleBitmaps treats it as the newest of its
     * prefix group. Unknown keys are ignored.
     */
    public void updateLastVisitTime(String key){
        if(mBitmaps.get(key) != null) {
            mBitmaps.get(key).mLastVisitTime = SystemClock.uptimeMillis();
        }
    }
}
