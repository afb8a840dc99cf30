/*
 * Caches one bitmap per loader and reloads it through the engine's resource manager on demand. A
 * getter loads when the cache is null or recycled, while setPath with a different path and
 * updateFrame with a new frame drop the cache so that the next get reloads. create always returns
 * the resource-backed subclass with the given mode; its path stays null until setPath.
 */
package app.engine.data;

import android.graphics.Bitmap;
import android.text.TextUtils;

import com.vivo.effectengine.EngineWidgetRoot;

public abstract class ImageLoader {
    protected Bitmap bitmap;
    protected int frame;
    protected int mode;
    protected String path;
    protected EngineWidgetRoot root;

    public ImageLoader(EngineWidgetRoot engineWidgetRoot, int mode) {
        this.root = engineWidgetRoot;
        this.mode = mode;
    }

    public static ImageLoader create(EngineWidgetRoot root, String path, int mode) {
        return new ResourceImageLoader(root, mode);
    }

    public Bitmap getBitmap() {
        return getBitmapOrLoad(true);
    }

    public Bitmap getBitmapOrLoad(boolean async) {
        Bitmap current = this.bitmap;
        // A recycled bitmap counts as absent and triggers a reload attempt.
        if (current == null || current.isRecycled()) {
            loadBitmap(async);
        }
        return this.bitmap;
    }

    public Bitmap getSourcesBitmap() {
        Bitmap current = this.bitmap;
        if (current == null || current.isRecycled()) {
            loadSourcesBitmap();
        }
        return this.bitmap;
    }

    public void setPath(String path) {
        if (!TextUtils.equals(this.path, path)) {
            clearBitmap();
        }
        // clearBitmap also nulls the path, so the path is assigned after it; onPathChanged runs
        // even when the path is unchanged.
        this.path = path;
        onPathChanged();
    }

    public void onPathChanged() {
    }

    /**
     * A new frame index drops the cached bitmap, so the next get loads that frame's source.
     */
    public void updateFrame(int frame) {
        if (this.frame != frame) {
            this.frame = frame;
            this.bitmap = null;
        }
    }

    public void clearBitmap() {
        this.bitmap = null;
        this.path = null;
    }

    protected abstract void loadBitmap(boolean async);

    protected abstract void loadSourcesBitmap();

    private static class ResourceImageLoader extends ImageLoader {
        public ResourceImageLoader(EngineWidgetRoot engineWidgetRoot, int mode) {
            super(engineWidgetRoot, mode);
        }

        @Override
        public void loadBitmap(boolean async) {
            // Paths ending in gif are not loaded here, so bitmap keeps whatever it held before.
            if (!path.endsWith("gif")) {
                bitmap = async ? root.getResourceManager().getBitmapAsync(path, mode) : root.getResourceManager().getBitmap(path, mode);
            }
        }

        @Override
        public void loadSourcesBitmap() {
            bitmap = root.getResourceManager().getSourcesBitmap(path);
        }
    }
}
