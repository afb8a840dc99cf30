/*
 * Reads one fluid operation from an XML element and, on each perform, applies it to the root's
 * FluidsEffectSupport. The type attribute selects the operation: 0 deletes water using a radius, 1
 * adds water at the first CircleShape child's position, and 2 changes the fluid color. Any other
 * value, including the default -1, makes perform do nothing. Every value is read once in the
 * constructor, so later variable changes do not alter what perform sends.
 */
package widget.command;

import com.vivo.effectengine.EngineWidgetRoot;

import java.util.List;

import org.w3c.dom.Element;

import fluids.FluidsEffectSupport;
import util.ColorSpec;
import util.EffectEngineLog;
import util.EngineUtils;

/**
 * 流体交互特效组件,在{@link FluidsEffectSupport}上执行流体创建，破坏命令
 */

public class FluidsParticleCommand extends BaseCommand {
    private float xPosition;
    private float yPosition;
    private int color;
    private float radius;
    private int type;
    private EngineWidgetRoot root2;

    public FluidsParticleCommand(EngineWidgetRoot root, Element e) {
        super(root);
        this.root2 = root;
        this.type = EngineUtils.getIntAttribute(e, "type", -1);
        // Only the fields the chosen type uses are filled; the others keep their Java default of
        // 0.
        if (this.type == 0) {
            this.radius = EngineUtils.getFloatAttribute(e, "radius", -1.0F);
        } else if (2 == this.type) {
            // The color is evaluated against the root's variables here at construction time, not
            // at each perform.
            this.color = ColorSpec.parse(e).getColor(this.root2.getVariables());
        } else if (1 == this.type) {
            List<Element> circleShapeElements = EngineUtils.getChildElementsByTag(e,
                    "CircleShape");
            // Only the first CircleShape child is read; without one, position and radius stay 0.
            if (circleShapeElements != null && !circleShapeElements.isEmpty()) {
                Element circleShapeElement = circleShapeElements.get(0);
                this.xPosition = EngineUtils.getFloatAttribute(circleShapeElement,
                        "xPosition", -1.0f);
                this.yPosition = EngineUtils.getFloatAttribute(circleShapeElement,
                        "yPosition", -1.0f);
                this.radius = EngineUtils.getFloatAttribute(circleShapeElement,
                        "radius", -1.0f);
            }
        }
        EffectEngineLog.logInfo("FluidsParticleCommand", "mType " + this.type + ", mXPosition "
                + this.xPosition + ", mYPosition " + this.yPosition + ", mRadius " + this.radius
                + ", mColor " + this.color);
    }

    @Override
    protected void perform() {
        FluidsEffectSupport fluidsEffectSupport = root2.getFluidsEffectSupport();
        // Nothing happens while the root has no fluid support attached.
        if (fluidsEffectSupport != null) {
            if (this.type == 0) {
                // 将与当前位置相差在radius距离内的流体破坏掉
                fluidsEffectSupport.deleteWater(this.radius);
            } else if (1 == this.type) {
                // 在指定位置创建半径为radius的流体
                fluidsEffectSupport.addWater(this.xPosition, this.yPosition, this.radius);
            } else if (2 == this.type) {
                // 修改流体特效控件流体颜色
                fluidsEffectSupport.changeColor(this.color);
            }
        }
    }
}
