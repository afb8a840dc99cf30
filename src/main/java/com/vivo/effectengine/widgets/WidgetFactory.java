/*
 * Maps an XML element's tag name, compared case-insensitively, to a new widget built from that
 * element and root. Unlocker, Slider and RotateView are accepted only when the root is not a
 * widget, and several tags pick a different class depending on the root mode or on attributes.
 * Some branches rewrite attributes on the element before constructing, and some record a lock
 * screen type in ThemeHelper first. A tag with no branch, or one rejected by its condition, yields
 * null, so callers must handle a null result.
 */
package com.vivo.effectengine.widgets;

import android.text.TextUtils;

import com.vivo.effectengine.EngineWidgetRoot;
import com.vivo.effectengine.resourceloader.ThemeHelper;
import com.vivo.effectengine.view.particle.ParticleScatterView;
import com.vivo.effectengine.view.particle.WidgetParticleScatterView;
import com.vivo.effectengine.view.particle.dropview.DropPhysicalView;
import com.vivo.effectengine.widgets.image.AnimatedMeshImageWidget;
import com.vivo.effectengine.widgets.image.GestureImageWidget;
import com.vivo.effectengine.widgets.image.ImageNumberWidget;
import com.vivo.effectengine.widgets.image.ImageResettable;
import com.vivo.effectengine.widgets.image.ImageWidget;
import com.vivo.effectengine.widgets.image.MeshImage;
import com.vivo.effectengine.widgets.image.WaterWallpaperWidget;
import com.vivo.effectengine.widgets.text.DateTimeWidget;
import com.vivo.effectengine.widgets.text.TextWidget;

import org.w3c.dom.Element;

public class WidgetFactory {
    public BaseWidget createWidget(Element element, EngineWidgetRoot root) throws WidgetException {
        // True when the root is not in widget mode. Tags gated on it return null in widget mode
        // because no later branch matches them.
        boolean noneWidget = !root.isWidget();
        String tag = element.getTagName();

        if (tag.equalsIgnoreCase("Unlocker") && noneWidget) {
            return new UnlockerWidget(element, root);
        }

        if (tag.equalsIgnoreCase("Wallpaper")) {
            // An empty or missing src is replaced in the element itself with the default wallpaper
            // file and drawn as a plain ImageWidget. Any given src uses WallpaperWidget.
            if (TextUtils.isEmpty(element.getAttribute("src"))) {
                element.setAttribute("src", "default_lock_wallpaper.jpg");
                return new ImageWidget(element, root);
            } else {
                return new WallpaperWidget(element, root);
            }
        } else if (tag.equalsIgnoreCase("Path")) {
            return new PathWidget(element, root);
        } else if (tag.equalsIgnoreCase("Image")) {
            // Only an editable attribute equal to "true", ignoring case, selects the gesture
            // image. Any other value falls back to ImageWidget.
            if (element.hasAttribute("editable") && Boolean.parseBoolean(element.getAttribute("editable"))) {
                return new GestureImageWidget(element, root);
            }
            return new ImageWidget(element, root);
        } else if (tag.equalsIgnoreCase("ImageNumber")) {
            return new ImageNumberWidget(element, root);
        } else if (tag.equalsIgnoreCase("Time")) {
            return new ImageResettable(element, root);
        } else if (tag.equalsIgnoreCase("Text")) {
            return new TextWidget(element, root);
        } else if (tag.equalsIgnoreCase("DateTime")) {
            return new DateTimeWidget(element, root);
        } else if (tag.equalsIgnoreCase("Button")) {
            return new ButtonWidget(element, root);
        } else if (tag.equalsIgnoreCase("InputMask")) {
            // Outside edit mode no widget is created and null is returned.
            if (root.mIsEditMode) {
                // 编辑模式下使用固定大小
                element.setAttribute("w","120");
                element.setAttribute("h","120");
                return new InputMaskWidget(element, root);
            }
            return null;
        } else if (tag.equalsIgnoreCase("WidgetGroup") || tag.equalsIgnoreCase("Group")) {
            // Both group tags build the same WidgetGroup with its flag set to true.
            return new WidgetGroup(element, root, true);
        } else if (tag.equalsIgnoreCase("Var")) {
            return new VariableWidget(element, root);
        } else if (tag.equalsIgnoreCase("VarArray")) {
            return new VarArrayWidget(element, root);
        } else if (tag.equalsIgnoreCase("Slider") && noneWidget) {
            return new SliderWidget(element, root);
        } else if (tag.equalsIgnoreCase("FramerateController")) {
            return new FramerateControllerWidget(element, root);
        } else if (tag.equalsIgnoreCase("WaterWallpaper")) {
            // The lock screen type is recorded before construction, so it is set even if the
            // constructor throws.
            ThemeHelper.getInstance().updateLockScreenType("WaterWallpaper");
            return new WaterWallpaperWidget(element, root);
        } else if (tag.equalsIgnoreCase("MeshImage")) {
            // Widget roots get the animated mesh variant, and both paths record the same lock
            // screen type.
            if (root.isWidget()) {
                ThemeHelper.getInstance().updateLockScreenType("MeshImage");
                return new AnimatedMeshImageWidget(element, root);
            } else {
                ThemeHelper.getInstance().updateLockScreenType("MeshImage");
                return new MeshImage(element, root);
            }
        } else if (tag.equalsIgnoreCase("Paint")) {
            ThemeHelper.getInstance().updateLockScreenType("Paint");
            return new ScratchWidget(element, root);
        } else if (tag.equalsIgnoreCase("Marquee")) {
            return new MarqueeWidget(element, root);
        } else if (tag.equalsIgnoreCase("CountDownTime")) {
            return new DateCountDownWidget(element, root);
        } else if (tag.equalsIgnoreCase("RotateView") && noneWidget) {
            return new RippleMeshWidget(element, root);
        } else if (tag.equalsIgnoreCase("Arc")) {
            return new ArcWidget(element, root);
        } else if (tag.equalsIgnoreCase("Circle")) {
            return new CircleWidget(element, root);
        } else if (tag.equalsIgnoreCase("Ellipse")) {
            return new OvalWidget(element, root);
        } else if (tag.equalsIgnoreCase("Line")) {
            return new LineWidget(element, root);
        } else if (tag.equalsIgnoreCase("Rectangle")) {
            return new RoundRectWidget(element, root);
        } else if (tag.equalsIgnoreCase("Array")) {
            return new ArrayWidget(element, root);
        } else if (tag.equalsIgnoreCase("ParticleScatter")) {
            ThemeHelper.getInstance().updateLockScreenType("ParticleScatter");
            // ParticleScatter likewise uses a widget-specific view class only for widget roots.
            if (root.isWidget()) {
                return new WidgetParticleScatterView(element, root);
            } else {
                return new ParticleScatterView(element, root);
            }
        } else if (tag.equalsIgnoreCase("DropPhysicalView")) {
            ThemeHelper.getInstance().updateLockScreenType("DropPhysicalView");
            return new DropPhysicalView(element, root);
        } else if (tag.equalsIgnoreCase("Workday")) {
            return new WorkdayWidget(element, root);
        } else if (tag.equalsIgnoreCase("Holiday")) {
            return new HolidayWidget(element, root);
        } else if (tag.equalsIgnoreCase("Lunar")) {
            return new LunarWidget(element, root);
        } else if (tag.equalsIgnoreCase("Festival")) {
            return new FestivalWidget(element, root);
        } else if (tag.equalsIgnoreCase("CountDown")) {
            return new StoredCountDownWidget(element, root);
        }

        // Reached for unknown tags and for gated tags in widget mode.
        return null;
    }
}
