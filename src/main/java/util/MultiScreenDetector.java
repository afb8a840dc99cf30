/*
 * Looks up and caches the logical width and height of a display chosen by screen id.
 * getScreenWidth and getScreenHeight first check a static map keyed by screen id. On a miss they
 * list the displays, pick one through hidden Display methods reached by reflection, and store both
 * dimensions so that the other getter can be answered from the cache. Screen id 0 selects an
 * internal display whose unique id is not "local:secondary", and 4096 selects the one whose unique
 * id is; any other id finds nothing. The cache is never cleared.
 */
package util;

import android.content.Context;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.text.TextUtils;
import android.view.Display;
import android.view.DisplayInfo;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;

public abstract class MultiScreenDetector {
    /**
     * Mutable holder for one screen's cached size. A field left at 0 means that dimension has not
     * been stored.
     */
    private static class DisplaySize {
        public int width = 0;
        public int height = 0;
    }

    /**
     * Raw map from a boxed screen id to its DisplaySize. Entries are only created by
     * cacheDisplaySize.
     */
    private static final HashMap sDisplaySizes = new HashMap();

    /**
     * Walks the displays in order and returns the first internal-type display that matches
     * screenId, filled in by the hidden getDisplayInfo. Returns null for a null context, when
     * nothing matches, or on any reflection failure, which the catch swallows.
     */
    private static DisplayInfo findDisplayInfoByScreenId(Context context, int screenId) {
        if (context == null) {
            EffectEngineLog.logWarning("MultiScreenDetector", "getDisplayScreenWidthByScreenId context is null");
            return null;
        }
        DisplayInfo displayInfo = null;
        Display display = null;
        try {
            Display[] displays = getAllDisplays(context);
            if (displays != null) {
                for (Display disp : displays) {
                    display = disp;
                    EffectEngineLog.logDebug("MultiScreenDetector", "getDisplayInfoByScreenId: display====" + display);
                    Method method = ReflectUtils2.findMethod(Display.class, "getUniqueId");
                    // A display whose getUniqueId call yields null is skipped.
                    Object uniqueIdValue = ReflectUtils2.invokeMethodAccessible(disp, method);
                    if (uniqueIdValue != null){
                        String uniqueId = uniqueIdValue.toString();
                        EffectEngineLog.logDebug("MultiScreenDetector", "getDisplayInfoByScreenId: uniqueId=" + uniqueId);
                        method = ReflectUtils2.findMethod(Display.class, "getType");
                        if (method != null) {
                            // If getType fails, invokeMethodAccessible returns null and this
                            // unboxing throws. The outer catch then ends the whole search with a
                            // null result.
                            int typeValue = (Integer) ReflectUtils2.invokeMethodAccessible(disp, method);
                            EffectEngineLog.logDebug("MultiScreenDetector", "getDisplayInfoByScreenId: typeValue=" + typeValue);
                            Field field = Class.forName("android.view.Display").getField("TYPE_INTERNAL");
                            if (field != null) {
                                int i = field.getInt(null);
                                if (typeValue == i) {
                                    // Screen id 4096 is the internal display with unique id "local:secondary"
                                    if (screenId == 4096) {
                                        if ("local:secondary".equals(uniqueId)) {
                                            displayInfo = new DisplayInfo();
                                            method = ReflectUtils2.findMethod(Display.class, "getDisplayInfo", DisplayInfo.class);
                                            ReflectUtils2.invokeMethodAccessible(disp, method, displayInfo);
                                            break;
                                        }
                                    }
                                    // Id 0 takes the first internal display that is not the
                                    // secondary one.
                                    if (screenId == 0 && !"local:secondary".equals(uniqueId)) {
                                        displayInfo = new DisplayInfo();
                                        method = ReflectUtils2.findMethod(Display.class, "getDisplayInfo", DisplayInfo.class);
                                        ReflectUtils2.invokeMethodAccessible(disp, method, displayInfo);
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            EffectEngineLog.logDebug("MultiScreenDetector", "getDisplayInfoByScreenId: error" + e.toString());
        }
        return displayInfo;
    }

    /**
     * A cached value of 0 or less counts as a miss. Example: once width 1080 and height 2400 are
     * cached for id 0, this returns 2400 without listing displays. If only the width had been
     * stored, the height of 0 would trigger a fresh lookup. Returns -1 when no display matches.
     */
    public static int getScreenHeight(Context context, int screenId) {
        int size = getCachedSize(screenId, false);
        if (size <= 0) {
            int i;
            DisplayInfo displayInfo = findDisplayInfoByScreenId(context, screenId);
            if (displayInfo != null) {
                cacheDisplaySize(screenId, displayInfo.logicalWidth, displayInfo.logicalHeight);
                i = displayInfo.logicalHeight;
                return i;
            }
            EffectEngineLog.logDebug("MultiScreenDetector", "saveDisPlaySize() null ");
            return -1;
        }
        return size;
    }

    /**
     * Mirrors getScreenHeight: a miss refreshes both dimensions in the cache and returns the
     * logical width, or -1 when the lookup fails.
     */
    public static int getScreenWidth(Context context, int screenId) {

        int size = getCachedSize(screenId, true);
        if (size <= 0) {
            DisplayInfo displayInfo = findDisplayInfoByScreenId(context, screenId);
            if (displayInfo != null) {
                cacheDisplaySize(screenId, displayInfo.logicalWidth, displayInfo.logicalHeight);
                return displayInfo.logicalWidth;
            }
            return -1;
        }
        return size;
    }

    /**
     * Returns -1 when the id has no entry; otherwise returns the stored field, which may still be
     * 0.
     */
    private static int getCachedSize(int screenId, boolean isWidth) {

        if (!sDisplaySizes.containsKey(screenId)) {
            return -1;
        }
        DisplaySize displaySize = (DisplaySize) sDisplaySizes.get(screenId);
        if (displaySize == null) {
            return -1;
        }
        return isWidth ? displaySize.width : displaySize.height;
    }

    /**
     * On API 33 and above, passes the category read by reflection from DisplayManager's
     * DISPLAY_CATEGORY_ALL_INCLUDING_DISABLED field, and an empty value becomes the null category.
     * Any exception, including a missing field, leaves the result null, which the caller treats as
     * no displays.
     */
    private static Display[] getAllDisplays(Context context) {
        DisplayManager displayManager = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
        Display[] displays = null;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                Field field = DisplayManager.class.getDeclaredField("DISPLAY_CATEGORY_ALL_INCLUDING_DISABLED");
                Object obj = field.get(null);
                String category = obj.toString();
                if (TextUtils.isEmpty(category)) {
                    category = null;
                }
                displays = displayManager.getDisplays(category);
            } else {
                displays = displayManager.getDisplays();
            }
        } catch (Exception ex) {
            EffectEngineLog.logError("MultiScreenDetector", "getDisplays  exception :: " + ex.getLocalizedMessage());
        }
        return displays;
    }

    /**
     * Ignores the call when both sizes are non-positive and otherwise updates only the positive
     * dimensions. So a later call with one zero keeps the earlier value of that dimension.
     */
    private static void cacheDisplaySize(int screenId, int width, int height) {

        if (width > 0 || height > 0) {
            EffectEngineLog.logDebug("MultiScreenDetector", "saveDisPlaySize() width: " + width + " , height: " + height);
            DisplaySize displaySize = null;
            if (sDisplaySizes.containsKey(screenId))
                displaySize = (DisplaySize) sDisplaySizes.get(screenId);
            if (displaySize == null) {
                displaySize = new DisplaySize();
                sDisplaySizes.put(screenId, displaySize);
            }
            if (width > 0) {
                displaySize.width = width;
            }
            if (height > 0) {
                displaySize.height = height;
            }
        }
    }
}
