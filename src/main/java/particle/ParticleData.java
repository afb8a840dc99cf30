/*
 * Mutable state of one particle: its position, size, paint, bounds, Bezier path, lifetime and
 * progress, which ParticleUpdater advances every frame.
 */
package particle;

import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;

public class ParticleData {
    public float x;
    public float y;
    public float radiusX;
    public float radiusY;
    public Paint paint;
    public Rect bounds;
    Point startPoint;
    Point endPoint;
    Point controlPoint1;
    Point controlPoint2;
    float life;
    float elapsed;
}
