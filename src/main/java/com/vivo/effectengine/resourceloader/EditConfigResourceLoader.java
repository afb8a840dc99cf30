/*
 * Loads edit-config images from per-path directories under a base directory and decodes them close
 * to a requested size. The constructor creates "<hash>_editconfig/" and, in edit mode only,
 * "<hash>_temp_editconfig/". getBitmapInfo looks in the temp directory first when in edit mode and
 * falls back to the regular one, returning null when no file is found. It then reads the image
 * bounds, stretches the request to the image's aspect ratio, subsamples by a power of two using
 * Companion, and finally scales to the exact size.
 */
package com.vivo.effectengine.resourceloader;

import util.EditModeUtils;
import util.FileUtil;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;

import com.vivo.effectengine.EngineWidgetRoot;

import java.io.File;

public final class EditConfigResourceLoader {
    private static final String TAG = "EditConfigResourceManager";
    /**
     * Companion only holds the sample-size helper; its private constructor leaves this single
     * instance.
     */
    public static final Companion Companion = new Companion();
    private final EngineWidgetRoot mEngineWidgetRoot;
    private final String mEditConfigDir;
    private final String mPathHashCode;

    public EditConfigResourceLoader(EngineWidgetRoot engineWidgetRoot, String pathHashCode) {
        this.mEngineWidgetRoot = engineWidgetRoot;
        this.mPathHashCode = pathHashCode;
        this.mEditConfigDir = EditModeUtils.PathHelper.getBaseDirTrimmed();
        File file = new File(this.mEditConfigDir, this.mPathHashCode + "_editconfig/");
        if (!file.exists()) {
            app.storage.FileUtil.mkdirs(file);
        }
        if (engineWidgetRoot.mIsEditMode) {
            File tempFile = new File(this.mEditConfigDir, this.mPathHashCode + "_temp_editconfig/");
            if (!tempFile.exists()) {
                app.storage.FileUtil.mkdirs(tempFile);
            }
        }
    }

    public static final class Companion {
        private Companion() {
        }

        /**
         * Doubles the sample size while both half dimensions, divided by it, still reach the
         * request. For example, 4000×3000 with a request of 1000×750 goes 1 → 2 → 4 and stops at
         * 4, because 2000/8 < 1000; decoding then yields 1000×750. An image already within the
         * request keeps a sample size of 1.
         */
        public final int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
            int height = options.outHeight;
            int width = options.outWidth;
            int inSampleSize = 1;
            if (height > reqHeight || width > reqWidth) {
                int halfHeight = height / 2;
                int halfWidth = width / 2;
                while (halfHeight / inSampleSize >= reqHeight && halfWidth / inSampleSize >= reqWidth) {
                    inSampleSize *= 2;
                }
            }
            return inSampleSize;
        }
    }

    public final ResourceManager.BitmapInfo getBitmapInfo(String src, int reqWidth, int reqHeight) {
        String path;
        // In edit mode, unsaved files in the temp directory take priority over saved ones.
        if (this.mEngineWidgetRoot.mIsEditMode) {
            StringBuilder sb = new StringBuilder();
            sb.append(this.mEditConfigDir);
            sb.append("/");
            sb.append(this.mPathHashCode);
            sb.append("_temp_editconfig/");
            sb.append(src);
            path = sb.toString();
            if (!FileUtil.fileExists(path)) {
                StringBuilder fallbackSb = new StringBuilder();
                fallbackSb.append(this.mEditConfigDir);
                fallbackSb.append("/");
                fallbackSb.append(this.mPathHashCode);
                fallbackSb.append("_editconfig/");
                fallbackSb.append(src);
                String fallbackPath = fallbackSb.toString();
                if (!FileUtil.fileExists(fallbackPath)) {
                    return null;
                }
                path = fallbackPath;
            }
        } else {
            StringBuilder sb = new StringBuilder();
            sb.append(this.mEditConfigDir);
            sb.append("/");
            sb.append(this.mPathHashCode);
            sb.append("_editconfig/");
            sb.append(src);
            path = sb.toString();
            if (!FileUtil.fileExists(path)) {
                return null;
            }
        }

        /* 拿到长宽比例 */
        BitmapFactory.Options options = new BitmapFactory.Options();
        // With inJustDecodeBounds set, only outWidth and outHeight are filled and no pixels are
        // decoded.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int outHeight = options.outHeight;
        int outWidth = options.outWidth;
        float height = outHeight;
        float width = outWidth;
        /* 按原图比例调整目标尺寸 */
        if (width * 1.0f / reqWidth < (1.0f * height) / reqHeight) {
            reqHeight = (int) (((float) reqWidth * height) / width);
        } else {
            reqWidth = (int) (((float) reqHeight * width) / height);
        }

        options.inSampleSize = Companion.calculateInSampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;

        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap == null) {
            return null;
        }
        // The subsampled bitmap is at least as large as needed; this call brings it to exactly
        // reqWidth×reqHeight. The empty Rect is passed as the padding.
        Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, reqWidth, reqHeight, true);
        if (scaledBitmap == null) {
            return null;
        }
        return new ResourceManager.BitmapInfo(scaledBitmap, new Rect(), src);
    }
}
