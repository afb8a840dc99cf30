/*
 * Manages one kind of falling particle. parseAttributes loads the bitmap, reads the optional child
 * parameters and creates count particles. After that, update moves them, draw paints them, and
 * hitTest together with the touch handlers decides which triggers fire. Each particle's start
 * values come from the nested parameter classes, or from the group's random source when a
 * parameter is absent. draw stores the curve-adjusted scale in currentScale, and update and
 * hitTest both read it, so a particle's speed and hit box follow its last drawn size.
 */
package com.vivo.effectengine.view.particle.dropview;

import util.EffectEngineLog;
import util.EngineUtils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextUtils;

import com.vivo.effectengine.EngineWidgetRoot;
import com.vivo.effectengine.data.expression.Expression;
import com.vivo.effectengine.widgets.TouchEvents;
import widget.command.CommandTrigger;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * drop 元素，包含生成粒子需要的基础属性
 */
class DropItem {
    /**
     * Holds DropParticle instances and is filled only by parseAttributes, one per count, once a
     * bitmap with a positive size has loaded.
     */
    private final List particles = new ArrayList();
    private PositionParam position;
    private int count;
    /**
     * Bitmap width and height in pixels. They set each particle's pivot, its hit box and the speed
     * divisor used in update.
     */
    private int width;
    private int height;
    private Bitmap bitmap;
    private Paint paint;
    private AngleParam angle;
    private VelocityParam velocity;
    private WeightParam weight;
    private AngleVelocityParam angleVelocity;
    /**
     * Shared settings object: update reads fallSpeed, gravityX and gravityY from it on every call.
     */
    private final DropSettings motionFactor;
    /**
     * CommandTrigger objects built from Trigger children, kept in document order and fired by
     * touch action type.
     */
    private ArrayList triggers = new ArrayList();



    public DropItem(DropSettings motionFactor) {
        this.motionFactor = motionFactor;
    }

    /**
     * getElementsByTagName searches all descendants, so nested tags count too. When a tag appears
     * more than once, each match builds a new parameter object and the last one wins. A missing
     * tag leaves its field null, which createParticle treats as the random or default case. An
     * exception stops parsing at that point and is only logged, so whatever was set before it is
     * kept.
     */
    private void parseParams(Element element, DropItemGroup parentOfItem, EngineWidgetRoot root) {
        try {
            NodeList list = element.getElementsByTagName("Velocity");
            if (list != null) {
                int count = list.getLength();
                for (int i = 0; i < count; i++) {
                    Element item_params = (Element) list.item(i);
                    this.velocity = new VelocityParam();
                    velocity.parse(item_params, root);
                }
            }
            list = element.getElementsByTagName("Angle");
            if (list != null) {
                int count = list.getLength();
                for (int i = 0; i < count; i++) {
                    Element item_params = (Element) list.item(i);
                    this.angle = new AngleParam();
                    this.angle.parse(item_params, root);
                }
            }
            list = element.getElementsByTagName("Position");
            if (list != null) {
                int count = list.getLength();
                for (int i = 0; i < count; i++) {
                    Element item_params = (Element) list.item(i);
                    this.position = new PositionParam();
                    this.position.parse(item_params, root);
                }
            }
            list = element.getElementsByTagName("AngleVelocity");
            if (list != null) {
                int count = list.getLength();
                for (int i = 0; i < count; i++) {
                    Element item_params = (Element) list.item(i);
                    this.angleVelocity = new AngleVelocityParam();
                    this.angleVelocity.parse(item_params, root);
                }
            }
            list = element.getElementsByTagName("Weight");
            if (list != null) {
                int count = list.getLength();
                for (int i = 0; i < count; i++) {
                    Element item_params_weight = (Element) list.item(i);
                    this.weight = new WeightParam();
                    this.weight.parse(item_params_weight, root);
                }
            }
            list = element.getElementsByTagName("Trigger");
            if (list != null) {
                int count = list.getLength();
                for (int i = 0; i < count; i++) {
                    Element triggerElement = (Element) list.item(i);
                    triggers.add(CommandTrigger.fromElement(triggerElement, root));
                }
            }
        } catch (Exception e) {
            EffectEngineLog.logInfo("Item", "parseElement error: " + e);
        }
    }


    /**
     * Draws every particle with the shared bitmap and paint. Alpha comes from the first alpha
     * curve that yields a non-negative value, otherwise 255, and the base scale is multiplied by
     * the first size curve that does the same.
     */
    void draw(Canvas canvas, List alphaCurves, List sizeCurves, EngineWidgetRoot root) {
        Iterator it = this.particles.iterator();

        while(it.hasNext()) {
            DropParticle particle = (DropParticle)it.next();
            int alpha = 255;
            Iterator iterator = alphaCurves.iterator();

            // 第一个非负透明度生效，否则保持不透明
            while(iterator.hasNext()) {
                DropItemGroup.AlphaCurve alphaCurve = (DropItemGroup.AlphaCurve)iterator.next();
                int curveAlpha = (int)alphaCurve.progressAt(particle.positionX, particle.positionY, root);
                if (curveAlpha >= 0) {
                    alpha = curveAlpha;
                    break;
                }
            }

            float scale = particle.scale;
            Iterator itx = sizeCurves.iterator();

            while(itx.hasNext()) {
                DropItemGroup.SizeCurve sizeCurve = (DropItemGroup.SizeCurve)itx.next();
                float newScale = sizeCurve.progressAt(particle.positionX, particle.positionY, root);
                // Only the first matching size curve applies: a base scale of 0.8 and a curve
                // value of 0.5 draw at 0.4.
                if (newScale >= 0.0F) {
                    scale *= newScale;
                    break;
                }
            }

            // The matrix is rebuilt each frame in this order: rotate about the bitmap centre, move
            // that centre onto the particle position, then scale about that position, which keeps
            // the bitmap centred there. For a 64x64 bitmap at (100, 200) the translate is (68,
            // 168).
            particle.matrix.reset();
            particle.matrix.postRotate((float)particle.angle, particle.pivotX, particle.pivotY);
            particle.matrix.postTranslate(particle.positionX - particle.pivotX, particle.positionY - particle.pivotY);
            particle.matrix.postScale(scale, scale, particle.positionX, particle.positionY);
            // Kept for hitTest and update, which size the particle by this drawn scale rather than
            // the base scale.
            particle.currentScale = scale;
            // paint is shared by all particles, so its alpha is set again before each draw.
            this.paint.setAlpha(alpha);
            canvas.drawBitmap(this.bitmap, particle.matrix, this.paint);
        }

    }

    /**
     * Builds one particle from the parsed parameters, so parseParams must have run first. With no
     * Position, or with a random Position, the position comes from the group's randomX and
     * randomY. With no Angle the angle is 0..359, with no AngleVelocity the turn rate is 0..30 per
     * update, with no Velocity both velocities stay 0, and with no Weight the scale is 1.
     */
    DropParticle createParticle(DropItemGroup parentOfItem, int widthAfterScale,
                                int heightAfterScale, EngineWidgetRoot root) {
        DropParticle particle = new DropParticle();
        particle.pivotX = (float)widthAfterScale / 2.0F;
        particle.pivotY = (float)heightAfterScale / 2.0F;
        if (position != null && !position.randomEnabled) {
            // The evaluated coordinate is truncated to an int, so 12.7 becomes 12.
            particle.positionX = (float)((int)EngineUtils.evaluateOrDefault(position.xCoordinate,root,0));
            particle.positionY = (float)((int)EngineUtils.evaluateOrDefault(position.yCoordinate,root,0));
        } else {
            particle.positionX = parentOfItem.randomX();
            particle.positionY = parentOfItem.randomY();
        }

        particle.angle = angle != null ? this.angle.nextAngle(parentOfItem.random) : parentOfItem.random.nextInt(360);
        particle.angleVelocity = this.angleVelocity != null ? this.angleVelocity.nextAngleVelocity(parentOfItem.random, root) : parentOfItem.
                random.nextInt(31);
        if (velocity != null) {
            float[] velocities = this.velocity.nextVelocity(parentOfItem.random, root);
            particle.velocityX = velocities[0];
            particle.velocityY = velocities[1];
        }

        particle.scale = this.weight != null ? this.weight.nextWeight(parentOfItem.random, root) : 1.0F;
        // currentScale starts equal to the base scale, so hitTest and update have a size to use
        // before the first draw.
        particle.currentScale = particle.scale;
        return particle;
    }

    /**
     * Tests against an axis-aligned box centred on the position and sized by currentScale,
     * ignoring rotation; edges count as hits, and the first particle hit returns true. A 64x32
     * bitmap at scale 0.5 centred at (100, 100) covers x 84..116 and y 92..108.
     */
    boolean hitTest(float eventX, float eventY) {
        Iterator it = this.particles.iterator();

        while (it.hasNext()) {
            DropParticle particle = (DropParticle) it.next();
            float width = (float) this.width * particle.currentScale;
            float height = (float) this.height * particle.currentScale;
            float left = particle.positionX - width / 2.0F;
            float right = particle.positionX + width / 2.0F;
            float top = particle.positionY - height / 2.0F;
            float bottom = particle.positionY + height / 2.0F;
            if (eventX >= left && eventX <= right && eventY >= top && eventY <= bottom) {
                return true;
            }
        }

        return false;
    }

    /**
     * Commands that follow a state (ring mode, binder, wifi/data) need their start before firing.
     */
    void startTriggers() {
        for (Object item : this.triggers) {
            ((CommandTrigger) item).startAll();
        }
    }

    /**
     * Fires, in list order, only the triggers whose action type is Double; onDown and onUp do the
     * same for Down and Up.
     */
    void onDoubleTap() {
        for (Object item : this.triggers) {
            CommandTrigger trigger = (CommandTrigger) item;
            if (trigger.getActionType() == TouchEvents.TouchAction.Double) {
                trigger.fire();
            }
        }

    }

    void onDown() {
        for (Object item : this.triggers) {
            CommandTrigger trigger = (CommandTrigger) item;
            if (trigger.getActionType() == TouchEvents.TouchAction.Down) {
                trigger.fire();
            }
        }

    }

    void onUp() {
        for (Object item : this.triggers) {
            CommandTrigger trigger = (CommandTrigger) item;
            if (trigger.getActionType() == TouchEvents.TouchAction.Up) {
                trigger.fire();
            }
        }

    }

    /**
     * count is read first: a missing or non-numeric value throws and is logged, and zero or less
     * skips the bitmap and creates no particles. If the bitmap is missing or has no positive size,
     * paint stays unset and the particle list stays empty, so draw has nothing to paint.
     */
    void parseAttributes(Element attrs, EngineWidgetRoot root, DropItemGroup parent) {
        try {
            count = Integer.parseInt(attrs.getAttribute("count"));
            if (count > 0) {
                String bitmapFileName = attrs.getAttribute("src");
                bitmap = root.getResourceManager().getSourcesBitmap(bitmapFileName);

                if (bitmap == null) {
                    return;
                }

                width = bitmap.getWidth();
                height = bitmap.getHeight();
                if (width > 0 && height > 0) {
                    paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                    // Parameters are parsed before the loop because createParticle reads them.
                    this.parseParams(attrs, parent, root);
                    for (int i = 0; i < count; i++) {
                        particles.add(createParticle(parent, width, height, root));
                    }
                }
            }
        } catch (Exception e) {
            EffectEngineLog.logError("Item", "parseAttributes error: " + e);
        }
    }

    /**
     * Moves each particle one step and hands it to the group's wrapPosition, then turns it by its
     * angle velocity.
     */
    void update(DropItemGroup parentOfItem) {
        for (Object item : this.particles) {
            DropParticle particle = (DropParticle) item;
            // A zero currentScale would make the divisor zero, so such particles keep their
            // position; they still rotate.
            if (particle.currentScale != 0.0F) {
                // Larger particles move more slowly: the factor is fallSpeed / sqrt(currentScale *
                // width). With fallSpeed 2, scale 1 and width 64 the factor is 0.25. velocityX 3
                // plus gravityX 1 then gives 1.0, whose root moves the particle 1 px.
                float speedXIfKo = (float) (motionFactor.fallSpeed / Math.sqrt(particle.
                        currentScale * this.width));
                float weightedSpeedX = (particle.velocityX + motionFactor.gravityX) * speedXIfKo;
                // The square root keeps the sign and flattens large speeds: 4 moves 2 px and -9
                // moves -3 px.
                weightedSpeedX = (float) (weightedSpeedX > 0.0F ? Math.sqrt(weightedSpeedX) : -Math.sqrt(-weightedSpeedX));
                particle.positionX += weightedSpeedX;
                float speedYIfKo = (float) (motionFactor.fallSpeed / Math.sqrt(particle.
                        currentScale * this.height));
                float weightedSpeedY = (particle.velocityY + motionFactor.gravityY) * speedYIfKo;
                weightedSpeedY = (float) (weightedSpeedY > 0.0D ? Math.sqrt(weightedSpeedY) : -Math.sqrt(-weightedSpeedY));
                particle.positionY += weightedSpeedY;
                parentOfItem.wrapPosition(particle);
            }

            if (particle.angleVelocity != 0) {
                particle.angle += particle.angleVelocity;
                // Java's remainder keeps the sign, so after this step the angle lies in -359..359;
                // 350 plus 20 gives 10, and -350 minus 20 gives -10.
                particle.angle %= 360;
            }
        }

    }


        /**
         * Source of a particle's base scale; it is random only when isRandom is exactly "true". In
         * random mode the result is lowestWeight plus a random fraction of the Weight value
         * (fallback 1), so lowestWeight 0.1 with Weight 1 gives [0.1, 1.1). Otherwise the result
         * is the Weight value, with a fallback of 1.
         */
        private static class WeightParam {
        private float lowestWeight = 0.1F;
        private boolean randomEnabled;
        private Expression weight;

        WeightParam() {
        }

        float nextWeight(Random rnd, EngineWidgetRoot root) {
            return this.randomEnabled ? (float)(this.lowestWeight + rnd.nextFloat() * EngineUtils.evaluateOrDefault(weight,root,1)) : (float) EngineUtils.evaluateOrDefault(this.weight,root,1);
        }

        void parse(Element element, EngineWidgetRoot root) {
            try {
                this.randomEnabled = "true".equals(element.getAttribute("isRandom"));
                weight = Expression.build(element.getAttribute("Weight"),root);
                String attr = element.getAttribute("lowestWeight");
                if (!TextUtils.isEmpty(attr)) {
                    // A value that does not parse throws and leaves the default of 0.1.
                    // isRandom and Weight are already set by then.
                    this.lowestWeight = Float.parseFloat(attr);
                }
            } catch (Exception e) {
                EffectEngineLog.logError("Weight", "parseAttributes error: " + e);
            }

        }
    }

    /**
     * Random only when isRandom is exactly "true". The rate is then lowestAngleVelocity plus
     * Random.nextInt(angleVelocity), so 5 and 10 give 5..14. Random.nextInt needs a positive
     * bound, so angleVelocity must evaluate above 0 in random mode.
     */
    private static class AngleVelocityParam {
        private Expression angleVelocity;
        private Expression lowestAngleVelocity;
        private boolean randomEnabled;

        AngleVelocityParam() {
        }

        int nextAngleVelocity(Random rnd, EngineWidgetRoot root) {
            return this.randomEnabled ? (int)(EngineUtils.evaluateOrDefault(lowestAngleVelocity,root,0) + rnd.nextInt((int) EngineUtils.evaluateOrDefault(angleVelocity,root,0))) : (int) EngineUtils.evaluateOrDefault(this.angleVelocity,root,0);
        }

        void parse(Element element, EngineWidgetRoot root) {
            this.randomEnabled = "true".equals(element.getAttribute("isRandom"));
            angleVelocity = Expression.build(element.getAttribute("angleVelocity"),root);
            lowestAngleVelocity = Expression.build(element.getAttribute("lowestAngleVelocity"),root);
        }
    }

    /**
     * Random unless isRandom is exactly "false", the opposite default to WeightParam. Random
     * angles span -360..360 inclusive. A fixed angle is the attribute reduced mod 360 with its
     * sign kept, so 450 becomes 90 and -450 becomes -90, while an empty attribute leaves 0.
     */
    private static class AngleParam {
        private int angle;
        private boolean randomEnabled;

        AngleParam() {
        }

        int nextAngle(Random rnd) {
            return this.randomEnabled ? rnd.nextInt(721) - 360 : this.angle;
        }

        void parse(Element element,EngineWidgetRoot root) {
            try {
                this.randomEnabled = !"false".equals(element.getAttribute("isRandom"));
                String attr = element.getAttribute("angle");
                if (TextUtils.isEmpty(attr)) {
                    return;
                }

                this.angle = Integer.parseInt(attr) % 360;
            } catch (Exception e) {
                EffectEngineLog.logErrorWithThrowable("Angle","parseAttributes",e);
            }

        }
    }

    /**
     * Random only when isRandom is exactly "true"; otherwise createParticle evaluates the two
     * coordinate expressions.
     */
    private static class PositionParam {
        private Expression xCoordinate;
        private Expression yCoordinate;
        private boolean randomEnabled;

        PositionParam() {
        }

        void parse(Element element,EngineWidgetRoot root) {
            this.randomEnabled = "true".equals(element.getAttribute("isRandom"));
            xCoordinate = Expression.build(element.getAttribute("xCoordinate"),root);
            yCoordinate = Expression.build(element.getAttribute("yCoordinate"),root);
        }
    }

    /**
     * Random unless isRandom is exactly "false". Random mode adds Random.nextInt of the velocity
     * value to the lowest value, so lowestVelocityY 2 with velocityY 4 gives 2..5. With the
     * velocity fallback of 1, nextInt(1) is 0 and only the lowest value remains. Fixed mode uses
     * the velocity expressions with a fallback of 0.
     */
    private static class VelocityParam {
        private boolean randomEnabled;
        private Expression velocityX;
        private Expression velocityY;
        private Expression lowestVelocityX;
        private Expression lowestVelocityY;

        VelocityParam() {
        }

        float[] nextVelocity(Random rnd, EngineWidgetRoot root) {
            float[] velocity = new float[2];
            if (this.randomEnabled) {

                // The int cast truncates the bound, so a velocity of 4.9 gives nextInt(4).
                velocity[0] = (float)(EngineUtils.evaluateOrDefault(lowestVelocityX,root,0.0D) + rnd.nextInt((int) EngineUtils.evaluateOrDefault(velocityX,root,1.0F)));
                velocity[1] = (float)(EngineUtils.evaluateOrDefault(lowestVelocityY,root,0.0D) + rnd.nextInt((int) EngineUtils.evaluateOrDefault(velocityY,root,1.0F)));
            } else {
                velocity[0] = (float) EngineUtils.evaluateOrDefault(velocityX,root,0);
                velocity[1] = (float) EngineUtils.evaluateOrDefault(velocityY,root,0);
            }

            return velocity;
        }

        void parse(Element element,EngineWidgetRoot root) {
            this.randomEnabled = !"false".equals(element.getAttribute("isRandom"));
            velocityX = Expression.build(element.getAttribute("velocityX"),root);
            velocityY = Expression.build(element.getAttribute("velocityY"),root);
            lowestVelocityX = Expression.build(element.getAttribute("lowestVelocityX"),root);
            lowestVelocityY = Expression.build(element.getAttribute("lowestVelocityY"),root);
        }
    }
}
