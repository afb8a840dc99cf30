/*
 * Serves a theme's resources, mostly from a zip archive held in mResourcesZipFile, as XML root
 * elements, bitmaps, movies, shared-memory files and raw streams. The subclass's init is expected
 * to open that archive; every lookup then goes through resourceExists and getInputStream, and
 * paths that start with the album crop directory are read straight from the file system instead.
 * Image names are resolved to a density folder under images/ by getExtraResourceFolder. XML names
 * are resolved by language, and manifest names by fold state, screen ratio or pad mode, before the
 * file is parsed. Density type and folder name are static and set once from the system display;
 * the language suffixes come from setLocal and the manifest name is per-instance state that
 * getManifestRoot(float) overwrites.
 */
package com.vivo.effectengine.resourceloader;

import util.EngineUtils;
import util.EffectEngineLog;
import util.MultiScreenDetector;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Movie;
import android.graphics.Rect;
import android.os.MemoryFile;
import android.util.DisplayMetrics;
import android.text.TextUtils;

import com.vivo.effectengine.EngineWidgetRoot;
import com.vivo.effectengine.AlbumLockWallpaperManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;

/**
 * Base for loaders that decide in init how mResourcesZipFile is opened; all other lookups here are
 * shared.
 */
public abstract class ResourceLoader {
    /**
     * The two pad types make getBitmap decode at target density, stretch the image to a square and
     * crop it to the screen.
     */
    public static final int WALLPAPER_TYPE_PAD_LAND = 1;//pad横屏

    public static final int WALLPAPER_TYPE_PAD_PORTRAIT = 2;//pad竖屏

    public static final int IMG_TYPE_NOARML = 0;//普通图片

    /**
     * System resources give the display density of the whole device, so the static block runs once
     * and the result is shared by every loader.
     */
    private static final Resources sResources = Resources.getSystem();
    private static final int sDensityDpi = sResources.getDisplayMetrics().densityDpi;
    private static String mCurrentDensityName;
    private static final String TAG = "ResourceLoader";
    public static final int DENSITY_TYPE_LOW = 1;
    public static final int DENSITY_TYPE_MEDIUM = 2;
    public static final int DENSITY_TYPE_HIGH = 3;
    public static final int DENSITY_TYPE_XHIGH = 4;
    public static final int DENSITY_TYPE_XXHIGH = 5;
    public static final int DENSITY_TYPE_XXXHIGH = 6;
    //当前分辨率所属
    public static final int DENSITY_TYPE_DEFAULT = DENSITY_TYPE_XHIGH;
    /**
     * Set by the static block to one of the DENSITY_TYPE values, so -1 is never seen after class
     * loading.
     */
    private static int mCurrentDensityDpiType = -1;

    protected static final String MANIFEST_FILE_NAME_NEX_2ND = "manifest_2200.xml";
    protected static final String MANIFEST_FILE_NAME_NEX = "manifest_1916.xml";
    protected static final String MANIFEST_FILE_NAME = "manifest.xml";
    protected static final String MANIFEST_TYPE_PAD_PORTRAIT = "manifest_1600.xml";
    protected static final String MANIFEST_TYPE_PAD_LAND = "manifest_2560.xml";
    protected static final String SCREEN_TYPE_18_9_FILE_NAME = "18_9_manifest.xml";
    protected static final String SCREEN_TYPE_193_9_FILE_NAME = "19.3_9_manifest.xml";
    protected static final String SCREEN_TYPE_19_9_FILE_NAME = "19_9_manifest.xml";
    protected static final String SCREEN_TYPE_20_9_FILE_NAME = "20_9_manifest.xml";
    protected static final String DESCRIPTION_FILE_NAME = "description.xml";
    protected static final String VAR_CONFIG_FILE_NAME = "var_config.xml";
    private EngineWidgetRoot mRoot;
    private String mResourcePath;

    private static final String IMAGES_FOLDER_NAME = "images";
    private int[] mDensityTypeArr = null;

    protected String mLanguageSuffix;
    protected String mLanguageCountrySuffix;
    /**
     * Starts as the plain manifest; getManifestRoot(float) may replace it, and the new name stays
     * for later calls on this instance.
     */
    protected String mManifestName = MANIFEST_FILE_NAME;
    protected String mVarConfigName = VAR_CONFIG_FILE_NAME;

    static {
        // An exact match against the platform density constants picks the type and folder. Any
        // other dpi, such as a 420 dpi screen, gets DENSITY_TYPE_DEFAULT (XHIGH) but the
        // drawable-xxhdpi folder name, so type and name then point at different buckets.
        if (sDensityDpi == DisplayMetrics.DENSITY_LOW) {
            mCurrentDensityDpiType = DENSITY_TYPE_LOW;
            mCurrentDensityName = "drawable-ldpi";
        } else if (sDensityDpi == DisplayMetrics.DENSITY_MEDIUM) {
            mCurrentDensityDpiType = DENSITY_TYPE_MEDIUM;
            mCurrentDensityName = "drawable-mdpi";
        } else if (sDensityDpi == DisplayMetrics.DENSITY_HIGH) {
            mCurrentDensityDpiType = DENSITY_TYPE_HIGH;
            mCurrentDensityName = "drawable-hdpi";
        } else if (sDensityDpi == DisplayMetrics.DENSITY_XHIGH) {
            mCurrentDensityDpiType = DENSITY_TYPE_XHIGH;
            mCurrentDensityName = "drawable-xhdpi";
        } else if (sDensityDpi == DisplayMetrics.DENSITY_XXHIGH) {
            mCurrentDensityDpiType = DENSITY_TYPE_XXHIGH;
            mCurrentDensityName = "drawable-xxhdpi";
        } else if (sDensityDpi == DisplayMetrics.DENSITY_XXXHIGH) {
            mCurrentDensityDpiType = DENSITY_TYPE_XXXHIGH;
            mCurrentDensityName = "drawable-xxxhdpi";
        } else {
            mCurrentDensityDpiType = DENSITY_TYPE_DEFAULT;
            mCurrentDensityName = "drawable-xxhdpi";
        }
    }

    /**
     * Never opened in this class, only read and closed, so if a subclass leaves it null every zip
     * lookup returns false or null; volatile makes the null written by clear visible to other
     * threads.
     */
    protected volatile ZipFile mResourcesZipFile;

    public ResourceLoader(String resourcePath, EngineWidgetRoot rootWidget) {
        mRoot = rootWidget;
        mResourcePath = resourcePath;
        // init is called before mDensityTypeArr is assigned and before any subclass field
        // initializers run, so code reached from init that uses getDensityTypeArr sees null.
        init(mResourcePath);

        mDensityTypeArr = new int[]{DENSITY_TYPE_LOW, DENSITY_TYPE_MEDIUM, DENSITY_TYPE_HIGH, DENSITY_TYPE_XHIGH, DENSITY_TYPE_XXHIGH, DENSITY_TYPE_XXXHIGH};
    }


    public String getResourcePath() {
        return mResourcePath;
    }

    public String getDensityName() {
        return mCurrentDensityName;
    }

    public int getDensityDpiType() {
        return mCurrentDensityDpiType;
    }

    public int[] getDensityTypeArr() {
        return mDensityTypeArr;
    }

    /**
     * Maps a density type to its drawable folder name; unknown types fall back to drawable-xxhdpi,
     * the same folder the static block uses for an unknown dpi.
     */
    public String getDensityName(int densityType) {
        switch (densityType) {
            case DENSITY_TYPE_LOW:
                return "drawable-ldpi";

            case DENSITY_TYPE_MEDIUM:
                return "drawable-mdpi";

            case DENSITY_TYPE_HIGH:
                return "drawable-hdpi";

            case DENSITY_TYPE_XHIGH:
                return "drawable-xhdpi";

            case DENSITY_TYPE_XXHIGH:
                return "drawable-xxhdpi";

            case DENSITY_TYPE_XXXHIGH:
                return "drawable-xxxhdpi";

            default:
                return "drawable-xxhdpi";
        }
    }

    /**
     * Returns the first path that exists on disk, logging each one that is missing, and returns
     * null if none exist or no paths are given.
     */
    private static String getAvaliablePath(String... pathArray) {
        for (String path : pathArray) {
            if (new File(path).exists()) {
                return path;
            } else {
                EffectEngineLog.logError(TAG, "getAvaliablePath fail!, not exists " + path);
            }
        }
        return null;
    }

    /**
     * Opens the first existing path as a zip, decoding entry names as UTF-8 and retrying with GBK
     * if that throws. Returns null when no path exists or both charsets fail; when no path exists
     * the UTF-8 open is skipped, so no retry happens either.
     */
    protected ZipFile getZipFile(String... pathArray) {
        ZipFile zipFile = null;
        String filePath = getAvaliablePath(pathArray);
        try {
            EffectEngineLog.logDebug(TAG, "getZipFile path " + filePath);
            if (filePath != null) {
                zipFile = new ZipFile(filePath, Charset.forName("UTF-8"));
            }
        } catch (Exception e) {
            EffectEngineLog.logError(TAG, "getZipFile utf-8 fail!" + e);
            try {
                zipFile = new ZipFile(filePath, Charset.forName("GBK"));
            } catch (Exception e2) {
                EffectEngineLog.logError(TAG, "getZipFile charset gbk fail!" + e2);
            }
        }
        return zipFile;
    }

    /**
     * Returns false without touching the archive when no zip is loaded or the name is null or
     * empty; getEntry errors are logged and also give false.
     */
    protected boolean resourceExists(String resName) {
        boolean result = false;
        if (mResourcesZipFile != null && !TextUtils.isEmpty(resName)) {
            try {
                result = mResourcesZipFile.getEntry(resName) != null;
            } catch (Exception e) {
                EffectEngineLog.logError(TAG, "zip file getEntry error: " + e.getMessage());
            }
        } else {
            EffectEngineLog.logInfo(TAG, "resourceExists: " + resName);
        }
        return result;
    }

    protected abstract void init(String resourcePath);

    /**
     * Copies a language-resolved entry into a MemoryFile sized from the zip entry's size, in 4 KB
     * chunks. Returns null when no language variant or plain entry exists, and on any exception it
     * closes a partly written file and returns null.
     */
    public MemoryFile getFile(String resName, String language) {
        MemoryFile file = null;
        InputStream inputStream = null;
        OutputStream os = null;
        try {
            long[] fileSize = new long[1];
            // The one-element array is an out parameter that getInputStream fills with the entry
            // size, so the MemoryFile can be created with the right length before the copy.
            inputStream = getInputStream(getPathForLanguage(resName, language), fileSize);
            if (inputStream != null) {
                file = new MemoryFile("acme", (int) fileSize[0]);
                os = file.getOutputStream();
                byte[] buffer = new byte[4 * 1024];
                int bytesRead = 0;
                while ((bytesRead = inputStream.read(buffer)) > 0) {
                    os.write(buffer, 0, bytesRead);
                }
                os.flush();
            }
        } catch (Exception e) {
            EffectEngineLog.logError(TAG, "geFile fail! " + e.toString());
            if (file != null) {
                file.close();
                file = null;
            }
        } finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
                if (os != null) {
                    os.close();
                }
            } catch (Exception e) {
            }
        }
        return file;
    }

    //根据多语言返回文件
    private String getPathForLanguage(String resName, String language) {
        // Probes from most to least specific and returns the first existing entry. For example,
        // with language "strings", country suffix "zh_CN" and language suffix "zh", it tries
        // strings_zh_CN/name, then strings_zh/name, then strings/name, then name itself, and
        // returns null if none exist.
        String result = null;
        if (!TextUtils.isEmpty(mLanguageCountrySuffix)) {
            result = language + "_" + mLanguageCountrySuffix + "/" + resName;
            if (resourceExists(result)) {
                return result;
            }
        }

        if (!TextUtils.isEmpty(mLanguageSuffix)) {
            result = language + "_" + mLanguageSuffix + "/" + resName;
            if (resourceExists(result)) {
                return result;
            }
        }

        if (!TextUtils.isEmpty(language)) {
            result = language + "/" + resName;
            if (resourceExists(result)) {
                return result;
            }
        }

        if (resourceExists(resName)) {
            return resName;
        }

        return null;
    }


    //按分辨率目录查找图片并生成Bitmap
    public Bitmap generateBitmap(String resName, BitmapFactory.Options opt) {
        Bitmap bitmap = null;
        InputStream in = null;
        try {
            StringBuilder stringBuilder = new StringBuilder();
            boolean isExtra = getExtraResourceFolder(resName, IMAGES_FOLDER_NAME, stringBuilder);
            String fileName = stringBuilder.toString();
            in = getInputStream(fileName);
            if (in != null) {
                Rect outPadding = new Rect();

                // A hit in the device's own density folder sets inDensity to inTargetDensity, so
                // BitmapFactory decodes at native size; hits in other density folders leave opt as
                // passed in. The caller's Options object is changed in place.
                if (isExtra) {
                    opt.inDensity = opt.inTargetDensity;
                }

                bitmap = BitmapFactory.decodeStream(in, outPadding, opt);
            }
        } catch (OutOfMemoryError e) {
            EffectEngineLog.logError(TAG, "getBitmap fail! " + e.toString());
        } catch (Exception e) {
            EffectEngineLog.logError(TAG, "getBitmap fail! " + e.toString());
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (Exception e) {
            }
        }
        return bitmap;
    }

    /**
     * Like generateBitmap, but it also applies the pad and album-crop handling in getBitmap and
     * wraps the result with its nine-patch padding and the original name. Returns null when the
     * stream or the bitmap is missing.
     */
    public ResourceManager.BitmapInfo getBitmapInfo(String resName, BitmapFactory.Options opt, int type) {
        ResourceManager.BitmapInfo bitmapInfo = null;
        InputStream in = null;
        try {
            StringBuilder stringBuilder = new StringBuilder();
            boolean isExtra = getExtraResourceFolder(resName, IMAGES_FOLDER_NAME, stringBuilder);
            String fileName = stringBuilder.toString();

            EffectEngineLog.logInfo(TAG, "getBitmapInfo path " + fileName);
            in = getInputStream(fileName);
            if (in != null) {
                Rect outPadding = new Rect();

                if (isExtra) {
                    opt.inDensity = opt.inTargetDensity;
                }

                // resName, not the resolved folder path, is passed on, so the crop-directory check
                // in getBitmap sees the caller's original path.
                Bitmap bitmap = getBitmap(in, outPadding, opt, type,resName);
                if (bitmap != null) {
                    bitmapInfo = new ResourceManager.BitmapInfo(bitmap, outPadding, resName);
                }
            }
        } catch (OutOfMemoryError e) {
            EffectEngineLog.logError(TAG, "getBitmapInfo fail! " + e.toString());
        } catch (Exception e) {
            EffectEngineLog.logError(TAG, "getBitmapInfo fail! " + e.toString());
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (Exception e) {
            }
        }
        return bitmapInfo;
    }

    /**
     * Decodes, then picks one of three results: a path under the album crop directory is scaled by
     * AlbumLockWallpaperManager, a pad type is stretched to a square the size of the longest
     * screen side and center-cropped to the screen, and anything else is returned as decoded.
     */
    private Bitmap getBitmap(InputStream is, Rect outPadding, BitmapFactory.Options opt, int type, String imagePath) {
        Bitmap origBm = null;
        Bitmap bitmap = null;
        if (type == WALLPAPER_TYPE_PAD_LAND || type == WALLPAPER_TYPE_PAD_PORTRAIT) {
            //因为pad的壁纸需要裁切，所以需要先获取原图
            opt.inDensity = opt.inTargetDensity;
        }

        origBm = BitmapFactory.decodeStream(is, outPadding, opt);
        if (!TextUtils.isEmpty(imagePath) && imagePath.startsWith(AlbumLockWallpaperManager.cropDirectory)) {
            bitmap = AlbumLockWallpaperManager.getInstance().scaleWallpaper(origBm, mRoot);
        } else if (type == WALLPAPER_TYPE_PAD_LAND || type == WALLPAPER_TYPE_PAD_PORTRAIT) {
            // For example, with screen_width 1600 and screen_height 2560, the image is stretched
            // to 2560x2560. The crop then starts at x = (2560 - 1600) / 2 = 480 and y = 0, and its
            // size is 1600x2560.
            int screenWidth = (int) mRoot.getVariableNumber("screen_width");
            int screenHeight = (int) mRoot.getVariableNumber("screen_height");
            int maxLen = Math.max(screenHeight, screenWidth);
            int inTargetSize = maxLen;
            // The scale ignores the source aspect ratio; a square target guarantees that both
            // screen sides fit inside it, so the crop offsets are never negative.
            Bitmap scaleBitmap = changeBitmapSize(origBm, inTargetSize, inTargetSize);
            int inputX = (scaleBitmap.getWidth() - screenWidth) / 2;
            int inputY = (scaleBitmap.getHeight() - screenHeight) / 2;
            bitmap = Bitmap.createBitmap(scaleBitmap, inputX, inputY, screenWidth, screenHeight);
        } else {
            bitmap = origBm;
        }

        // The decoded bitmap is recycled only when a new bitmap replaced it, so the caller never
        // gets a recycled bitmap back.
        if (bitmap != origBm) {
            origBm.recycle();
        }
        return bitmap;
    }

    /**
     * Stretches the bitmap to exactly the given width and height, using 40 for any size that is
     * zero or negative, with bilinear filtering.
     */
    private Bitmap changeBitmapSize(Bitmap bitmap, int tempWidth, int tempHeight) {
        //获取这个图片的宽和高
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        //定义预转换成的图片的宽度和高度
        int newWidth = tempWidth > 0 ? tempWidth : 40;
        int newHeight = tempHeight > 0 ? tempHeight : 40;
        //计算缩放率，新尺寸除原始尺寸
        float scaleWidth = ((float) newWidth) / width;
        float scaleHeight = ((float) newHeight) / height;
        // 创建操作图片用的matrix对象
        Matrix matrix = new Matrix();
        // 缩放图片动作
        matrix.postScale(scaleWidth, scaleHeight);
        Bitmap scaledBitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
        // The source is recycled unless sameAs reports equal pixels, which also covers
        // createBitmap handing back the same object.
        if (!bitmap.sameAs(scaledBitmap)) {
            bitmap.recycle();
        }
        return scaledBitmap;
    }

    public InputStream getInputStream(String resName) {
        return getInputStream(resName, null);
    }

    //通过压缩包或自定义壁纸获取InputStream
    public InputStream getInputStream(String resName, long[] fileSize) {
        InputStream inputStream = null;
        if (TextUtils.isEmpty(resName)) {
            EffectEngineLog.logDebug(TAG, "getInputStream:path is null return ");
            return inputStream;
        }

        // Album crop paths are absolute files outside the archive and are read straight from the
        // file system.
        if (resName.startsWith(AlbumLockWallpaperManager.cropDirectory)) {
            EffectEngineLog.logInfo(TAG, "custom_wallpaper---getInputStream--path:" + resName);
            try {
                inputStream = Files.newInputStream(Paths.get(resName));
            } catch (Exception e) {
                EffectEngineLog.logError(TAG, "load default  wallpaper fail, ex:" + e.getMessage());
            }
            return inputStream;
        }

        try {
            if (mResourcesZipFile != null) {
                ZipEntry zipEntry = mResourcesZipFile.getEntry(resName);
                if (zipEntry != null) {
                    if (fileSize != null) {
                        fileSize[0] = zipEntry.getSize();
                    }
                    inputStream = mResourcesZipFile.getInputStream(zipEntry);
                }
            }
        } catch (Exception e) {
            EffectEngineLog.logDebugWithThrowable(TAG, "getInputStream: ", e);
        }
        return inputStream;
    }

    /**
     * Parses the stream with a default DOM builder and returns its root element, or null on a null
     * stream or a parse error. The stream is always closed here, so callers must not reuse it.
     */
    public Element getDocument(InputStream is) {
        Element element = null;
        try {
            if (is != null) {
                element = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(is)
                        .getDocumentElement();
            }
        } catch (Exception e) {
            EffectEngineLog.logDebug(TAG, "getFile fail! :" + e.toString());
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
            } catch (Exception e) {
            }
        }
        return element;
    }

    //通过路径获取根元素
    public Element getRootDocumentElement(String path) {
        EffectEngineLog.logDebug(TAG, "resourcePath :" + path);
        return getDocument(getInputStream(path));
    }

    //通过路径获取description根元素
    public Element getDescriptionRoot(String rootXmlPath) {
        if (rootXmlPath == null) {
            return null;
        }
        if (rootXmlPath.contains("/")) {
            try {
                String descPath = rootXmlPath.substring(0, rootXmlPath.lastIndexOf("/",
                        rootXmlPath.lastIndexOf("/") - 1)) + "/" + DESCRIPTION_FILE_NAME;
                return getDocument(new FileInputStream(descPath));
            } catch (Exception e) {
                EffectEngineLog.logDebug(TAG, "getDescriptionRoot fail! :" + e.getMessage());
            }
        }
        return null;
    }

    //根据多语言获取根元素
    public Element getStringRoot(String resName) {
        String fileName = getFileName(resName);
        if (fileName == null) {
            fileName = resName;
        }
        Element node = getRootDocumentElement(fileName);

        return node == null ? null : node;
    }

    /**
     * Tries the name with the country suffix, then the name with the language suffix, each built
     * by EngineUtils.addUnderscoreSuffix, and returns the first one that exists in the zip.
     * Returns null when neither exists, including before setLocal is called.
     */
    public String getFileName(String originName) {
        String fileName = null;
        String countryPath = null;
        if (!TextUtils.isEmpty(mLanguageCountrySuffix)) {
            countryPath = EngineUtils.addUnderscoreSuffix(originName, mLanguageCountrySuffix);
            if (!resourceExists(countryPath)) {
                countryPath = null;
            }
            fileName = countryPath;
        }

        if (fileName == null && !TextUtils.isEmpty(mLanguageSuffix)) {
            fileName = EngineUtils.addUnderscoreSuffix(originName, mLanguageSuffix);
            if (!resourceExists(fileName)) {
                fileName = null;
            }
        }

        return fileName;
    }

    /**
     * Appends the resolved entry path to sb and returns true only when the image is in the
     * device's own density folder. Any other hit, including the images/ fallback or the bare name,
     * returns false.
     */
    private boolean getExtraResourceFolder(String resName, String subFolder, StringBuilder sb) {
        boolean isExtra = false;
        String languagePath = TextUtils.isEmpty(subFolder) ? "" : subFolder + "/";
        String density = getDensityName();
        String fileName = null;

        int curDensity = getDensityDpiType();
        int[] densityArr = getDensityTypeArr();
        int length = densityArr.length;
        int index = -1;

        if (!TextUtils.isEmpty(density)) {
            fileName = languagePath + density + "/" + resName;
            if (resourceExists(fileName)) {
                sb.append(fileName);
                isExtra = true;
                return isExtra;
            }
        }

        // Finds where the current density sits in the ordered density array; the array is
        // ascending, so the index is type minus one.
        for (int i = 0; i < length; i++) {
            if (densityArr[i] == curDensity) {
                index = i;
            }
        }

        int restartIndex = -1;
        // At XHIGH or above it searches upward to the highest density, then downward. For example,
        // xxhdpi tries xxxhdpi, then xhdpi, hdpi, mdpi and ldpi.
        if (curDensity >= DENSITY_TYPE_XHIGH) {
            restartIndex = index;
            for (int i = index + 1; i < length; i++) {
                fileName = languagePath + getDensityName(densityArr[i]) + "/" + resName;
                if (resourceExists(fileName)) {
                    sb.append(fileName);
                    return isExtra;
                }
            }
            for (int i = restartIndex - 1; i >= 0; i--) {
                fileName = languagePath + getDensityName(densityArr[i]) + "/" + resName;
                if (resourceExists(fileName)) {
                    sb.append(fileName);
                    return isExtra;
                }
            }
        } else {
            // At LOW or MEDIUM it prefers larger folders up to hdpi, then smaller ones, then hdpi
            // and above. For example, mdpi tries hdpi, then ldpi, then hdpi again and xhdpi
            // through xxxhdpi.
            restartIndex = -1;
            for (int i = 0; i < length; i++) {
                if (densityArr[i] == DENSITY_TYPE_HIGH) {
                    restartIndex = i;
                }
            }
            int bottomIndex = 0;
            int topIndex = 0;
            for (bottomIndex = index + 1, topIndex = restartIndex; bottomIndex <= topIndex; bottomIndex++) {
                fileName = languagePath + getDensityName(densityArr[bottomIndex]) + "/" + resName;
                if (resourceExists(fileName)) {
                    sb.append(fileName);
                    return isExtra;
                }
            }
            for (int i = index - 1; i >= 0; i--) {
                fileName = languagePath + getDensityName(densityArr[i]) + "/" + resName;
                if (resourceExists(fileName)) {
                    sb.append(fileName);
                    return isExtra;
                }
            }
            for (int i = topIndex; i < length; i++) {
                fileName = languagePath + getDensityName(densityArr[i]) + "/" + resName;
                if (resourceExists(fileName)) {
                    sb.append(fileName);
                    return isExtra;
                }
            }
        }
        // With no density folder holding the image, it tries images/ directly, and if that also
        // fails it appends the bare name so the caller can still try the archive root.
        fileName = languagePath + resName;
        if (resourceExists(fileName)) {
            sb.append(fileName);
        } else {
            sb.append(resName);
        }
        return isExtra;
    }

    public Element getVarConfigRoot() {
        return getRootDocumentElement(mVarConfigName);
    }

    /**
     * Resolves the current mManifestName through the language suffixes, falling back to the
     * unlocalized name.
     */
    public Element getManifestRoot() {
        String fileName = getFileName(mManifestName);
        if (fileName == null) {
            fileName = mManifestName;
        }
        return getRootDocumentElement(fileName);
    }

    /**
     * Picks the manifest name in three stages, each able to overwrite the one before: fold-device
     * variants, then wide-ratio variants that exist in the zip, then the pad values 1000 and 2000,
     * which are set with no existence check. The chosen name is stored in mManifestName and
     * resolved by getManifestRoot().
     */
    public Element getManifestRoot(float viewRadio) {
        if (mRoot.mIsFoldScreen) {
            boolean foldScreen2ndGen = false;
            // When the first fold manifest exists, the second is used only if it also exists and
            // the measured width is at least 2200. When the first is absent, the second is tried
            // alone, and mManifestName stays unchanged if it is missing too.
            if (resourceExists(MANIFEST_FILE_NAME_NEX)) {
                int startsize = MultiScreenDetector.getScreenWidth(mRoot.getContext(), 0);
                EffectEngineLog.logInfo(TAG, "get manifest, width is:" + startsize);
                foldScreen2ndGen = startsize >= 2200;
                if (resourceExists(MANIFEST_FILE_NAME_NEX_2ND) && foldScreen2ndGen) {
                    getFoldManifestPath(MANIFEST_FILE_NAME_NEX_2ND, true);
                } else {
                    getFoldManifestPath(MANIFEST_FILE_NAME_NEX, false);
                }
            } else {
                getFoldManifestPath(MANIFEST_FILE_NAME_NEX_2ND, true);
            }
            EffectEngineLog.logInfo(TAG, "get manifest for fold device:" + mManifestName);
        }
        // Thresholds are checked from widest to narrowest, and each needs its file to exist. A
        // ratio exactly equal to the first threshold skips the strict first test and takes the
        // second file. If none of the files exist, the earlier name is kept.
        if (viewRadio >= 2.0f) {
            if (viewRadio > 2.1444445f && resourceExists(SCREEN_TYPE_20_9_FILE_NAME)) {
                mManifestName = SCREEN_TYPE_20_9_FILE_NAME;
            } else if (viewRadio >= 2.1444445f && resourceExists(SCREEN_TYPE_193_9_FILE_NAME)) {
                mManifestName = SCREEN_TYPE_193_9_FILE_NAME;
            } else if (viewRadio >= 2.1111112f && resourceExists(SCREEN_TYPE_19_9_FILE_NAME)) {
                mManifestName = SCREEN_TYPE_19_9_FILE_NAME;
            } else if (resourceExists(SCREEN_TYPE_18_9_FILE_NAME)) {
                mManifestName = SCREEN_TYPE_18_9_FILE_NAME;
            }
        }
        if (viewRadio == 1000) {
            mManifestName = MANIFEST_TYPE_PAD_LAND;
        } else if (viewRadio == 2000) {
            mManifestName = MANIFEST_TYPE_PAD_PORTRAIT;
        }
        EffectEngineLog.logInfo(TAG, "manifest name: " + mManifestName);
        return getManifestRoot();
    }

    /**
     * Only when the manifest exists does it record on the root whether the real width should be
     * kept, and switch mManifestName; otherwise neither is changed.
     */
    private void getFoldManifestPath(String manifestName, boolean realWidth) {
        if (resourceExists(manifestName)) {
            mRoot.saveRealWidth = realWidth;
            mManifestName = manifestName;
            EffectEngineLog.logInfo(TAG, "get manifest, mManifestName is:" + mManifestName);
        }
    }

    /**
     * Stores language and full locale strings for the localized lookups. For example, zh_CN gives
     * language zh and country suffix zh_CN. For a locale such as en with no country, both would be
     * equal, so the language suffix is cleared to avoid probing the same name twice. A null locale
     * leaves the suffixes as they were. Returns this so calls can be chained.
     */
    public ResourceLoader setLocal(Locale locale) {
        if (locale != null) {
            mLanguageSuffix = locale.getLanguage();
            mLanguageCountrySuffix = locale.toString();
            if (TextUtils.equals(mLanguageSuffix, mLanguageCountrySuffix)) {
                mLanguageSuffix = null;
            }
        }
        return this;
    }

    /**
     * Closes and drops the archive; after this, every zip lookup returns false or null until a
     * subclass assigns a new ZipFile.
     */
    public void clear() {
        if (mResourcesZipFile != null) {
            try {
                mResourcesZipFile.close();
            } catch (IOException e) {
            }
            mResourcesZipFile = null;
            EffectEngineLog.logInfo(TAG,"clear mResourcesZipFile to null ");
        }
    }

    /**
     * Loads an animated image through the same density search as bitmaps but ignores the
     * exact-match flag, since a Movie has no density options; returns null on a missing entry, a
     * decode failure or an out-of-memory error.
     */
    public Movie getGiftMovie(String resName) {
        InputStream in = null;
        Movie movie = null;
        try {
            StringBuilder stringBuilder = new StringBuilder();
            getExtraResourceFolder(resName, IMAGES_FOLDER_NAME, stringBuilder);
            String fileName = stringBuilder.toString();

            EffectEngineLog.logInfo(TAG, "getBitmapInfo path " + fileName);
            in = getInputStream(fileName);
            if (in != null) {
                movie = Movie.decodeStream(in);
            }
        } catch (OutOfMemoryError e) {
            EffectEngineLog.logError(TAG, "getBitmapInfo fail! " + e.toString());
        } catch (Exception e) {
            EffectEngineLog.logError(TAG, "getBitmapInfo fail! " + e.toString());
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (Exception e) {
            }
        }
        return movie;
    }

    /**
     * Scans the archive at the root's XML path as a stream rather than through mResourcesZipFile,
     * and collects up to 8 image entry names containing the given path, in archive order. Matches
     * after the eighth are only logged, and the scan still runs to the end.
     */
    public List<String> getFunWidgetImages(String path) {

        FileInputStream fis = null;
        ZipInputStream zis = null;
        List<String> fileNames = new ArrayList<>();
        try {
            fis = new FileInputStream(mRoot.getXmlPath());
            zis = new ZipInputStream(fis);
            ZipEntry entry = zis.getNextEntry();
            while (entry != null) {
                String fileName = entry.getName();
                //名称为空或含路径穿越时停止读取
                if (TextUtils.isEmpty(fileName) || fileName.contains("../")) {
                    break;
                }
                if (fileName.contains(path) && AlbumLockWallpaperManager.isImagePath(fileName)) {
                    if (fileNames.size() < 8) {
                        //限制最多查找8张图
                        fileNames.add(fileName);
                        EffectEngineLog.logInfo(TAG, "preloadImage, fileName:" + fileName);
                    } else {
                        EffectEngineLog.logInfo(TAG, "preloadImage Maximum reached ！");
                    }
                }
                zis.closeEntry();
                entry = zis.getNextEntry();
            }
        } catch (IOException e) {
            EffectEngineLog.logError(TAG, "Error reading ZIP file" + e.getMessage());
        } finally {
            try {
                if (fis != null) {
                    fis.close();
                }
                if (zis != null) {
                    zis.close();
                }
            } catch (Exception e) {
            }

        }
        return fileNames;
    }
}
