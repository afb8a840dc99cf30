/*
 * Renders an integer, evaluated from the element's "number" attribute, as a row of per-character
 * images laid left to right. load builds the expression during construction. Each getBitmap call
 * evaluates it again and redraws only when the integer changes; otherwise it returns the cached
 * bitmap. ensureCanvas owns the shared bitmap and canvas and grows them as needed, while width and
 * height feed the size getters.
 */
package com.vivo.effectengine.widgets.image;

import util.EffectEngineLog;
import util.EngineUtils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import com.vivo.effectengine.EngineWidgetRoot;
import com.vivo.effectengine.data.expression.Expression;
import com.vivo.effectengine.widgets.WidgetException;

import org.w3c.dom.Element;

public class ImageNumberWidget extends ImageWidget {
    private String tag = "ImageNumberWidget";
    private Expression numberExpression;
    private Canvas canvas;

    /**
     * This sentinel makes the first getBitmap call draw for any value other than
     * Integer.MIN_VALUE.
     */
    private int lastValue = Integer.MIN_VALUE;
    private Bitmap bitmap;
    /**
     * width is the drawn strip width, reset and summed on each redraw. height is the height of the
     * last allocated bitmap, so the bitmap can be wider than width.
     */
    private int width, height;

    public ImageNumberWidget(Element e, EngineWidgetRoot root) throws WidgetException {
        super(e, root);
        load(e);
    }

    // Looks up the image for a digit; '0' falls back to 'o' and then 'O'
    private Bitmap getDigitBitmap(char digit) {
        // Image names are the animation base name with the character added as an underscore
        // suffix. The minus sign of a negative value is looked up the same way.
        Bitmap bm = mRoot.getResourceManager().generateBitmap(EngineUtils.addUnderscoreSuffix(mAni.getBaseName(), String.valueOf(digit)));
        if (bm == null && digit == '0') {
            bm = mRoot.getResourceManager().generateBitmap(EngineUtils.addUnderscoreSuffix(mAni.getBaseName(), String.valueOf('o')));
            if (bm == null) {
                bm = mRoot.getResourceManager().generateBitmap(EngineUtils.addUnderscoreSuffix(mAni.getBaseName(), String.valueOf('O')));
            }
        }
        return bm;
    }

    /**
     * The bitmap only grows, since each side becomes the larger of the requested and current size.
     * Returns the new bitmap, or null when the current one already fits. Example: current 50x30
     * with request 38x32 gives 50x32.
     */
    private Bitmap ensureCanvas(int reqw, int reqh, int density) {
        if (bitmap != null && reqw <= bitmap.getWidth() && reqh <= bitmap.getHeight()) {
            // no need to create bitmap
            return null;
        }
        if (bitmap != null) {
            if (reqh <= bitmap.getHeight()) {
                reqh = bitmap.getHeight();
            }
            if (reqw <= bitmap.getWidth()) {
                reqw = bitmap.getWidth();
            }
        }
        height = reqh;
        Bitmap newBitmap = Bitmap.createBitmap(reqw, reqh, Bitmap.Config.ARGB_8888);
        if (bitmap != null) {
            bitmap.recycle();
        }
        bitmap = newBitmap;
        bitmap.setDensity(density);
        canvas = new Canvas(bitmap);
        return newBitmap;
    }

    @Override
    public Bitmap getBitmap(boolean forShader) {
        // The cast truncates any fractional result toward zero.
        int value = (int) evaluate(numberExpression);
        if (value != lastValue) {
            width = 0;
            lastValue = value;
            String string = String.valueOf(value);
            Bitmap bm;
            int totalWidth = 0, totalHeight = 0;
            // The first pass only measures: it sums the widths and keeps the tallest height.
            // Example: "42" with images 20x30 and 18x32 gives 38x32. Missing images are logged and
            // skipped.
            for (int i = 0; i < string.length(); i++) {
                bm = getDigitBitmap(string.charAt(i));
                if (bm == null) {
                    EffectEngineLog.logError(tag, "get number bitmap fail " + string.charAt(i));
                } else {
                    totalWidth += bm.getWidth();
                    if (totalHeight <= bm.getHeight()) {
                        totalHeight = bm.getHeight();
                    }
                }
            }
            Bitmap firstBitmap = getDigitBitmap(string.charAt(0));
            if (firstBitmap == null) {
                return null;
            }
            ensureCanvas(totalWidth, totalHeight, firstBitmap.getDensity());
            if (bitmap != null) {
                // Clearing is needed because a reused bitmap may still hold a larger previous
                // number.
                bitmap.eraseColor(Color.TRANSPARENT);
            }
            for (int i = 0; i < string.length(); i++) {
                bm = getDigitBitmap(string.charAt(i));
                if (bm == null) {
                    EffectEngineLog.logError(tag, "get number bitmap fail " + string.charAt(i));
                    continue;
                }
                // Each image is drawn at the top edge, at an x equal to the summed widths of the
                // images drawn before it.
                canvas.drawBitmap(bm, width, 0, null);
                width += bm.getWidth();
            }

        }
        return bitmap;
    }

    @Override
    protected int getBitmapHeight() {
        return height;
    }

    @Override
    protected int getBitmapWidth() {
        return width;
    }

    @Override
    public void load(Element e) throws WidgetException {
        super.load(e);
        numberExpression = Expression.build(e.getAttribute("number"), mRoot);
    }

}
