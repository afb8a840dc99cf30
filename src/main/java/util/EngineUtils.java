/*
 * Static helpers shared across the engine. They read system properties and the per-user base
 * directory through reflection, and read and write engine variables through DoubleVariable and
 * StringVariable wrappers. They also parse DOM attributes and child elements with fallback
 * defaults, query the PackageManager, and keep primitive values in ValueSharedPreferences files
 * under unlockDir. Static fields are initialised in declaration order when the class loads, so the
 * SystemProperties lookup runs before the overseas flag is read, and widgetDir and mapFilePath are
 * fixed from the base directory of the loading user. Most helpers catch their own exceptions, log
 * them, and return a default instead of throwing.
 */
package util;

import app.storage.ValueSharedPreferences;
import app.engine.data.DoubleVariable;
import app.engine.data.StringVariable;
import app.engine.data.VariableStore;
import report.FfpmReporter;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.icu.text.NumberFormat;
import android.os.PowerManager;
import android.os.UserHandle;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.View;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.vivo.effectengine.EngineWidgetRoot;
import com.vivo.effectengine.data.expression.Expression;
import com.vivo.effectengine.utils.ThemeUtils;
import com.vivo.effectengine.widget.WidgetMessageBean;
import com.vivo.effectengine.widgets.WidgetException;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Description : 引擎通用工具类
 */

public abstract class EngineUtils {
    private static final String TAG = "EngineUtils";
    /**
     * Resolved once when the class loads and stays null if the class cannot be found; getProperty
     * then fails inside its try and returns the caller's default.
     */
    private static final Class sSystemPropertiesClass = getSystemPropertiesClass();
    /**
     * Read when the class loads, which depends on sSystemPropertiesClass being declared and
     * initialised above it; true only if the property value contains "yes", and "no" is the
     * fallback when it cannot be read.
     */
    private static boolean sOverseas = getProperty("ro.vivo.product.overseas", "no").contains("yes");
    /**
     * Cache for getEngineVersion, where the empty string means the version has not been resolved
     * yet.
     */
    private static String sVersion = "";
    public static String unlockDir = "/data/bbkcore/unlock/";
    /**
     * Fixed when the class loads, from getBaseDir: for example user 10 gives
     * /data/bbkcore/10/bbkthemeres/widget/ and user 0 gives /data/bbkcore/bbkthemeres/widget/.
     */
    public static String widgetDir = EngineUtils.getBaseDir() + "bbkthemeres/widget/";
    public static String mapFilePath = widgetDir + "mapping/map.txt";

    /**
     * 通过反射读取系统属性，失败时返回默认值
     */
    public static String getProperty(String k, String defaultV) {
        // Any failure, including a null class or an error in the lookup or the invocation, is
        // logged and turns into defaultV.
        try {
            Method getMethod = sSystemPropertiesClass.getMethod("get", String.class, String.class);
            return (String) getMethod.invoke(null, k, defaultV);
        } catch (Exception e) {
            EffectEngineLog.logError(TAG, "getProperty error: " + k + " ," + e.getMessage());
            return defaultV;
        }
    }

    public static String getBaseDir() {
        int userId = -1;
        String dirName = "/data/bbkcore/";
        Method m = ReflectionUtil.findMethod(UserHandle.class, "myUserId");
        if (m != null) {
            userId = (Integer) ReflectionUtil.invokeSafely(m, null);
        }
        EffectEngineLog.logInfo(TAG, "userId:" + userId);
        // Only secondary users get their own subdirectory: id 0, or -1 when myUserId cannot be
        // found reflectively, keeps /data/bbkcore/, while id 10 gives /data/bbkcore/10/.
        if (userId > 0) {
            dirName = dirName + userId + "/";
        }
        return dirName;
    }

    /**
     * Returns the first direct child that is an element, skipping text, comment and other node
     * kinds; null for a null parent or when there is no child element.
     */
    public static Element getFirstChildElement(Element parent) {
        if (parent == null) {
            return null;
        }
        final NodeList nodes = parent.getChildNodes();
        final int count = nodes.getLength();
        for (int i = 0; i < count; i++) {
            Node node = nodes.item(i);
            if (node.getNodeType() == Node.ELEMENT_NODE) {
                return (Element) node;
            }
        }
        return null;
    }

    /**
     * 根据类名反射调用无参数静态方法以获取String
     *
     * @param className  类名
     * @param methodName 方法名
     * @return 方法执行结果
     */
    public static String invokeStaticStringMethod(String className, String methodName)
            throws ClassNotFoundException, IllegalAccessException,
            NoSuchMethodException, InvocationTargetException {
        // The method must be declared on the class itself, not inherited, and take no parameters.
        // Because it is static, the cls passed to invoke is ignored as a receiver. Reflection
        // failures reach the caller as the declared checked exceptions.
        Class cls = Class.forName(className);
        Method method = cls.getDeclaredMethod(methodName);
        return (String) method.invoke(cls);
    }

    private static Class getSystemPropertiesClass() {
        Class clazz = null;
        try {
            clazz = Class.forName("android.os.SystemProperties");
        } catch (Exception e) {
            EffectEngineLog.logError(TAG, "getSystemPropertiesClass error: " + e.getMessage());
        }
        return clazz;
    }

    /**
     * A result of exactly 0 counts as no value. A null expression or root, or an evaluation of 0,
     * gives dstValue; for example an expression yielding 0 with dstValue 5 returns 5, and one
     * yielding 3 returns 3.
     */
    public static double evaluateOrDefault(Expression expression, EngineWidgetRoot root, double dstValue) {
        if (expression == null || root == null) {
            return dstValue;
        }
        double result = expression.evaluate(root.getVariables());
        if (result != 0d) {
            return result;
        }
        return dstValue;
    }

    /**
     * Passes a null type to the three-argument form; the other untyped get and set overloads below
     * do the same.
     */
    public static double getNumberValue(String value, VariableStore variableStore) {
        return getNumberValue(null, value, variableStore);
    }

    public static double getNumberValue(String type, String key, VariableStore data) {
        // Wraps the key in a DoubleVariable bound to the given store and reads it; a null value
        // reads as 0.
        Double result = (Double) new DoubleVariable(type, key, data).getValue();
        return result == null ? 0d : result.doubleValue();
    }

    public static void setNumberValue(String key, VariableStore data, Double value) {
        setNumberValue(null, key, data, value);
    }

    /**
     * Writes through a DoubleVariable built for this call only, bound to the given store.
     */
    public static void setNumberValue(String type, String key, VariableStore data, Double value) {
        (new DoubleVariable(type, key, data)).assignValue(value);
    }

    public static String getStringValue(String key, VariableStore variableStore) {
        return getStringValue(null, key, variableStore);
    }

    public static String getStringValue(String type, String key, VariableStore variables) {
        // Returns whatever StringVariable reports for the key; unlike getNumberValue, no
        // null-to-default mapping is applied.
        return (new StringVariable(type, key, variables)).getValue();
    }

    public static void setStringValue(String key, VariableStore variableStore, String str) {
        setStringValue(null, key, variableStore, str);
    }

    public static void setStringValue(String type, String key, VariableStore variableStore, String str) {
        (new StringVariable(type, key, variableStore)).setValue(str);
    }

    public static String getEngineVersion(Context context) {
        // The version is fetched once and cached in sVersion. While the package is missing or
        // reports an empty versionName the cache stays empty, so every later call asks the
        // PackageManager again.
        if ("".equals(sVersion)) {
            try {
                PackageManager pm = context.getPackageManager();
                if (pm != null) {
                    PackageInfo pInfo = pm.getPackageInfo("com.vivo.effectengine", 0);
                    if (pInfo != null) {
                        String version = pInfo.versionName;
                        if (!TextUtils.isEmpty(version)) {
                            sVersion = version;
                        } else {
                            sVersion = "";
                        }
                    }
                }
            } catch (PackageManager.NameNotFoundException e) {
                EffectEngineLog.logError(TAG, "error(no such package) happend when get version!");
            }
        }
        return sVersion;
    }

    public static boolean isPackageInstalled(Context mContext, String packageName) {
        if (packageName == null) {
            return false;
        }
        final PackageManager pm = mContext.getPackageManager();
        boolean installed = false;
        // Any exception from the lookup, not only NameNotFoundException, is taken to mean the
        // package is not installed.
        try {
            pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            installed = true;
        } catch (Exception e) {
            installed = false;
        }
        return installed;
    }

    public static Vector2 projectOntoSegment(Vector2 P, Vector2 A, Vector2 B, boolean limit) {
        Vector2 AP = A.subtract(P);
        Vector2 AB = B.subtract(P);
        double ab2 = distance(P, A, false);
        if (ab2 == 0d) {
            ab2 = 1;
        }
        double acLength = (AP.x * AB.x + AP.y * AB.y) / ab2;

        if (acLength < 0 || acLength > 1) {
            if (!limit) {
                P = null;
            } else if (acLength >= 0) {
                P = A;
            }
            return P;
        }

        AP.x = AP.x * acLength;
        AP.y = AP.y * acLength;
        AP.add(P);

        return AP;
    }

    /**
     * With sqrt false the squared distance is returned; for example (0,0) to (3,4) gives 25
     * instead of 5.
     */
    public static double distance(Vector2 v0, Vector2 v, boolean sqrt) {
        double delx = v0.x - v.x;
        double dely = v0.y - v.y;
        if (sqrt) {
            return Math.sqrt(delx * delx + dely * dely);
        } else {
            return delx * delx + dely * dely;
        }
    }

    public static boolean floatsEqual(float a, float b) {
        // Uses a fixed absolute tolerance of 1e-6 that is not scaled to the size of the operands.
        return Math.abs(a - b) < 1E-6;
    }

    public static boolean isFileExist(String path) {
        if (TextUtils.isEmpty(path)) {
            return false;
        }
        // Exceptions from File, such as a SecurityException thrown by exists, are logged and
        // reported as false.
        try {
            File file = new File(path);
            if (file.exists()) {
                return true;
            }
        } catch (Exception e) {
            EffectEngineLog.logErrorWithThrowable(TAG, "isFileExist: ", e);
        }
        return false;
    }

    /**
     * 判断文件是否存在
     */
    public static boolean fileExists(File file) {
        if (file == null) {
            EffectEngineLog.logDebug(TAG, "isFileExits, file is null");
            return false;
        }
        return file.exists();
    }

    /**
     * 判断文件路径的文件是否存在
     */
    public static boolean isFilePathExists(String filePath) {
        // Gives the same answer as isFileExist for ordinary paths, but logs an empty path at debug
        // level and does not catch exceptions from File.exists.
        if (TextUtils.isEmpty(filePath)) {
            EffectEngineLog.logDebug(TAG, "isFileExits, filePath is empty");
            return false;
        }
        File file = new File(filePath);
        return fileExists(file);
    }

    public static boolean canResolveIntent(Context context, Intent intent) {
        if (context == null || intent == null) {
            return false;
        }
        final PackageManager pm = context.getPackageManager();
        // With flags 0 every matching activity counts, not only those in the default category.
        List<ResolveInfo> activities = pm.queryIntentActivities(intent, 0);
        if (activities != null && activities.size() > 0) {
            return true;
        }
        return false;
    }

    public static boolean isOverseas() {
        return sOverseas;
    }

    public static boolean isScreenOn(Context context) {
        try {
            PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            boolean screenOn = powerManager.isScreenOn();
            EffectEngineLog.logInfo(TAG, "isScreenOn " + screenOn);
            return screenOn;
        } catch (Exception e) {
            EffectEngineLog.logError(TAG, "e = " + e.getMessage());
        }

        // When the PowerManager cannot be obtained or queried, the screen is assumed to be on, so
        // interceptScreenOffEvent then does not intercept.
        return true;
    }

    public static boolean isUnfoldedScreen(Configuration configuration) {
        if (!DeviceUtils.isFoldable()) {
            EffectEngineLog.logDebug(TAG, "isUnFoldScreen not fold device ,just return");
            return false;
        }
        // On a foldable device, any long-layout value other than LONG_YES, including undefined,
        // counts as unfolded; devices that do not fold always report false.
        int screenLayout = configuration.screenLayout;
        int screenLayoutLongMask = screenLayout & Configuration.SCREENLAYOUT_LONG_MASK;
        EffectEngineLog.logInfo(TAG, "isUnFoldScreen screenLayout " + screenLayout + ", screenLayoutLongMask " + screenLayoutLongMask);
        return Configuration.SCREENLAYOUT_LONG_YES != screenLayoutLongMask;
    }

    public static String addUnderscoreSuffix(String fileName, String suffix) {
        // Both arguments must be non-null, otherwise the result is null; for example "bg.png" with
        // "night" becomes "bg_night.png".
        return fileName != null && suffix != null ? insertBeforeFirstDot(fileName, "_", suffix) : null;
    }

    public static String insertBeforeFirstDot(String fileName, String insertStr, String addStr) {
        // The name must contain a dot, because indexOf returns -1 otherwise and substring(0, -1)
        // throws. Text goes in before the first dot, so "a.9.png" with "_" and "x" gives
        // "a_x.9.png".
        int position = fileName.indexOf('.');
        String output = new StringBuilder(fileName.substring(0, position))
                .append(insertStr)
                .append(addStr)
                .append(fileName.substring(position)).toString();
        return output;
    }

    public static int multiplyAlpha(int alpha, int srcAlpha) {
        // A value of 255 acts as fully opaque and returns the other value unchanged. Otherwise the
        // product is scaled back to 0..255 and rounded; for example 128 and 128 give round(16384 /
        // 255) = round(64.25) = 64.
        if (alpha >= 0xFF) {
            return srcAlpha;
        }
        if (srcAlpha >= 0xFF) {
            return alpha;
        }
        return Math.round(alpha * srcAlpha / 255f);
    }

    public static Map parseJsonToMap(String json) {
        try {
            Gson gson = new Gson();
            // The target type is Map<String, String>; any parse failure is logged and gives null.
            java.lang.reflect.Type type = TypeToken.getParameterized(Map.class, String.class, String.class).getType();
            return gson.fromJson(json, type);
        } catch (Exception e) {
            EffectEngineLog.logError(TAG, "parseJsonStringToMap : " + e.getMessage());
        }
        return null;
    }

    public static ComponentName resolveComponent(Context context, Intent intent) {
        if (context == null || intent == null) {
            return null;
        }
        final PackageManager pm = context.getPackageManager();
        final List<ResolveInfo> apps = pm.queryIntentActivities(intent, 0);
        ComponentName component = null;
        if (apps != null && apps.size() > 0) {
            // Takes the first match in the order PackageManager returns; null if nothing matches
            // or that entry has no activityInfo.
            ResolveInfo ri = apps.get(0);
            if (ri != null && ri.activityInfo != null) {
                component = new ComponentName(ri.activityInfo.packageName,
                        ri.activityInfo.name);
            }
        } else {
            EffectEngineLog.logInfo(TAG, intent + "queryIntentActivity: can not find");
        }
        return component;
    }

    public static boolean isValidFaceUnlockColor(String color) {
        EffectEngineLog.logDebug(TAG, "checkFaceUnlockColorLegality:" + color);
        // The check is case-sensitive, so only the exact strings dark and light are accepted.
        if ("dark".equals(color) || "light".equals(color)) {
            return true;
        }
        return false;

    }

    public static void saveInt(String key, int value, String unlockFileName) {
        try {
            // Writes to the file named unlockFileName inside unlockDir. Failures are only logged,
            // so the caller cannot tell whether the value was stored; saveLong, saveString and
            // saveFloat behave the same way.
            ValueSharedPreferences preferences = ValueSharedPreferences.getInstance(EngineUtils.unlockDir, unlockFileName);
            preferences.edit().putInt(key, value).commit();
        } catch (Exception e) {
            EffectEngineLog.logInfo(TAG, "saveValueToFile long error: " + e);
        }
    }

    public static String formatDouble(double value) {
        String result = String.valueOf(value);
        // Whole numbers lose the trailing ".0", so 3.0 becomes "3". Values printed in scientific
        // notation, such as 1.0E10, are reformatted by the default-locale NumberFormat without
        // grouping, giving 10000000000. Others, such as 2.5, pass through unchanged.
        if (result.endsWith(".0")) {
            // Remove ".0"
            result = result.substring(0, result.length() - 2);
        } else if (result.matches("^[+-]?\\d+\\.\\d*[Ee][+-]?\\d+$")) {
            NumberFormat formatter = NumberFormat.getInstance();
            formatter.setGroupingUsed(false);
            result = formatter.format(value);
        }
        return result;
    }

    public static void saveLong(String key, long value, String unlockFileName) {
        try {
            ValueSharedPreferences preferences = ValueSharedPreferences.getInstance(unlockDir, unlockFileName);
            preferences.edit().putLong(key, value).commit();
        } catch (Exception e) {
            EffectEngineLog.logInfo(TAG, "saveValueToFile long error: " + e);
        }
    }

    public static boolean equalsSafe(Object a, Object b) {
        // True when both are null or are the same reference; otherwise the result is a.equals(b).
        return (a == b) || (a != null && a.equals(b));
    }

    public static void saveString(String key, String value, String unlockFileName) {
        try {
            ValueSharedPreferences preferences = ValueSharedPreferences.getInstance(unlockDir, unlockFileName);
            preferences.edit().putString(key, value).commit();
        } catch (Exception e) {
            EffectEngineLog.logInfo(TAG, "saveValueToFile error: " + e);
        }
    }

    /**
     * Visits only direct child elements, in document order. A null tag selects every child
     * element; otherwise the node name must match exactly. A null element does nothing, but
     * consumer must be non-null once a child matches.
     */
    public static void forEachChildElement(Element element, String tag, ElementConsumer consumer) {
        if (element == null) {
            return;
        }
        final NodeList childNodes = element.getChildNodes();
        final int childCount = childNodes.getLength();
        for (int i = 0; i < childCount; i++) {
            final Node node = childNodes.item(i);
            if (node.getNodeType() != Node.ELEMENT_NODE) {
                continue;
            }

            if (tag == null ||
                    TextUtils.equals(node.getNodeName(), tag)) {
                consumer.accept((Element) node);
            }
        }
    }

    public static List getChildElementsByTag(Element parent, String tagName) {
        // Returns null rather than an empty list for a null parent. Matching is on direct children
        // by exact, case-sensitive tag name, and the raw list holds Elements.
        if (parent == null) {
            return null;
        }

        final NodeList nodeList = parent.getChildNodes();
        int count = nodeList.getLength();

        List list = new ArrayList();
        for (int i = 0; i < count; i++) {
            Node node = nodeList.item(i);
            if (node.getNodeType() == Node.ELEMENT_NODE) {
                Element element = (Element) node;
                if (element.getTagName().equals(tagName)) {
                    list.add(element);
                }
            }
        }
        return list;
    }

    public static boolean isWidgetValid(WidgetMessageBean widget) {
        // The checks run in order and only the first missing field is logged. A widget that passes
        // all of them is still rejected if its path does not exist on disk.
        String error = null;
        if (null == widget) {
            error = "null == widget";
        } else if (-1 == widget.widgetId) {
            error = "-1 == widget.widgetId";
        } else if (TextUtils.isEmpty(widget.path)) {
            error = "widget.path == null";
        } else if (TextUtils.isEmpty(widget.right)) {
            error = "widget.right == null";
        } else if (TextUtils.isEmpty(widget.source)) {
            error = "widget.source == null";
        } else if (TextUtils.isEmpty(widget.resid)) {
            error = "widget.resid == null";
        } else if (TextUtils.isEmpty(widget.packageId)) {
            error = "widget.packageId == null";
        }

        if (null != error) {
            EffectEngineLog.logDebug(TAG, error);
            return false;
        }

        if (!isFilePathExists(widget.path)) {
            EffectEngineLog.logDebug(TAG, "widget.path == null");
            return false;
        }

        return true;
    }

    public static boolean interceptScreenOffEvent(Context context, String caller, boolean notScreenOffBlock) {
        // Defaults to no interception; any exception, including one from the AOD style check or
        // the report, leaves the result false.
        boolean intercept = false;
        try {
            boolean isFullAOD = ThemeUtils.currentIsFullAodStyle(context);
            // isScreenOn is queried up to three times, so the logged, reported and deciding
            // screen states can differ.
            EffectEngineLog.logInfo(TAG, "type:" + caller + " ,isScreenOn:" + EngineUtils.isScreenOn(context) + " ,currentIsFullAodStyle:" + isFullAOD + ", isWidget:" + notScreenOffBlock);

            // 屏幕已灭时上报（排除指定调用方）
            if (!notScreenOffBlock && !EngineUtils.isScreenOn(context) && !TextUtils.equals("onKeyguardVisibilityChanged return when screenOff_FtKeyguardFacade", caller)) {
                FfpmReporter.getInstance().reportScreenOffException(context, caller, isFullAOD);
            }

            // 非全屏AOD且屏幕已灭时拦截
            intercept = !notScreenOffBlock && !isFullAOD && !EngineUtils.isScreenOn(context);
            if (intercept) {
                EffectEngineLog.logInfo(TAG, "type:" + caller + "  intercept !");
            }
        } catch (Exception e) {
            EffectEngineLog.logError(TAG, "screenOffInterception: ex:" + e.getMessage());
        }
        return intercept;
    }

    /**
     * Unlike getChildElementsByTag, the name match ignores case and only the first match is
     * returned; null if there is none or parent is null.
     */
    public static Element findChildIgnoreCase(Element parent, String name) {
        if (parent == null) {
            return null;
        }
        final NodeList nodes = parent.getChildNodes();
        final int count = nodes.getLength();
        for (int i = 0; i < count; i++) {
            Node node = nodes.item(i);
            if (node.getNodeType() == Node.ELEMENT_NODE &&
                    node.getNodeName().equalsIgnoreCase(name)) {
                return (Element) node;
            }
        }
        return null;
    }

    public static boolean getBooleanAttribute(Element element, String name, boolean defaultValue) {
        try {
            // An absent attribute yields defaultValue. Otherwise only the exact string "true"
            // yields true.
            if (!element.hasAttribute(name)) {
                return defaultValue;
            }
            String bool = element.getAttribute(name);
            return TextUtils.equals(bool, "true");
        } catch (Exception e) {
            //ignore and return defaultValue
        }
        return defaultValue;
    }

    public static String getFirstSegment(String path) {
        // path must be non-null; for example "a.b.c" gives "a", and a path without a dot is
        // returned whole.
        if (path.isEmpty()) {
            return "";
        }

        int pos = path.indexOf('.');
        if (pos < 0) {
            return path;
        } else {
            return path.substring(0, pos);
        }
    }

    /**
     * Null or unparsable input gives defaultV, while strings Double accepts, such as "NaN" or
     * "1e3", are parsed.
     */
    public static double parseDoubleOrDefault(String value, double defaultV) {
        if (value != null) {
            try {
                return Double.parseDouble(value);
            } catch (NumberFormatException e) {
                //ignore
            }
        }
        return defaultV;
    }

    public static long getLongAttribute(Element element, String name, long defaultValue) {
        try {
            // DOM returns an empty string for an absent attribute, which fails to parse and yields
            // defaultValue. element must be non-null, since only NumberFormatException is caught.
            String value = element.getAttribute(name);
            return Long.parseLong(value);
        } catch (NumberFormatException e) {
            //ignore and defaultValue return
        }
        return defaultValue;
    }

    public static long parseLongOrDefault(String value, long defaultV) {
        try {
            // Every exception is caught, so a null value also yields defaultV.
            return Long.parseLong(value);
        } catch (Exception e) {
            //ignore
        }
        return defaultV;
    }

    public static void disableNightMode(View view) {
        if (view == null) {
            return;
        }
        try {
            // Tries the setNightMode(int) declared on the first reflected class, then the one
            // declared on View, passing 0 both times; if both attempts fail, the error is only
            // logged.
            Class clazz = Class.forName("android.view.VivoBaseView");
            Method method = clazz.getDeclaredMethod("setNightMode", int.class);
            method.invoke(view, 0);
        } catch (Exception e) {
            try {
                Class clazz = Class.forName("android.view.View");
                Method method = clazz.getDeclaredMethod("setNightMode", int.class);
                method.invoke(view, 0);
            } catch (Exception e1) {
                EffectEngineLog.logError(TAG, "forbid night mode error >>" + e1.getMessage());
            }
        }
    }

    public static int getIntAttribute(Element element, String name, int defaultValue) {
        try {
            // A missing attribute reads as empty and falls back to defaultValue, as does a number
            // outside int range.
            String value = element.getAttribute(name);
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            //ignore and defaultValue return
        }
        return defaultValue;
    }

    public static int parseIntOrDefault(String value, int defaultV) {
        try {
            // Integer.parseInt(null) throws NumberFormatException, so null yields defaultV, and so
            // does "12.5".
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            //ignore
        }
        return defaultV;
    }

    public static float getFloatAttribute(Element element, String name, float defaultValue) {
        try {
            // Float.parseFloat accepts forms such as "1e2" and "NaN"; an absent attribute gives an
            // empty string and therefore defaultValue.
            String value = element.getAttribute(name);
            return Float.parseFloat(value);
        } catch (NumberFormatException e) {
            //ignore and defaultValue return
        }
        return defaultValue;
    }

    public static String getStringAttribute(Element element, String name) {
        try {
            // An absent attribute already returns an empty string; the catch turns other failures,
            // such as a null element, into the same empty result.
            return element.getAttribute(name);
        } catch (Exception e) {
            //ignore and return empty
        }
        return "";
    }

    public static long getRequiredLongAttribute(Element element, String name) throws WidgetException {
        try {
            // Unlike getLongAttribute there is no default: an absent or non-numeric attribute
            // raises a WidgetException naming the attribute and the element.
            String value = element.getAttribute(name);
            return Long.parseLong(value);
        } catch (NumberFormatException e) {
            throw new WidgetException(String.format("fail to get attribute name: %s of Element %s", name, element.toString()));
        }
    }

    public static boolean getBooleanMetaData(final PackageManager packageManager,
                                             final String packageName, final String key) {
        // false when the package is missing, has no metadata bundle, or lacks the key; every
        // failure is logged, not thrown.
        boolean result = false;
        try {
            ApplicationInfo appInfo = packageManager.getApplicationInfo(
                    packageName, PackageManager.GET_META_DATA);
            if (appInfo != null && appInfo.metaData != null) {
                result = appInfo.metaData.getBoolean(key, false);
                EffectEngineLog.logInfo(TAG, "getBooleanMetaData pkg: " + packageName + " Key:" + key + " res: " + result);
            }
        } catch (Exception e) {
            EffectEngineLog.logError(TAG, "getMetaData e: " + e);
        }
        return result;
    }
    public static int getIntMetaData(final PackageManager packageManager,
                                         final String packageName, final String key) {
        // Same lookup as getBooleanMetaData, but gives 0 when the package, the bundle or the key
        // is missing.
        int result = 0;
        try {
            ApplicationInfo appInfo = packageManager.getApplicationInfo(
                    packageName, PackageManager.GET_META_DATA);
            if (appInfo != null && appInfo.metaData != null) {
                result = appInfo.metaData.getInt(key,0);
                EffectEngineLog.logInfo(TAG, "getStringMetaData pkg: " + packageName + " Key:" + key + " res: " + result);
            }
        } catch (Exception e) {
            EffectEngineLog.logError(TAG, "getMetaData e: " + e);
        }
        return result;
    }
    public static long getLongValue(String key, String fileName) {
        try {
            // Reads from the same unlockDir files the save helpers write; an absent key or any
            // failure gives 0.
            ValueSharedPreferences preferences = ValueSharedPreferences.getInstance(unlockDir, fileName);
            return preferences.getLong(key, 0);
        } catch (Exception e) {
            EffectEngineLog.logInfo(TAG, "saveValueToFile long error: " + e);
        }
        return 0;
    }

    public static float getFloatValue(String key, String fileName, float defaultValue) {
        try {
            ValueSharedPreferences preferences = ValueSharedPreferences.getInstance(unlockDir, fileName);
            return preferences.getFloat(key, defaultValue);
        } catch (Exception e) {
            EffectEngineLog.logErrorWithThrowable(TAG, "getValueFromFile error: ", e);
        }
        return defaultValue;
    }

    public static String getStringFromFile(String key, String fileName) {
        try {
            ValueSharedPreferences preferences = ValueSharedPreferences.getInstance(unlockDir, fileName);
            // Gives null for an absent key or on failure, so callers must handle null.
            return preferences.getString(key, null);
        } catch (Exception e) {
            EffectEngineLog.logInfo(TAG, "getValueFromFile error: " + e);
        }
        return null;
    }

    public static void saveFloat(String key, float value, String unlockFileName) {
        try {
            ValueSharedPreferences preferences = ValueSharedPreferences.getInstance(unlockDir, unlockFileName);
            preferences.edit().putFloat(key, value).commit();
        } catch (Exception e) {
            EffectEngineLog.logInfo(TAG, "saveValueToFile float error: " + e);
        }
    }

    public static void deleteStoredFile(String unlockFileName) {
        // Unlike the other storage helpers, this one catches nothing. It returns early when no
        // file exists; otherwise it clears the entries and releases the preferences instance
        // before deleting the file, and the delete result is only logged.
        File file = new File(unlockDir + unlockFileName);
        if (!file.exists()) {
            return;
        }
        ValueSharedPreferences preferences = ValueSharedPreferences.getInstance(unlockDir, unlockFileName);
        preferences.edit().clear().apply();
        preferences.release();
        boolean deleteRet = file.delete();
        EffectEngineLog.logInfo(TAG, file.getPath() + ", deleteFile " + deleteRet);
    }

    public static int getIntValue(String key, String fileName, int defaultValue) {
        try {
            ValueSharedPreferences preferences = ValueSharedPreferences.getInstance(unlockDir, fileName);
            return preferences.getInt(key, defaultValue);
        } catch (Exception e) {
            EffectEngineLog.logErrorWithThrowable(TAG, "getValueFromFile error: ", e);
        }
        return defaultValue;
    }

    public static int getHourOfDay(Calendar calendar, Context context) {
        int hour;
        // In 12-hour mode Calendar.HOUR gives 0 at noon and midnight, which is shown as 12: 00:30
        // gives 12 and 13:00 gives 1, while 24-hour mode gives 0 and 13.
        if (DateFormat.is24HourFormat(context)) {
            hour = calendar.get(Calendar.HOUR_OF_DAY);
        } else {
            hour = calendar.get(Calendar.HOUR);
            if (hour == 0) {
                hour = 12;
            }
        }
        return hour;
    }

    public static PorterDuff.Mode parsePorterDuffMode(String mode) {
        if (TextUtils.isEmpty(mode)) {
            return PorterDuff.Mode.SRC_OVER;
        }

        PorterDuff.Mode targetMode = PorterDuff.Mode.SRC_OVER;
        // Enum names are matched ignoring case, so "multiply" gives MULTIPLY; empty, null or
        // unknown names give SRC_OVER.
        for (PorterDuff.Mode item : PorterDuff.Mode.values()) {
            if (mode.equalsIgnoreCase(item.name())) {
                targetMode = item;
                break;
            }
        }
        return targetMode;
    }

    /**
     * Callback for forEachChildElement, called once for each matching child element.
     */
    public interface ElementConsumer {
        void accept(Element element);
    }

    /**
     * Mutable 2D point: subtract returns a new vector, while add changes this one in place.
     */
    public static class Vector2 {
        public double x;
        public double y;

        public Vector2(double x, double y) {
            this.x = x;
            this.y = y;
        }

        Vector2 subtract(Vector2 operand) {
            return new Vector2(this.x - operand.x, this.y - operand.y);
        }

        public void add(Vector2 operand) {
            this.x += operand.x;
            this.y += operand.y;
        }
    }
}
