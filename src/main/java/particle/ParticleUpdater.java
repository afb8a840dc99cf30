/*
 * Moves particles along random cubic Bezier paths and shrinks them every frame, removing each one
 * whose size reaches zero. update runs once per frame over the shared list. A particle with zero
 * life gets a random lifetime, and one with zero elapsed gets new start, end and control points;
 * elapsed then advances by the view's speed, and the curve point at elapsed/life positions its
 * bounds. One blurred paint is built in the constructor and handed out by getPaint.
 */
package particle;

import util.EngineUtils;

import android.graphics.BlurMaskFilter;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;

import com.vivo.effectengine.EngineWidgetRoot;
import com.vivo.effectengine.view.particle.ParticleView;

import java.util.Iterator;
import java.util.List;
import java.util.Random;

public class ParticleUpdater {
    EngineWidgetRoot root;
    private Random random;
    private Paint paint;

    public ParticleUpdater(EngineWidgetRoot widget) {
        this.random = new Random();

        this.root = widget;

        initPaint();
    }

    // Cubic Bezier point at t; each term is added before truncating to int
    private Point bezierPoint(float t, Point p0, Point p1, Point p2, Point p3) {
        // The four Bernstein weights are (1-t)^3, 3(1-t)^2 t, 3(1-t)t^2 and t^3. For example, t =
        // 0.5 gives 0.125, 0.375, 0.375 and 0.125, while t = 0 returns p0 and t = 1 returns p3.
        float k = 1 - t;

        float i = k * k;
        float j = t * t;

        float v = i * k;
        float l = j * t;

        Point p = new Point((int) (v * p0.x), (int) (v * p0.y));

        p.x = (int) (p.x + 3 * i * t * p1.x);
        p.y = (int) (p.y + 3 * i * t * p1.y);

        p.x = (int) (p.x + 3 * k * j * p2.x);
        p.y = (int) (p.y + 3 * k * j * p2.y);

        p.x = (int) (p.x + l * p3.x);
        p.y = (int) (p.y + l * p3.y);

        return p;
    }

    /**
     * Index 0 draws from [0, range) and any other index from [0, range/4). update passes
     * random.nextInt(15), so about one call in fifteen gets the full range.
     */
    private int randomRange(int range, int index) {
        if (index == 0) {
            return (random.nextInt(range));
        } else {
            return (random.nextInt(range / 4));
        }
    }

    private int randomSign(int x) {
        return random.nextBoolean() ? x : 0 - x;
    }

    /**
     * The x offset is drawn from [0, radius), and the y offset is derived so the point sits on or,
     * after truncation, just inside the circle. For example, radius 5 and xOffset 3 give yOffset
     * 4, so the point is (x±3, y±4). A non-positive radius is treated as 1.
     */
    private Point randomPointOnCircle(int x, int y, int radius) {
        if (radius <= 0) {
            radius = 1;
        }

        int xOffset = random.nextInt(radius);
        int yOffset = (int) Math.sqrt(radius * radius - xOffset * xOffset);

        int sx = x + randomSign(xOffset);
        int sy = y + randomSign(yOffset);

        return new Point(sx, sy);
    }

    private void initPaint() {
        paint = new Paint();

        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setStyle(Paint.Style.FILL);

        // SOLID keeps the shape opaque inside and adds a 5-pixel blurred halo outside it.
        paint.setMaskFilter(new BlurMaskFilter(5, BlurMaskFilter.Blur.SOLID));
    }

    public void update(List particles, ParticleView parent) {
        if (parent == null) {
            return;
        }

        Iterator iterator = particles.iterator();
        while (iterator.hasNext()) {
            ParticleData particle = (ParticleData) iterator.next();

            if (particle.life == 0) {
                // For example, a screen width of 1080 gives a range of 270, so life falls in [1,
                // 270]; when the index is nonzero, range/4 is 67 and life falls in [1, 67].
                particle.life = randomRange(parent.mScreenWidth / 4, random.nextInt(15)) + 1;
            }

            if (particle.elapsed == 0) {
                // The screen width divided by mMoveRadius (default 16) bounds how far the control
                // points stray; 1080 / 16 gives 67 pixels.
                int radius = (int) (parent.mScreenWidth / EngineUtils.evaluateOrDefault(
                        parent.mMoveRadius, root, 16.0));

                Point startPoint = new Point((int) particle.x, (int) particle.y);
                particle.startPoint = startPoint;

                // The end point lies about life pixels from the start, so longer-lived particles
                // travel farther.
                particle.endPoint = randomPointOnCircle(startPoint.x, startPoint.y, (int)particle.life);

                particle.controlPoint1 = randomPointOnCircle(
                        particle.startPoint.x, particle.startPoint.y,
                        random.nextInt(radius));

                particle.controlPoint2 = randomPointOnCircle(
                        particle.endPoint.x, particle.endPoint.y,
                        random.nextInt(radius));
            }

            // With the default speed of 2.5 and a life of 10, elapsed runs 2.5, 5, 7.5 and 10, so
            // t runs 0.25, 0.5, 0.75 and 1.0.
            particle.elapsed += EngineUtils.evaluateOrDefault(parent.mSpeedSec, root, 2.5);

            float val = particle.elapsed / particle.life;

            Point position = bezierPoint(val, particle.startPoint,
                    particle.controlPoint1, particle.controlPoint2,
                    particle.endPoint);
            // While the particle is within its life, its size shrinks by mSpeedReduce (default
            // 3.0) each frame. Once past its life, the fields are zeroed, which also zeroes the
            // size, so the check below removes the particle.
            if (particle.elapsed <= particle.life) {
                float reduce = (float) EngineUtils.evaluateOrDefault(parent.mSpeedReduce, root, 3.0);
                particle.radiusX -= reduce;
                particle.radiusY -= reduce;
            } else if (particle.elapsed >= particle.life) {
                particle.elapsed = 0;
                particle.life = 0;
                particle.radiusX = 0;
                particle.radiusY = 0;
            }

            particle.bounds.left = position.x;
            particle.bounds.top = position.y;
            // The bounds are anchored at the curve point, and their size is the radii truncated to
            // int.
            particle.bounds.right = particle.bounds.left + (int) particle.radiusX;
            particle.bounds.bottom = particle.bounds.top + (int) particle.radiusY;

            if (particle.radiusX <= 0 || particle.radiusY <= 0) {
                // Removal goes through the iterator, so the list must support Iterator.remove.
                iterator.remove();
            }
        }
    }

    public Paint getPaint() {
        return paint;
    }
}
