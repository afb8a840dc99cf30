/*
 * Holds one base shape and its bounds, built from a text spec by parsePath, and hands out
 * transformed copies through getPath. parsePath picks the builder from the first three letters:
 * rounded rect, circle, fixed heart, arc, or otherwise SVG path data. The comma-separated numbers
 * go through splitFloats. getPath rotates, scales and translates a copy with transformPath, then
 * passes the copy's bounds to the BoundsListener stored in widgetsByName under the given name.
 * Widgets such as MarqueeWidget put themselves into that map. The base path is never changed by
 * getPath.
 */
package com.vivo.effectengine.widgets;

import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.RectF;

import util.EffectEngineLog;
import svg.SvgPathParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class PathUtil {

    /**
     * Maps a widget name to its listener; getPath casts values to BoundsListener.
     */
    public HashMap widgetsByName = new HashMap();

    /**
     * Pivot for rotation and scaling in transformPath. Only the SVG branch of parsePath recomputes
     * it. The other shapes leave its current value, which is an empty rect at the origin for a new
     * instance.
     */
    public RectF bounds = new RectF();
    public Path path = new Path();

    /**
     * Builds the matrix in the order rotate about the bounds center, then scale about the same
     * center, then translate. For example, with rotate=90, scale 2 and translate (10,0), a point 5
     * units right of center goes 5 units down, then 10 units down, then 10 right. Returns null if
     * anything throws.
     */
    private Path transformPath(float scaleX, float scaleY, float translateX, float translateY, float rotate) {
        EffectEngineLog.logDebug("PathUtil", "GetPath: scaleX:" + scaleX + " scaleY:" + scaleY + " translateX:" + translateX + " translateY:" + translateY + "rotate:" + rotate);
        try {
            Path transformed = new Path();
            Matrix matrix = new Matrix();
            transformed.set(this.path);
            matrix.postRotate(rotate, this.bounds.centerX(), this.bounds.centerY());
            matrix.postScale(scaleX, scaleY, this.bounds.centerX(), this.bounds.centerY());
            matrix.postTranslate(translateX, translateY);
            transformed.transform(matrix);
            return transformed;
        } catch (Throwable throwable) {
            EffectEngineLog.logWarning("PathUtil", "getPath error : " + throwable);
            return null;
        }
    }

    /**
     * Expects exactly six numbers, passed to Path.addArc as left, top, right, bottom, start angle
     * and sweep angle. For example, "0,0,100,100,0,180" gives a half ellipse. Any other count
     * returns false and leaves path untouched.
     */
    private boolean parseArc(String str) {
        try {
            ArrayList arrayList = splitFloats(str);
            if (arrayList == null || arrayList.size() != 6) {
                return false;
            }
            this.path.reset();
            this.path.addArc(((Float) arrayList.get(0)).floatValue(), ((Float) arrayList.get(1)).floatValue(),
                    ((Float) arrayList.get(2)).floatValue(), ((Float) arrayList.get(3)).floatValue(),
                    ((Float) arrayList.get(4)).floatValue(), ((Float) arrayList.get(5)).floatValue());
            return true;
        } catch (Throwable th) {
            EffectEngineLog.logWarning("PathUtil", "parseArc error : " + th);
            return false;
        }
    }

    /**
     * Expects cx, cy, radius and a direction flag: 0 adds the circle clockwise, and any other
     * value counter-clockwise. For example, "50,50,20,1" gives a CCW circle of radius 20 at
     * (50,50).
     */
    private boolean parseCircle(String circleRadius) {
        Path target;
        float centerX;
        float centerY;
        float radius;
        Path.Direction direction;
        try {
            ArrayList splitFloats = splitFloats(circleRadius);
            if (splitFloats == null || splitFloats.size() != 4) {
                return false;
            }
            this.path.reset();
            if (((Float) splitFloats.get(3)).floatValue() == 0.0f) {
                target = this.path;
                centerX = ((Float) splitFloats.get(0)).floatValue();
                centerY = ((Float) splitFloats.get(1)).floatValue();
                radius = ((Float) splitFloats.get(2)).floatValue();
                direction = Path.Direction.CW;
            } else {
                target = this.path;
                centerX = ((Float) splitFloats.get(0)).floatValue();
                centerY = ((Float) splitFloats.get(1)).floatValue();
                radius = ((Float) splitFloats.get(2)).floatValue();
                direction = Path.Direction.CCW;
            }
            target.addCircle(centerX, centerY, radius, direction);
            return true;
        } catch (Throwable th) {
            EffectEngineLog.logWarning("PathUtil", "parseCircle error : " + th);
            return false;
        }
    }

    /**
     * Takes no input. It draws two cubic curves from (300,300) that form the two lobes meeting at
     * (300, about 175). The bounds are left as they were.
     */
    private boolean buildHeartPath() {
        try {
            this.path.reset();
            this.path.moveTo(300.0f, 300.0f);
            this.path.cubicTo(105.34261f, 175.45715f, 260.41635f, 78.590485f, 300.0f, 175.45715f);
            this.path.cubicTo(339.58032f, 78.590485f, 490.65738f, 175.45715f, 298.0f, 300.0f);
            return true;
        } catch (Throwable th) {
            EffectEngineLog.logWarning("PathUtil", "parseLove error : " + th);
            return false;
        }
    }

    /**
     * Returns null if any token fails to parse. For example, "1,2,x" gives null, and so does an
     * empty string, whose single empty token fails.
     */
    private ArrayList splitFloats(String str) {
        ArrayList arrayList = new ArrayList();
        try {
            String[] split = str.split(",");
            for (String token : split) {
                arrayList.add(Float.valueOf(Float.parseFloat(token)));
            }
            return arrayList;
        } catch (Throwable th) {
            EffectEngineLog.logWarning("PathUtil", "parsePoint error : " + th);
            return null;
        }
    }

    /**
     * Expects seven numbers: left, top, right and bottom of the rect, the x and y corner radii,
     * and a direction flag, where 0 means CW and anything else CCW.
     */
    private boolean parseRoundRect(String str) {
        Path target;
        float radiusX;
        float radiusY;
        Path.Direction direction;
        try {
            ArrayList splitFloats = splitFloats(str);
            if (splitFloats == null || splitFloats.size() != 7) {
                return false;
            }
            this.path.reset();
            RectF rectF = new RectF(((Float) splitFloats.get(0)).floatValue(), ((Float) splitFloats.get(1)).floatValue(), ((Float) splitFloats.get(2)).floatValue(), ((Float) splitFloats.get(3)).floatValue());
            if (((Float) splitFloats.get(6)).floatValue() == 0.0f) {
                target = this.path;
                radiusX = ((Float) splitFloats.get(4)).floatValue();
                radiusY = ((Float) splitFloats.get(5)).floatValue();
                direction = Path.Direction.CW;
            } else {
                target = this.path;
                radiusX = ((Float) splitFloats.get(4)).floatValue();
                radiusY = ((Float) splitFloats.get(5)).floatValue();
                direction = Path.Direction.CCW;
            }
            target.addRoundRect(rectF, radiusX, radiusY, direction);
            return true;
        } catch (Throwable th) {
            EffectEngineLog.logWarning("PathUtil", "parseRect error : " + th);
            return false;
        }
    }

    /**
     * The listener, if registered, is called synchronously before the copy is returned, with a new
     * RectF it may keep. If transformPath returned null, computeBounds throws, the error is
     * logged, and null is returned.
     */
    public Path getPath(float scale_x, float scale_y, float translate_x, float translate_y, float rotate, String elementName) {
        Path transformedPath = transformPath(scale_x, scale_y, translate_x, translate_y, rotate);
        try {
            RectF bounds = new RectF();
            transformedPath.computeBounds(bounds, true);
            if (elementName != null && this.widgetsByName.containsKey(elementName)) {
                ((BoundsListener) this.widgetsByName.get(elementName)).onBoundsChanged(bounds);
            }
        } catch (Throwable th) {
            EffectEngineLog.logWarning("PathUtil", "getPath error : " + th);
        }
        return transformedPath;
    }

    /**
     * Text shorter than three characters makes substring throw, so it returns false through the
     * catch. The number list begins after a prefix of fixed length: 4 for REC (as in "RECT"), 6
     * for CIR (as in "CIRCLE"), and 3 for ARC. Any text after LOV is ignored.
     */
    public boolean parsePath(String word) {
        try {
            // 0: 圆角矩形, 1: 圆, 2: 心形, 3: 圆弧, 其余按路径数据解析
            char shapeType = 65535;
            switch (word.toUpperCase(Locale.ENGLISH).substring(0, 3)) {
                case "REC": {
                    shapeType = 0;
                    break;
                }
                case "CIR": {
                    shapeType = 1;
                    break;
                }
                case "ARC": {
                    shapeType = 3;
                    break;
                }
                case "LOV": {
                    shapeType = 2;
                    break;
                }
            }
            // Maps the shape codes as 0 to the rounded rect, 1 to the circle, 2 to the heart, 3 to
            // the arc, and the 65535 default to SVG parsing.
            if (shapeType != 0) {
                if (shapeType != 1) {
                    if (shapeType == 2) {
                        return buildHeartPath();
                    }
                    if (shapeType != 3) {
                        Path parsed = SvgPathParser.parse(word);
                        // The SVG result replaces the base path before the null check. The bounds
                        // are recomputed only when parsing produced a path.
                        this.path = parsed;
                        if (parsed != null) {
                            parsed.computeBounds(this.bounds, true);
                            return true;
                        }
                        return false;
                    }
                    return parseArc(word.substring(3));
                }
                return parseCircle(word.substring(6));
            }
            return parseRoundRect(word.substring(4));
        } catch (Exception e) {
            EffectEngineLog.logWarning("PathUtil", "parsePath error : " + e);
            return false;
        }
    }

    /**
     * Receives bounds in the coordinates of the transformed copy returned by getPath.
     */
    public interface BoundsListener {
        void onBoundsChanged(RectF rectF);
    }
}
