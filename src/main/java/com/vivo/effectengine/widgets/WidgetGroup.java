/*
 * Builds a container widget from a group element. The root's factory turns each child element into
 * a widget and parents it here. Plain images in a layered group go to a separate list, and every
 * other child goes to the main list. Most lifecycle, render and touch calls go to the main list in
 * order. Before each child, the optional index variable is set to that child's position, so
 * children can read it. Rendering moves the canvas to the group origin and may fade and clip it,
 * then restores it. Lookups search children recursively, and triggers parsed at construction start
 * in init().
 */
package com.vivo.effectengine.widgets;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.text.TextUtils;
import android.view.MotionEvent;

import com.vivo.effectengine.EngineWidgetRoot;
import com.vivo.effectengine.widgets.image.GestureImageWidget;
import com.vivo.effectengine.widgets.image.ImageResettable;
import com.vivo.effectengine.widgets.image.ImageWidget;

import widget.command.CommandTrigger;
import app.engine.data.DoubleVariable;
import util.EffectEngineLog;

import java.util.ArrayList;
import java.util.Set;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A WidgetGroup is a BaseWidget that contains a number of BaseWidgets.
 * it can handle the clip, motion, common attribute of a widget
 */
public class WidgetGroup extends AnimatedWidget {
    private static final String TAG = "EffectEngine_WidgetGroup";
    public static final String TAG_NAME = "WidgetGroup";
    public static final String TAG_NAME_COMP = "Group";

    /**
     * Optional. When set, it holds the zero-based position of the child being visited, and after a
     * loop it keeps the last index visited.
     */
    public DoubleVariable mIndexVar;
    /**
     * List order is draw order, so later entries paint over earlier ones, and it also gives each
     * child its value in mIndexVar.
     */
    protected ArrayList<BaseWidget> mWidgets = new ArrayList<BaseWidget>();
    // 分层时，未设置mXfermode的Image元素集合
    protected ArrayList<BaseWidget> mImageWidgets = new ArrayList<BaseWidget>();

    /**
     * Filled only when the constructor is told to handle triggers, and started in init().
     */
    private ArrayList<CommandTrigger> mTriggers = new ArrayList<CommandTrigger>();
    // 高级效果元素（MeshImage、ParticleScatter、DropPhysicalView、WaterWallpaper）的个数
    // A widget can only include one advanced effect
    int mAdvancedEffectCount = 0;
    // 记录透明的壁纸的元素的个数
    public int mTransparentEffectCount = 0;
    /**
     * Any value other than a case-insensitive "true", including an absent attribute, leaves this
     * false.
     */
    private boolean mClip;
    // 标记是否分层
    public boolean mLayered;

    /**
     * 解析Group元素，加载其子元素。
     *
     * @param element        Group元素
     * @param root           所属的根
     * @param handleTriggers 是否解析其中的Trigger
     * @throws WidgetException 元素为空时
     */
    public WidgetGroup(Element element, EngineWidgetRoot root, boolean handleTriggers) throws WidgetException {
        super(element, root);

        mClip = Boolean.parseBoolean(element.getAttribute("clip"));
        //标记是否分层
        mLayered = Boolean.parseBoolean(element.getAttribute("layered"));
        if (handleTriggers) {
            addTriggers(element, root);
        }
        // Children load after mLayered is read, because load() uses it to choose the list for each
        // Image child.
        load(element, root);
    }

    private void addTriggers(Element element, EngineWidgetRoot root) {
        // getElementsByTagName returns matching descendants at every depth in document order, not
        // only direct children, so Trigger elements inside nested groups are collected here too.
        NodeList nodes = element.getElementsByTagName("Trigger");
        if (nodes != null) {
            for (int i = 0, N = nodes.getLength(); i < N; i++) {
                Node node = nodes.item(i);
                if (node.getNodeType() == Node.ELEMENT_NODE) {
                    Element triggerElement = (Element) nodes.item(i);
                    if (triggerElement.getNodeName().equals("Trigger")) {
                        mTriggers.add(CommandTrigger.fromElement(triggerElement, root));
                    }
                }
            }
        }
    }

    private void load(Element element, EngineWidgetRoot root) throws WidgetException {
        if (element == null) {
            EffectEngineLog.logError(TAG, "null element");
            throw new WidgetException("null element");
        }
        WidgetFactory fac = mRoot.getScreenWidgetFactory();

        NodeList children = element.getChildNodes();
        // Counts advanced-effect children of this group only, starting again from zero on each
        // load.
        mAdvancedEffectCount = 0;
        for (int i = 0, N = children.getLength(); i < N; i++) {
            Node node = children.item(i);
            if (node.getNodeType() == Node.ELEMENT_NODE) {
                Element e = (Element) node;
                BaseWidget widget = null;
                // A null result is skipped without any log.
                widget = fac.createWidget(e, root);

                if (widget != null){
                    //统计高级效果元素的个数，Widget中只可以加载一个
                    verificationAdvancedEffectCount(e);
                    // The check reads the running total, not the current element's type. Once two
                    // advanced effects have been seen in a widget root, every later child is
                    // logged and dropped, even ordinary ones. Example: MeshImage, Image,
                    // ParticleScatter, Text loads the first two, and drops ParticleScatter (count
                    // 2) and Text.
                    if (root.isWidget() && mAdvancedEffectCount > 1) {
                        EffectEngineLog.logError(TAG, "Advanced Effect Count is " + mAdvancedEffectCount);
                        continue;
                    }
                    // Only kept widgets get this group as their parent; dropped ones were still
                    // created by the factory.
                    widget.setParent(this);

                    // Only the presence of the attribute is counted here; its value is not read.
                    if (root.isWidget() && e.hasAttribute("widgetBackgroundAlpha")) {
                        mTransparentEffectCount++;
                    }

                    // 分层时判断元素是否是imageWidget类型，是的话，判断是否有设置mXfermode，有，就放到WidgetList中
                    //  没有就放到imageList中， 这样有遮掩关系的元素， 绘制时候， 先绘制被遮掩的图片
                    if (!mLayered || !"Image".equalsIgnoreCase(e.getTagName()) ||
                            !TextUtils.isEmpty(((ImageWidget) widget).getmXfermode())) {
                        // A child goes here unless the group is layered, its tag is Image in any
                        // case, and its xfermode is empty. The ImageWidget cast is reached only
                        // for Image tags, so the factory must return an ImageWidget for them.
                        mWidgets.add(widget);
                    } else {
                        // These layered plain images are not ticked, rendered or touched by this
                        // class; callers reach them through getImageWidgets().
                        mImageWidgets.add(widget);
                    }
                }
            }
        }
    }

    private void verificationAdvancedEffectCount(Element e){
        // Only these four tag names, compared without regard to case, add one each to the count;
        // any other tag leaves it unchanged.
        if (e.getTagName().equalsIgnoreCase("MeshImage")) {
            mAdvancedEffectCount++;
            EffectEngineLog.logInfo(TAG, "element.getTagName() is " + e.getTagName());
            return;
        }
        if (e.getTagName().equalsIgnoreCase("ParticleScatter")) {
            mAdvancedEffectCount++;
            EffectEngineLog.logInfo(TAG, "element.getTagName() is " + e.getTagName());
            return;
        }
        if (e.getTagName().equalsIgnoreCase("DropPhysicalView")) {
            mAdvancedEffectCount++;
            EffectEngineLog.logInfo(TAG, "element.getTagName() is " + e.getTagName());
            return;
        }
        if(e.getTagName().equalsIgnoreCase("WaterWallpaper")) {
            mAdvancedEffectCount++;
            EffectEngineLog.logInfo(TAG, "element.getTagName() is " + e.getTagName());
            return;
        }
    }

    /**
     * Appending puts the child last in draw order, so it paints on top; null is ignored.
     */
    public void addElement(BaseWidget base) {
        if (base != null) {
            base.setParent(this);
            mWidgets.add(base);
        }
    }

    /**
     * Inserting at the front makes the child draw beneath all others, and it shifts every other
     * child's mIndexVar value up by one.
     */
    public void addFirstElement(BaseWidget base) {
        if (base != null) {
            base.setParent(this);
            mWidgets.add(0, base);
        }
    }

    @Override
    public void callTick(long elapsedTime) {
        // The group's own tick runs even when hidden; children are ticked only while the group is
        // visible.
        super.callTick(elapsedTime);
        int index = 0;
        if (isVisible()) {
            for (BaseWidget widget : mWidgets) {
                if (mIndexVar != null) {
                    mIndexVar.setValue(index);
                }
                index++;
                widget.callTick(elapsedTime);
            }
        }
    }

    @Override
    public void doRender(Canvas canvas) {
        if (isVisible()) {
            float y = getY();
            float x = getX();

            // Restoring to this count undoes both the translate and the clip, so children draw in
            // group-local coordinates without affecting siblings of this group. A group's own
            // alpha fades its children together.
            int alpha = getAlpha();
            // Example: alpha 128 draws all children into an offscreen layer and blends it at about
            // half opacity. At 255 a plain save skips that layer.
            int restoreCount = alpha < 255 ? canvas.saveLayerAlpha(null, alpha) : canvas.save();
            canvas.translate(x, y);

            // 设置了宽高且需要裁剪时, 按宽高裁剪
            float w = getWidth();
            float h = getHeight();
            // Clipping needs both sizes positive and the clip flag; otherwise children may draw
            // outside the group bounds.
            if (w > 0 && h > 0 && mClip) {
                canvas.clipRect(0, 0, w, h);
                EffectEngineLog.logDebug(TAG, "doRender,  w " + w + ", h " + h + ", x " + x + ", y " + y);
            }
            int index = 0;
            for (BaseWidget widget : mWidgets) {
                if (mIndexVar != null) {
                    mIndexVar.setValue(index);
                    EffectEngineLog.logInfo("xuxu", "mIndexVar " + mIndexVar.getValue());
                }
                index++;
                widget.render(canvas);
            }
            // Drawn after the children and before the restore, so the outlines sit on top within
            // the translated, clipped canvas.
            if (mRoot.isShowWidgetRect) {//测试用   显示桌面按钮可触碰区域
                ArrayList<float[]> rs = mRoot.getButtonWidgetRect(this);
                showButtonWidget(rs, canvas);
            }

            // Pops the layer or save, which undoes the translate and clip before siblings draw.
            canvas.restoreToCount(restoreCount);
        } else {
            EffectEngineLog.logDebug(TAG, "doRender visible = false");
        }
    }

    @Override
    public void end() {
        super.end();
        int index = 0;
        for (BaseWidget widget : mWidgets) {
            if (mIndexVar != null) {
                mIndexVar.setValue(index);
            }
            index++;
            widget.end();
        }
    }

    // 返回背景图元素
    public BaseWidget findBgWidget() {

        // Checks only direct children in mWidgets, not nested groups or mImageWidgets, and returns
        // the first background image found.
        int widgetsSize = this.mWidgets.size();
        for (int i = 0; i < widgetsSize; i++) {
            BaseWidget widget = this.mWidgets.get(i);
            if (widget != null && widget instanceof ImageWidget) {
                if (((ImageWidget) widget).isBgImg()) {
                    return widget;
                }
            }
        }
        return null;
    }

    public InputMaskWidget findInputMaskWidget(String key) {
        int widgetsSize = this.mWidgets.size();

        // Depth-first in list order. A nested group is searched where it stands, so a match in an
        // earlier subtree wins over a later sibling mask.
        for (int i = 0; i < widgetsSize; i++) {
            BaseWidget widget = this.mWidgets.get(i);
            if (widget instanceof InputMaskWidget) {
                InputMaskWidget mWidget = (InputMaskWidget) this.mWidgets.get(i);
                Set<String> maskKeys = mWidget.getBindKeys();
                if (maskKeys != null && maskKeys.contains(key)) {
                    return (InputMaskWidget) this.mWidgets.get(i);
                }
            }
            if (widget instanceof WidgetGroup) {
                InputMaskWidget result = ((WidgetGroup) widget).findInputMaskWidget(key);
                if (result != null) {
                    return result;
                }
            }
        }
        return null;
    }

    @Override
    public BaseWidget findWidget(String name) {
        // A match from the base class's own check wins. After that, children are asked in list
        // order, and each nested group searches its own subtree.
        BaseWidget the = super.findWidget(name);
        if (the != null) {
            return the;
        }
        int widgetsSize = this.mWidgets.size();

        for (int i = 0; i < widgetsSize; i++) {
            BaseWidget widget = this.mWidgets.get(i).findWidget(name);
            if (widget != null) {
                return widget;
            }
        }
        return null;
    }

    /**
     * @return the mImageWidgets
     */
    public ArrayList<BaseWidget> getImageWidgets() {
        // Returns the list itself, so changes by the caller change this group's contents.
        return mImageWidgets;
    }

    public float getParentLeft() {
        // Adds this group's left to every ancestor's. Example: left 10 inside a parent at 30 whose
        // own parent is null gives 40.
        float left = getLeft();
        float parentLeft = mParent == null ? 0 : mParent.getParentLeft();
        return left + parentLeft;
    }

    public float getParentTop() {
        float top = getTop();
        float parentTop = mParent == null ? 0 : mParent.getParentTop();
        return top + parentTop;
    }

    public ArrayList<BaseWidget> getWidgets() {
        return mWidgets;
    }

    @Override
    public boolean hasAnimationRunning() {
        // Stops at the first running animation, so mIndexVar keeps that child's index rather than
        // the last.
        if (super.hasAnimationRunning()) {
            return true;
        }
        int index = 0;
        for (BaseWidget widget : mWidgets) {
            if (mIndexVar != null) {
                mIndexVar.setValue(index);
            }
            index++;
            if (widget.hasAnimationRunning()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void hiboardQuit() {
        int index = 0;
        for (BaseWidget widget : mWidgets) {
            if (mIndexVar != null) {
                mIndexVar.setValue(index);
            }
            index++;
            widget.hiboardQuit();
        }

    }

    @Override
    public void init() {
        super.init();
        // Children are initialised before any trigger starts, so triggers act on ready children;
        // mIndexVar is not set here.
        for (BaseWidget widget : mWidgets) {
            widget.init();
        }
        for (CommandTrigger trigger : mTriggers) {
            trigger.startAll();
        }
    }

    //桌面编辑模式的触摸，只分发给WidgetGroup、InputMaskWidget和GestureImageWidget
    public boolean onEditModeTouch(MotionEvent e){
        boolean handle = false;
        if (isVisible()) {
            handle = super.onTouch(e);
            // Goes from last to first, so the topmost drawn child sees the event first. Every
            // eligible child still receives it, and the result is true if any handler took it.
            for (int i = mWidgets.size() - 1; i >= 0; i--) {
                BaseWidget widget = mWidgets.get(i);
                if(widget instanceof WidgetGroup || widget instanceof InputMaskWidget || widget instanceof GestureImageWidget) {
                    if (widget.onTouch(e))
                        handle = true;
                }
            }
        }
        return handle;
    }

    @Override
    public void onExpose() {
        super.onExpose();
        int index = 0;
        for (BaseWidget widget : mWidgets) {
            if (mIndexVar != null) {
                mIndexVar.setValue(index);
            }
            index++;
            widget.onExpose();
        }
    }

    @Override
    public void onKeyDown(int keyCode) {
        // Hidden groups pass no keys on, to themselves or to children, and mIndexVar is not set
        // here.
        if (isVisible()) {
            super.onKeyDown(keyCode);
            for (BaseWidget widget : mWidgets) {
                widget.onKeyDown(keyCode);
            }
        }
    }

    @Override
    public void onRenderThreadStoped() {
        super.onRenderThreadStoped();
        int index = 0;
        for (BaseWidget widget : mWidgets) {
            if (mIndexVar != null) {
                mIndexVar.setValue(index);
            }
            index++;
            // An exception from one child is logged so the other children still get the
            // notification.
            try {
                widget.onRenderThreadStoped();
            } catch (Exception error) {
                EffectEngineLog.logError(TAG, error.toString());
            }
        }
    }

    @Override
    public void onSleep() {
        super.pause();
        int index = 0;
        for (BaseWidget widget : mWidgets) {
            if (mIndexVar != null) {
                mIndexVar.setValue(index);
            }
            index++;
            widget.onSleep();
        }
    }

    /**
     * if the MotionEvent has been handled, this function should return
     * true;
     */
    @Override
    public boolean onTouch(MotionEvent e) {
        boolean handle = false;
        // In edit mode only groups, input masks and gesture images are reached, through
        // onEditModeTouch().
        if (mRoot.mIsEditMode) {
            handle = onEditModeTouch(e);
        } else {
            if (isVisible()) {
                handle = super.onTouch(e);
                int index = 0;
                // Goes from first to last, and every child receives the event even after an
                // earlier one handled it.
                for (BaseWidget widget : mWidgets) {
                    if (mIndexVar != null) {
                        mIndexVar.setValue(index);
                    }
                    index++;
                    if (widget.onTouch(e))
                        handle = true;
                }
            }
        }
        return handle;
    }

    @Override
    protected void onVisibilityChange(boolean newVisible) {
        super.onVisibilityChange(newVisible);
        int index = 0;
        for (BaseWidget widget : mWidgets) {
            if (mIndexVar != null) {
                mIndexVar.setValue(index);
            }
            index++;
            widget.onVisibilityChange(newVisible);
        }
    }

    @Override
    public void onWakeUp() {
        super.onWakeUp();
        int index = 0;
        for (BaseWidget widget : mWidgets) {
            if (mIndexVar != null) {
                mIndexVar.setValue(index);
            }
            index++;
            widget.onWakeUp();
        }
    }

    @Override
    public void pause() {
        super.pause();
        int index = 0;
        for (BaseWidget widget : mWidgets) {
            if (mIndexVar != null) {
                mIndexVar.setValue(index);
            }
            index++;
            widget.pause();
        }

    }

    @Override
    public void reset(long nowTime) {
        super.reset(nowTime);
        int index = 0;
        for (BaseWidget widget : mWidgets) {
            if (mIndexVar != null) {
                mIndexVar.setValue(index);
            }
            index++;
            // Children get their no-argument reset(), not nowTime.
            widget.reset();
        }

    }

    @Override
    public void resume() {
        super.resume();
        int index = 0;
        for (BaseWidget widget : mWidgets) {
            if (mIndexVar != null) {
                mIndexVar.setValue(index);
            }
            index++;
            widget.resume();
        }
    }

    public void showButtonWidget(ArrayList<float[]> rs, Canvas c) {
        // Debug overlay: each array holds left, top, right and bottom. Each gets a 5-pixel black
        // outline, then a fill inset by 5 on every side, so 0,0,100,50 is filled at 5,5,95,45.
        Paint p = new Paint();
        p.setColor(Color.BLACK);
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(5);

        Paint d = new Paint();
        d.setColor(0x44FF0000);
        d.setStyle(Paint.Style.FILL);
        d.setStrokeWidth(5);
        // SRC_ATOP limits the fill to pixels already drawn, so empty areas of the rectangle stay
        // clear.
        d.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));

        for (int i = 0; i < rs.size(); i++) {
            float[] tmp = rs.get(i);
            c.drawRect(tmp[0], tmp[1], tmp[2], tmp[3], p);
            c.drawRect(tmp[0] + 5, tmp[1] + 5, tmp[2] - 5, tmp[3] - 5, d);
        }
    }

    @Override
    public void showCategory(String category, boolean show) {
        super.showCategory(category, show);
        int index = 0;
        for (BaseWidget widget : mWidgets) {
            if (mIndexVar != null) {
                mIndexVar.setValue(index);
            }
            index++;
            widget.showCategory(category, show);
        }
    }

    public void updateWhenReset() {
        // The try wraps the whole loop, so one failing child stops the resets for all children
        // after it; only ImageResettable children are reset.
        try {
            int index = 0;
            for (BaseWidget widget : mWidgets) {
                if (mIndexVar != null) {
                    mIndexVar.setValue(index);
                }
                index++;
                //被选中的图片可改变
                if (widget instanceof ImageResettable) {
                    ((ImageResettable) widget).resetImage();
                }
            }
        } catch (Exception error) {
            EffectEngineLog.logError(TAG, "updateWhenReset error:  " + error);
        }

    }

}
