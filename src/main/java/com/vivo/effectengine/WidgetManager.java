/*
 * Works out a result code for a widget request and keeps a per-widget record of that code in
 * shared preferences. resolveWidgetCode first picks a code from the widget's extra JSON and from
 * whether the weather or health apps it needs are installed and supported. The installed theme app
 * can then override that code. Any code other than 100 and 400–403 is passed to updateWidgetList,
 * which runs on the thread pool and uses updateWidgetSet to replace the stored entry for the same
 * widget id.
 */
package com.vivo.effectengine;

import util.EngineUtils;
import util.GsonUtils;
import util.IntentJumpUtils;
import util.SharedPrefUtil;
import util.ThreadPoolManager;

import android.content.Context;
import android.content.pm.PackageManager;

import com.vivo.effectengine.data.updater.health.HealthUtils;
import com.vivo.effectengine.widget.WidgetMessageBean;
import com.vivo.effectengine.wrapper.WidgetExtraBean;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class WidgetManager {

    /**
     * The holder class is loaded on the first call, so the instance is built then, and class
     * initialisation runs that only once even under concurrent calls.
     */
    public static WidgetManager getInstance() {
        return WidgetManager.InstanceHolder.instance;
    }

    private WidgetManager() {
    }

    /**
     * Changes and returns the same set: it drops every stored entry whose widgetId is zero or
     * negative or equals bean's id, then adds bean's JSON. For example, entries with ids 0, 3 and
     * 5 and a bean with id 5 leave the entry for 3 plus the new entry for 5. Each element must be
     * a WidgetMessageBean JSON string, because each one is cast and parsed.
     */
    public Set updateWidgetSet(Set widgetSet, WidgetMessageBean bean) {
        Set<String> removeSet = new HashSet<>();
        for (Object messagestr : widgetSet) {
            WidgetMessageBean storedBean = GsonUtils.fromJson((String) messagestr, WidgetMessageBean.class);
            if (storedBean.widgetId <=0 || storedBean.widgetId == bean.widgetId) {
                removeSet.add((String) messagestr);
            }
        }
        // Removals are gathered first so the set is not changed while it is being iterated, which
        // a plain HashSet would reject.
        for (String r : removeSet){
            widgetSet.remove(r);
        }
        widgetSet.add(GsonUtils.toJson(bean));
        return widgetSet;
    }

    private static abstract class InstanceHolder {
        private static WidgetManager instance = new WidgetManager();
    }

    /**
     * Reads an integer meta-data value from the given package through EngineUtils; callers here
     * compare the result with 1.
     */
    public int getAppSupportState(PackageManager packageManager, String themeAppPkgName, String theme_support_widget) {
        return EngineUtils.getIntMetaData(packageManager, themeAppPkgName, theme_support_widget);
    }

    /**
     * The dependency checks run in order and the first match wins. Each one applies only when
     * widgetExtra parses and its type or subtype matches weather or steps, ignoring case, so a
     * null widgetExtra leaves code unchanged at this stage.
     */
    public int resolveWidgetCode(Context context, int code, String originalSource, WidgetMessageBean mWidgetMessageBean) {
        WidgetExtraBean sourceExtra = null;
        if (null != mWidgetMessageBean.widgetExtra) {
            sourceExtra = GsonUtils.fromJson(mWidgetMessageBean.widgetExtra, WidgetExtraBean.class);
        }
        //1006天气未安装/1005天气不支持/1007健康未安装/1004健康不支持
        if (!EngineUtils.isPackageInstalled(context, "com.vivo.weather")
                && null != sourceExtra
                && ("weather".equalsIgnoreCase(sourceExtra.getType()) || "weather".equalsIgnoreCase(sourceExtra.getSubtype()))) {
            code = 1006;
        } else if (1 != getAppSupportState(context.getPackageManager(), "com.vivo.weather.provider", "vivo.weather.data.support.effectengine")
                && null != sourceExtra
                && ("weather".equalsIgnoreCase(sourceExtra.getType()) || "weather".equalsIgnoreCase(sourceExtra.getSubtype()))) {
            code = 1005;
        } else if (!IntentJumpUtils.isPackageInstalled(context, HealthUtils.PACKAGE_NAME_OF_HEALTH)
                && null != sourceExtra
                && ("steps".equalsIgnoreCase(sourceExtra.getType()) || "steps".equalsIgnoreCase(sourceExtra.getSubtype()))) {
            code = 1007;
        } else if (!HealthUtils.isHealthVersionSupport(context)
                && null != sourceExtra
                && ("steps".equalsIgnoreCase(sourceExtra.getType()) || "steps".equalsIgnoreCase(sourceExtra.getSubtype()))) {
            code = 1004;
        } else if ("200".equalsIgnoreCase(code + "")) {
            code = EngineUtils.parseIntOrDefault("200", -1);
        }

        // Runs after the dependency checks and can overwrite their code. The full theme app
        // without widget support gives 1002, the lite app accepts only the sources free or own,
        // and with neither app installed the result is 1001. A weather widget missing its app
        // therefore keeps 1006 only when the full theme supports widgets, or when the lite app is
        // installed and the source is free or own.
        if (isPackageInstalled(context, "com.evmerel.theme")) {
            if (getAppSupportState(context.getPackageManager(), "com.evmerel.theme", "theme_support_widget") < 1) {
                code = 1002;
            }
        } else if (isPackageInstalled(context, "com.evmerel.lite.theme")) {
            if (!("free".equals(originalSource) || "own".equals(originalSource))) {
                code = 1001;
            }
        } else {
            code = 1001;
        }

        //除以下结果码外，保存相关原因
        if (100 != code
                && 400 != code
                && 401 != code
                && 402 != code
                && 403 != code) {
            // The save runs asynchronously, so the caller may get the code before the stored list
            // changes.
            updateWidgetList(mWidgetMessageBean, code + "");
        }
        return code;
    }

    public boolean isPackageInstalled(Context context, String packageName) {
        return EngineUtils.isPackageInstalled(context, packageName);
    }

    /**
     * 更新桌面小件列表
     *
     * @param dependCode 依赖应用不支持的结果码，为"200"时清空
     */
    public void updateWidgetList(final WidgetMessageBean widgetBean, final String dependCode) {
        // The bean passed in is changed in place when this task runs, not when updateWidgetList
        // returns.
        ThreadPoolManager.getInstance().executeLimited(new Runnable() {
            @Override
            public void run() {
                if (widgetBean != null) {
                    String str = GsonUtils.toJson(widgetBean);
                    // Works on a fresh copy, so edits here never touch the set object that
                    // getWidgetList returned.
                    Set<String> set = new CopyOnWriteArraySet<>(
                            SharedPrefUtil.getWidgetList("widget_list_value", new HashSet<String>()));
                    // Removes the bean's exact JSON as it was before its code field is rewritten;
                    // updateWidgetSet then clears any other entry with the same id.
                    set.remove(str);
                    // Code 200 is stored as an empty string, so 1005 saves "1005" while 200 clears
                    // the field.
                    widgetBean.dependAppNotSupportCode = "200".equalsIgnoreCase(dependCode) ? "" : dependCode;
                    SharedPrefUtil.putWidgetList("widget_list_value", getInstance().updateWidgetSet(set, widgetBean));
                }
            }
        });
    }
}
