/*
 * Finds a cropped lock-screen image under a per-user crop folder, writes its path into a small XML
 * document and parses that document with the engine's resource loader, so a caller can build
 * wallpaper widgets from it through addDefaultWallpaper. loadAlbumLockWallpaper first picks the
 * folder from the device type and screen, then clears the shared mWallpaperPath, then scans, and
 * only then reads the result, so that order must be kept. scaleWallpaper separately fits a bitmap
 * to the screen size. checkAlbumWallpaper drops a leading wallpaper widget whose path lies in the
 * crop folder. One instance is shared through getInstance.
 */
package com.vivo.effectengine;

import util.ReflectionUtil;
import util.WallpaperXmlWriter;
import util.DeviceUtils;
import util.EffectEngineLog;

import app.engine.data.TextValue;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.UserHandle;
import android.text.TextUtils;

import com.vivo.effectengine.resourceloader.ResourceLoader;
import com.vivo.effectengine.resourceloader.ResourceManager;
import com.vivo.effectengine.widgets.BaseWidget;
import com.vivo.effectengine.widgets.WallpaperWidget;
import com.vivo.effectengine.widgets.WidgetException;
import com.vivo.effectengine.widgets.WidgetFactory;
import com.vivo.effectengine.widgets.WidgetGroup;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Method;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Locates a user-cropped lock-screen image and turns it into a wallpaper widget document.
 * mWallpaperPath holds the match of the latest scan.
 */
public class AlbumLockWallpaperManager {
    private static final String TAG = "AlbumLockWallpaperManager";
    /**
     * Set by scanDirectory and read by loadAlbumLockWallpaper; holds null or the last match found.
     */
    private String mWallpaperPath;
    /**
     * volatile so the double-checked locking in getInstance publishes a fully built object.
     */
    private static volatile AlbumLockWallpaperManager instance = null;
    /**
     * Computed once at class load through getUserPath, so it ends in the user id and a slash, for
     * example "0/" for user 0.
     */
    public static String cropDirectory = getUserPath("/data/bbkcore/systempersonalization/crop/");

    private AlbumLockWallpaperManager() {
    }

    // Recursively searches the folder for the first lock-screen image file.
    private void scanDirectory(File folder) {
        EffectEngineLog.logInfo(TAG, "custom_wallpaper---getAlbumWallpaper folder=" + folder.getAbsolutePath());
        EffectEngineLog.logInfo(TAG, "custom_wallpaper---getAlbumWallpaper folder.exists()=" + folder.exists() + "folder.isDirectory():" + folder.isDirectory());
        if (folder.exists() && folder.isDirectory()) {
            File[] files = folder.listFiles();
            // listFiles returns null on an I/O error or when the folder cannot be read; the scan
            // of this folder then ends without a match.
            if (files == null) {
                return;
            }
            for (File file : files) {
                // The tests run on the whole absolute path with contains, not on the file name's
                // ending. A parent folder whose name holds "lock", or an extension text anywhere
                // in the path, also counts. The check is case-sensitive.
                if (file.isFile() && file.getAbsolutePath().contains("lock") && (file.getAbsolutePath().contains(".png") || file.getAbsolutePath().contains(".jpeg") || file.getAbsolutePath().contains(".webp") || file.getAbsolutePath().contains(".jpg"))) {
                    this.mWallpaperPath = file.getAbsolutePath();
                    EffectEngineLog.logInfo(TAG, "custom_wallpaper---getAlbumWallpaper mWallpaperPath=" + this.mWallpaperPath);
                    // This return ends only the current folder's loop. After a match inside a
                    // recursive call, the caller's loop keeps going, so a later match in a sibling
                    // folder overwrites mWallpaperPath. listFiles gives no fixed order, so which
                    // match is kept can vary.
                    return;
                } else if (file.isDirectory()) {
                    scanDirectory(file);
                }
            }
        }
    }

    /**
     * The unsynchronized check keeps later calls lock-free. The second check inside the lock stops
     * two threads that both saw null from building two instances.
     */
    public static AlbumLockWallpaperManager getInstance() {
        if (instance == null) {
            synchronized (AlbumLockWallpaperManager.class) {
                if (instance == null) {
                    instance = new AlbumLockWallpaperManager();
                }
            }
        }
        return instance;
    }

    /**
     * Appends the process's user id, read through UserHandle.myUserId by reflection, and then a
     * slash; for user 10, "/a/" becomes "/a/10/". If the method is not found, or the call throws
     * or returns null (which fails the unboxing), the id stays 0.
     */
    public static String getUserPath(String path) {
        int userId = 0;
        try {
            Method method = ReflectionUtil.findMethod(UserHandle.class, "myUserId");
            if (method != null) {
                userId = ((Integer) ReflectionUtil.invokeSafely(method, null)).intValue();
            }
        } catch (Exception e) {
            EffectEngineLog.logError(TAG, "getMultipleUserPath Exception:" + e.getMessage());
        }
        EffectEngineLog.logInfo(TAG, "userId:" + userId);
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(path);
        stringBuilder.append(String.valueOf(userId));
        stringBuilder.append("/");
        return stringBuilder.toString();
    }

    public static boolean isImagePath(String filePath) {
        return filePath.endsWith(".png") || filePath.endsWith(".webp") || filePath.endsWith(".jpg") || filePath.endsWith(".jpeg");
    }

    /**
     * Builds one widget per element child of document with the root's screen widget factory, sets
     * group as its parent and passes it to group.addFirstElement. A null from the factory is
     * skipped. root is not checked and must be non-null.
     */
    public void addDefaultWallpaper(EngineWidgetRoot root, Element document, WidgetGroup group) throws WidgetException {
        if (document == null || group == null) {
            return;
        }
        long startTime = System.currentTimeMillis();
        EffectEngineLog.logInfo(TAG, "custom_wallpaper---before--addDefaultWallpaper mWidgets.size() = " + group.getWidgets().size());
        WidgetFactory widgetFactory = root.getScreenWidgetFactory();
        NodeList nodeList = document.getChildNodes();
        int length = nodeList.getLength();
        EffectEngineLog.logInfo(TAG, "custom_wallpaper---addDefaultWallpaper length = " + length);
        for (int i = 0; i < length; i++) {
            Node node = nodeList.item(i);
            // Text and comment nodes between elements are skipped.
            if (node.getNodeType() == Node.ELEMENT_NODE) {
                BaseWidget widget = widgetFactory.createWidget((Element) node, root);
                if (widget != null) {
                    widget.setParent(group);
                    group.addFirstElement(widget);
                }
            }
        }
        EffectEngineLog.logInfo(TAG, "custom_wallpaper---after--addDefaultWallpaper mWidgets.size() = " + group.getWidgets().size());
        long duration = System.currentTimeMillis() - startTime;
        EffectEngineLog.logInfo(TAG, "custom_wallpaper---addDefaultWallpaper --duration:" + duration);
    }

    /**
     * Converts content to bytes in the platform default charset before handing it to the loader.
     */
    public Element parseDocument(String content, ResourceLoader loader) {
        return loader.getDocument(new ByteArrayInputStream(content.getBytes()));
    }

    /**
     * Scales the bitmap so it covers the screen, then centre-crops it to the screen size. On a
     * 1080x2400 screen, a 2000x3000 image has ratio 1.5, below 2400/1080 ≈ 2.22, so the scale is
     * 2400/3000 = 0.8. That gives 1600x2400, cropped from x = 260. A 1000x3000 image (ratio 3)
     * instead scales by width, 1.08, to 1080x3240 and is cropped from y = 420.
     */
    public Bitmap scaleWallpaper(Bitmap tempBitmap, EngineWidgetRoot root) {
        Bitmap result = null;
        int screenWidth = root.getScreenWidth();
        int screenHeight = root.getScreenHeight();
        EffectEngineLog.logInfo(TAG, "custom_wallpaper---getScaleAlbumWallpaper--screenWidth:" + screenWidth + ",screenHeight:" + screenHeight);
        EffectEngineLog.logDebug(TAG, "custom_wallpaper---getScaleAlbumWallpaper--scale down wallpaper");
        if (tempBitmap != null) {
            try {
                int width = tempBitmap.getWidth();
                int height = tempBitmap.getHeight();
                float scale = (screenHeight * 1.0f) / height;
                EffectEngineLog.logInfo(TAG, "custom_wallpaper---getScaleAlbumWallpaper: crop rule " + ((height * 1.0f) / width > (screenHeight * 1.0f) / screenWidth));
                if ((height * 1.0f) / width > (screenHeight * 1.0f) / screenWidth) {
                    scale = (screenWidth * 1.0f) / width;
                }
                Matrix matrix = new Matrix();
                matrix.setScale(scale, scale);
                EffectEngineLog.logVerbose(TAG, "custom_wallpaper---getScaleAlbumWallpaper--Befor scaling, old bitmap width: " + tempBitmap.getWidth() + " , height: " + tempBitmap.getHeight() + "; scale rate: " + scale);
                Bitmap newBitmap = Bitmap.createBitmap(tempBitmap, 0, 0, width, height, matrix, true);
                // createBitmap may return the source itself when nothing changes, so the source is
                // recycled only when a new bitmap came back. After a call, the caller's bitmap may
                // be recycled and must not be used again.
                if (newBitmap != tempBitmap) {
                    tempBitmap.recycle();
                }
                tempBitmap = newBitmap;
                EffectEngineLog.logVerbose(TAG, "custom_wallpaper---getScaleAlbumWallpaper--After scaling, new bitmap width: " + tempBitmap.getWidth() + " , height: " + tempBitmap.getHeight());
            } catch (Exception e) {
                EffectEngineLog.logDebug(TAG, "custom_wallpaper---getScaleAlbumWallpaper--failed to scale bitmap ");
                tempBitmap = null;
            }
        }
        if (tempBitmap == null) {
            return null;
        }
        int scaleWidth = tempBitmap.getWidth();
        int scaleHeight = tempBitmap.getHeight();
        // The crop runs only when both scaled sides reach the screen size; otherwise the scaled
        // bitmap is returned uncropped.
        if (scaleWidth >= screenWidth && scaleHeight >= screenHeight) {
            int startX = (scaleWidth - screenWidth) / 2;
            int startY = (scaleHeight - screenHeight) / 2;
            try {
                EffectEngineLog.logDebug(TAG, "custom_wallpaper---try to create sub bitmap at (" + startX + ", " + startY + ")");
                Bitmap out = Bitmap.createBitmap(tempBitmap, startX, startY, screenWidth, screenHeight);
                if (out != tempBitmap) {
                    tempBitmap.recycle();
                }
                tempBitmap = out;
            } catch (OutOfMemoryError e2) {
                EffectEngineLog.logDebug(TAG, "custom_wallpaper---failed to create sub bitmap at (" + startX + ", " + startY + ")");
                tempBitmap = null;
            }
        }
        if (tempBitmap != null) {
            try {
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                tempBitmap.compress(Bitmap.CompressFormat.JPEG, 100, output);
                result = tempBitmap;
            } catch (Exception e3) {
                return null;
            }
        }
        return result;
    }

    /**
     * Returns null for widget roots, or when no resource manager or loader is available. When no
     * image was found, the XML is still built, and textValue.text keeps its default value.
     */
    public Element loadAlbumLockWallpaper(EngineWidgetRoot root, ResourceManager resManager) {
        if (root == null || root.isWidget()) {
            return null;
        }
        long startTime = System.currentTimeMillis();
        TextValue textValue = new TextValue();
        String wallpaperDir = cropDirectory + "innerScreen/custom/wallpaper";
        // On foldables and tablets the themeEdit folders are used: the inner one on tablets or
        // when root.mIsFoldScreen is set, the outer one otherwise. Other devices keep the
        // innerScreen custom wallpaper folder.
        if (DeviceUtils.isFoldable() || DeviceUtils.isTablet()) {
            if (root.mIsFoldScreen || DeviceUtils.isTablet()) {
                StringBuilder stringBuilder = new StringBuilder();
                stringBuilder.append(cropDirectory);
                stringBuilder.append("/innerScreen/custom/themeEdit/");
                wallpaperDir = stringBuilder.toString();
            } else {
                StringBuilder stringBuilder = new StringBuilder();
                stringBuilder.append(cropDirectory);
                stringBuilder.append("/outerScreen/custom/themeEdit/");
                wallpaperDir = stringBuilder.toString();
            }
        }
        this.mWallpaperPath = null;
        findWallpaperIn(wallpaperDir);
        EffectEngineLog.logInfo(TAG, "custom_wallpaper---wallpaperPath:" + this.mWallpaperPath);
        // mWallpaperPath is cleared before scanning, so only a path from this scan is checked
        // here. Only an existing regular file is written into the XML.
        if (!TextUtils.isEmpty(this.mWallpaperPath)) {
            File file = new File(this.mWallpaperPath);
            if (file.exists() && file.isFile()) {
                textValue.text = this.mWallpaperPath;
            }
        }
        String xmlString = WallpaperXmlWriter.toXml(textValue);
        EffectEngineLog.logInfo(TAG, "custom_wallpaper---xmlString:" + xmlString);
        // These checks come after the scan and the XML build, so that work is done and logged even
        // when parsing is skipped.
        if (resManager == null) {
            return null;
        }
        ResourceLoader loader = resManager.getResourceLoader();
        if (loader == null) {
            return null;
        }
        Element document = parseDocument(xmlString, loader);
        long duration = System.currentTimeMillis() - startTime;
        EffectEngineLog.logInfo(TAG, "custom_wallpaper---loadAlbumLockWallpaper --duration:" + duration);
        return document;
    }

    /**
     * Looks only at the root's first widget. If it is a WallpaperWidget whose animation name
     * starts with cropDirectory, it is removed from the list that root.getWidgets returns. Any
     * exception, including one from a null root, is logged and ignored.
     */
    public void checkAlbumWallpaper(EngineWidgetRoot root) {
        try {
            List widgetList = root.getWidgets();
            if (widgetList.isEmpty()) {
                return;
            }
            BaseWidget widget = (BaseWidget) widgetList.get(0);
            if (widget instanceof WallpaperWidget) {
                WallpaperWidget wallpaperWidget = (WallpaperWidget) widget;
                String path = wallpaperWidget.getAnimationName();
                EffectEngineLog.logInfo(TAG, "custom_wallpaper--checkAlbumWallpaper-- path:" + path);
                if (!TextUtils.isEmpty(path) && path.startsWith(cropDirectory)) {
                    widgetList.remove(wallpaperWidget);
                    EffectEngineLog.logInfo(TAG, "custom_wallpaper--checkAlbumWallpaper-- path remove !");
                }
            }
        } catch (Exception e) {
            EffectEngineLog.logInfo(TAG, "custom_wallpaper--checkAlbumWallpaper-- ex:" + e.getMessage());
        }
    }

    /**
     * Does not reset mWallpaperPath, so when nothing matches, the value from an earlier scan is
     * left in place; loadAlbumLockWallpaper clears it first.
     */
    public void findWallpaperIn(String path) {
        File folder = new File(path);
        scanDirectory(folder);
    }
}
