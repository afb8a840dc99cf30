/*
 * Manages one rectangular group of drop items parsed from XML. parseItemGroup must run first: it
 * builds the x, y, width and height expressions and then reads the Alpha and Size curves and the
 * Item children. After that, draw, the touch handlers, start and startTriggers forward to every
 * item. The alpha and size curve lists are shared by all items at draw time. randomX, randomY and
 * wrapPosition re-evaluate the expressions on each call, while the right and bottom edges are
 * cached once at parse time.
 */
package com.vivo.effectengine.view.particle.dropview;

import util.EffectEngineLog;

import android.graphics.Canvas;
import android.text.TextUtils;

import com.vivo.effectengine.EngineWidgetRoot;
import com.vivo.effectengine.data.expression.Expression;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

class DropItemGroup {
    /**
     * Source for randomX and randomY; a single instance is shared by every item that asks this
     * group for a spawn position.
     */
    final Random random = new Random();
    Expression xExpression;
    Expression yExpression;
    Expression widthExpression;
    Expression heightExpression;
    /**
     * Right and bottom edges, set only by computeBounds during parsing, so later changes to the
     * variables do not move them.
     */
    float maxX;
    float maxY;
    private EngineWidgetRoot root;
    /**
     * Raw list of AlphaCurve, with sizeCurves holding SizeCurve; every DropItem is drawn against
     * the same two lists.
     */
    private final List alphaCurves = new ArrayList();
    private final List sizeCurves = new ArrayList();
    private final List<DropItem> items = new ArrayList<>();

    public DropItemGroup(EngineWidgetRoot root) {
        this.root = root;
    }

    /**
     * Caches the right and bottom edges, with each operand truncated to int. A null x or y
     * expression counts as 0, and a null width or height falls back to the screen size. Example: x
     * evaluates to 10.7 and width is null on a 1080-wide screen, so left is 10 and maxX is 1090.
     */
    private void computeBounds() {
        Expression xExpr = this.xExpression;
        int left = (int) (xExpr != null ? xExpr.evaluate(this.root.getVariables()) : 0.0d);
        Expression yExpr = this.yExpression;
        int top = (int) (yExpr != null ? yExpr.evaluate(this.root.getVariables()) : 0.0d);
        int screenWidth = this.root.getScreenWidth();
        Expression widthExpr = this.widthExpression;
        int width = (int) (widthExpr != null ? widthExpr.evaluate(this.root.getVariables()) : screenWidth);
        int screenHeight = this.root.getScreenHeight();
        Expression heightExpr = this.heightExpression;
        int height = (int) (heightExpr != null ? heightExpr.evaluate(this.root.getVariables()) : screenHeight);
        this.maxX = left + width;
        this.maxY = top + height;
    }

    /**
     * getElementsByTagName matches descendants at any depth, not only direct children. Any
     * exception is logged and stops the rest of the parsing: curves and items added before the
     * failure stay, and computeBounds is skipped, leaving maxX and maxY at 0.
     */
    private void parseElement(Element element, DropSettings dropSettings) {
        try {
            NodeList alphaNodes = element.getElementsByTagName("Alpha");
            if (alphaNodes != null) {
                int alphaCount = alphaNodes.getLength();
                for (int i = 0; i < alphaCount; i++) {
                    Element alphaElement = (Element) alphaNodes.item(i);
                    ItemCurve alphaCurve = new AlphaCurve();
                    alphaCurve.parse(alphaElement, this.root);
                    this.alphaCurves.add(alphaCurve);
                }
            }
            NodeList sizeNodes = element.getElementsByTagName("Size");
            if (sizeNodes != null) {
                int sizeCount = sizeNodes.getLength();
                for (int i = 0; i < sizeCount; i++) {
                    Element sizeElement = (Element) sizeNodes.item(i);
                    ItemCurve sizeCurve = new SizeCurve();
                    sizeCurve.parse(sizeElement, this.root);
                    this.sizeCurves.add(sizeCurve);
                }
            }
            NodeList itemNodes = element.getElementsByTagName("Item");
            if (itemNodes != null) {
                int itemCount = itemNodes.getLength();
                for (int i = 0; i < itemCount; i++) {
                    Element itemElement = (Element) itemNodes.item(i);
                    // Each item shares the group's DropSettings and receives this group while it
                    // parses its attributes.
                    DropItem dropItem = new DropItem(dropSettings);
                    dropItem.parseAttributes(itemElement, this.root, this);
                    this.items.add(dropItem);
                }
            }
            // Runs after the children are parsed and only when no earlier step has thrown.
            computeBounds();
        } catch (Exception e) {
            EffectEngineLog.logInfo("ItemGroup", "parseElement error: " + e);
        }
    }

    /**
     * Moves a particle that has left the region back in from the opposite side by one width or one
     * height. Only one shift is made per axis on each call. Example: x is 0 and width is 100, so
     * positionX -5 becomes 95 and positionX 103 becomes 3. The left and top tests evaluate the
     * expressions directly, without the null fallbacks that computeBounds uses.
     */
    void wrapPosition(DropParticle dropParticle) {
        double newY;
        if (dropParticle.positionX < this.xExpression.evaluate(this.root.getVariables())) {
            dropParticle.positionX = (float) (dropParticle.positionX + this.widthExpression.evaluate(this.root.getVariables()));
        } else if (dropParticle.positionX > this.maxX) {
            dropParticle.positionX = (float) (dropParticle.positionX - this.widthExpression.evaluate(this.root.getVariables()));
        }
        if (dropParticle.positionY < this.yExpression.evaluate(this.root.getVariables())) {
            newY = dropParticle.positionY + this.heightExpression.evaluate(this.root.getVariables());
        } else if (dropParticle.positionY > this.maxY) {
            newY = dropParticle.positionY - this.heightExpression.evaluate(this.root.getVariables());
        } else {
            // Y is in range, so positionY is left unchanged; any X adjustment has already been
            // written.
            return;
        }
        dropParticle.positionY = (float) newY;
    }

    void draw(Canvas canvas, EngineWidgetRoot engineWidgetRoot) {
        for (DropItem dropItem : this.items) {
            dropItem.draw(canvas, this.alphaCurves, this.sizeCurves, engineWidgetRoot);
        }
        // Outside widget mode, every draw asks the host view to redraw again, which keeps the
        // animation running frame after frame.
        if (!this.root.isWidget()) {
            this.root.getBasekeyguardView().postInvalidate();
        }
    }

    /**
     * Returns x plus a random offset in [0, width), with the width truncated to int;
     * Random.nextInt requires that truncated width to be at least 1. Example: x is 20 and width is
     * 100.9, so the result falls between 20 and 119.
     */
    float randomX() {
        return (float) (this.xExpression.evaluate(this.root.getVariables()) + this.random.nextInt((int) this.widthExpression.evaluate(this.root.getVariables())));
    }

    float randomY() {
        return (float) (this.yExpression.evaluate(this.root.getVariables()) + this.random.nextInt((int) this.heightExpression.evaluate(this.root.getVariables())));
    }

    /**
     * Every item whose hitTest passes is notified, so overlapping items can all react to one tap;
     * onTouchDown and onTouchUp behave the same way.
     */
    void onDoubleTap(float x, float y) {
        for (DropItem dropItem : this.items) {
            if (dropItem.hitTest(x, y)) {
                dropItem.onDoubleTap();
            }
        }
    }

    void onTouchDown(float x, float y) {
        for (DropItem dropItem : this.items) {
            if (dropItem.hitTest(x, y)) {
                dropItem.onDown();
            }
        }
    }

    void onTouchUp(float x, float y) {
        for (DropItem dropItem : this.items) {
            if (dropItem.hitTest(x, y)) {
                dropItem.onUp();
            }
        }
    }

    /**
     * Entry point. The expressions must be built here before parseElement runs, because
     * computeBounds evaluates them.
     */
    void parseItemGroup(Element element, EngineWidgetRoot engineWidgetRoot, DropSettings dropSettings) {
        this.xExpression = Expression.build(element.getAttribute("x"), engineWidgetRoot);
        this.yExpression = Expression.build(element.getAttribute("y"), engineWidgetRoot);
        this.widthExpression = Expression.build(element.getAttribute("width"), engineWidgetRoot);
        this.heightExpression = Expression.build(element.getAttribute("height"), engineWidgetRoot);
        parseElement(element, dropSettings);
    }

    void startTriggers() {
        for (DropItem dropItem : this.items) {
            dropItem.startTriggers();
        }
    }

    /**
     * Passes this group to every item so that each one can update against the group's region.
     */
    void start() {
        for (DropItem dropItem : this.items) {
            dropItem.update(this);
        }
    }

    /**
     * Maps a point inside a rectangle to a progress value between 0 and 1 along a direction, and
     * subclasses turn that progress into a value. The private constructor limits subclasses to
     * classes nested in the enclosing type. The direction defaults to 3.
     */
    abstract static class ItemCurve {
        protected int direction;
        protected Expression rangeHeight;
        protected Expression rangeWidth;
        protected Expression startX;
        protected Expression startY;

        private ItemCurve() {
            this.direction = 3;
        }

        protected abstract float interpolate(float progress, EngineWidgetRoot engineWidgetRoot);

        /**
         * Returns -1 when the point falls outside the rectangle (its edges are inclusive) or when
         * the width or height is not positive. Otherwise progress grows toward the named
         * direction. Example: direction 3, top 0, height 200, y 150 gives (200-150)/200 = 0.25.
         */
        float progressAt(float x, float y, EngineWidgetRoot engineWidgetRoot) {
            float left = (float) this.startX.evaluate(engineWidgetRoot.getVariables());
            float top = (float) this.startY.evaluate(engineWidgetRoot.getVariables());
            float width = (float) this.rangeWidth.evaluate(engineWidgetRoot.getVariables());
            float height = (float) this.rangeHeight.evaluate(engineWidgetRoot.getVariables());
            float right = left + width;
            float bottom = top + height;
            if (x < left || x > right || y < top || y > bottom || width <= 0.0f || height <= 0.0f) {
                return -1.0f;
            }
            float progress = 0.0f;
            int i = this.direction;
            if (i != 1) {
                if (i != 2) {
                    if (i != 3) {
                        if (i == 4) {
                            progress = (y - top) / height;
                        }
                    } else {
                        progress = (bottom - y) / height;
                    }
                } else {
                    progress = (x - left) / width;
                }
            } else {
                progress = (right - x) / width;
            }
            return interpolate(progress, engineWidgetRoot);
        }

        void parse(Element element, EngineWidgetRoot engineWidgetRoot) {
            this.startX = Expression.build(element.getAttribute("x"), engineWidgetRoot);
            this.startY = Expression.build(element.getAttribute("y"), engineWidgetRoot);
            this.rangeWidth = Expression.build(element.getAttribute("width"), engineWidgetRoot);
            this.rangeHeight = Expression.build(element.getAttribute("height"), engineWidgetRoot);
            // An empty attribute keeps the default 3; "up" and any unrecognized word also give 3.
            String attribute = element.getAttribute("direction");
            if (!TextUtils.isEmpty(attribute)) {
                // 1 = left, 2 = right, 3 = up, 4 = down
                switch (attribute) {
                    case "down":
                        this.direction = 4;
                        break;
                    case "left":
                        this.direction = 1;
                        break;
                    case "right":
                        this.direction = 2;
                        break;
                    default:
                        this.direction = 3;
                        break;
                }
            }
            // Hook for the subclass to read its own start and end attributes after the shared
            // rectangle and direction are set.
            parseExtra(element, engineWidgetRoot);
        }

        protected abstract void parseExtra(Element element, EngineWidgetRoot engineWidgetRoot);
    }

    /**
     * Linear alpha from alphaStart at progress 0 to alphaEnd at progress 1. Example: a start of
     * 255, an end of 0 and progress 0.25 give 191.25. The expressions are re-evaluated on every
     * call.
     */
    static class AlphaCurve extends ItemCurve {
        private Expression alphaEnd;
        private Expression alphaStart;

        AlphaCurve() {
            super();
        }

        @Override
        protected float interpolate(float progress, EngineWidgetRoot engineWidgetRoot) {
            return (float) (this.alphaStart.evaluate(engineWidgetRoot.getVariables()) + ((this.alphaEnd.evaluate(engineWidgetRoot.getVariables()) - this.alphaStart.evaluate(engineWidgetRoot.getVariables())) * progress));
        }

        @Override
        protected void parseExtra(Element element, EngineWidgetRoot engineWidgetRoot) {
            this.alphaStart = Expression.build(element.getAttribute("alphaStart"), engineWidgetRoot);
            this.alphaEnd = Expression.build(element.getAttribute("alphaEnd"), engineWidgetRoot);
        }
    }

    /**
     * Linear size from sizeStart to sizeEnd. Example: a start of 1, an end of 0.5 and progress 0.5
     * give 0.75.
     */
    static class SizeCurve extends ItemCurve {
        private Expression sizeEnd;
        private Expression sizeStart;

        SizeCurve() {
            super();
        }

        @Override
        protected float interpolate(float progress, EngineWidgetRoot engineWidgetRoot) {
            return (float) (this.sizeStart.evaluate(engineWidgetRoot.getVariables()) + ((this.sizeEnd.evaluate(engineWidgetRoot.getVariables()) - this.sizeStart.evaluate(engineWidgetRoot.getVariables())) * progress));
        }

        @Override
        protected void parseExtra(Element element, EngineWidgetRoot engineWidgetRoot) {
            this.sizeStart = Expression.build(element.getAttribute("sizeStart"), engineWidgetRoot);
            this.sizeEnd = Expression.build(element.getAttribute("sizeEnd"), engineWidgetRoot);
        }
    }
}
