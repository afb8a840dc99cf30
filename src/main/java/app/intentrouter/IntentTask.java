/*
 * Parses an Intent XML element into a task, builds an Android intent from it, routes it through
 * the rule chain and vets the result. createIntent finds the child element, fromXml fills the
 * public fields, and buildIntent turns those fields into action, data, flags, category and type.
 * The chain may replace the component, and verifySecurity then returns either the intent or null.
 * A null result means no launchable intent was produced.
 */
package app.intentrouter;

import util.EffectEngineLog;
import util.EngineUtils;
import util.IntentJumpUtils;
import util.ParseUtils;

import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.text.TextUtils;

import com.vivo.effectengine.EngineWidgetRoot;

import org.w3c.dom.Element;

public class IntentTask {
    public static String intentTag = "Intent";
    public static String actionAttr = "action";
    public static String animAttr = "anim";
    public static String categoryAttr = "category";
    public static String classAttr = "class";
    public static String packageAttr = "package";
    public static String idAttr = "id";
    public static String nameAttr = "name";
    public static String typeAttr = "type";
    public static String uriAttr = "uri";
    private static String paramsAttr = "params";
    public static String flagAttr = "flag";
    /**
     * Matched as prefixes of the whole URI string. A URI starting with any of them is left off the
     * intent in buildIntent, while the action is kept.
     */
    private static final String[] blacklistSchemes = {"http", "file", "mailto", "smsto", "intent", "android-app", "package"};
    public static String clockPackage = "com.android.BBKClock";
    public static String clockTimerActivity = "com.android.BBKClock.Timer";
    public static String clockIndexExtra = "clock_index";
    public static String weatherPackage = "com.vivo.weather";
    public static String weatherActivity = "com.vivo.weather.WeatherMain";
    public static String calendarPackage = "com.evmerel.calendar";
    public static String healthPackage = "com.vivo.health";
    public static String healthActivity = "com.vivo.health.main.activity.MainActivity";
    public static String themePackage = "com.evmerel.theme";
    public static String attendanceActivity = "com.evmerel.theme.attendance.AttendanceActivity";
    public static String editModeActivity = "com.evmerel.theme.edit.EditModeActivity";
    public static String wechatPackage = "com.tencent.mm";
    public static String scanActivity = "com.tencent.mm.plugin.scanner.ui.BaseScanUI";
    public static String walletActivity = "com.tencent.mm.plugin.offline.ui.WalletOfflineCoinPurseUI";
    public static String alipayPackage = "com.eg.android.AlipayGphone";
    public static String alipayScanActivity = "com.alipay.mobile.scan.as.main.MainCaptureActivity";
    public static String alipayFastStartActivity = "com.eg.android.AlipayGphone.FastStartActivity";
    public static String dialerPackage = "com.android.dialer";

    public String action;
    public boolean anim;
    public String category;
    public String className;
    public String packageName;
    public String id;
    public String name;
    public String type;
    public String params;
    public Uri uri;
    public int flags;

    /**
     * Each task owns its own chain object, but the rule list inside it is static and shared by all
     * tasks.
     */
    private IntentRuleChain ruleChain = new IntentRuleChain();

    /**
     * Returns null when the element is null or has no Intent child (matched ignoring case), and
     * also whenever buildIntent rejects the task.
     */
    public static Intent createIntent(Element element, EngineWidgetRoot engineWidgetRoot) {
        if (element == null) return null;
        Element intentElement = EngineUtils.findChildIgnoreCase(element, intentTag);
        Intent intent = null;
        if (intentElement != null) {
            IntentTask task = IntentTask.fromXml(intentElement);
            intent = task.buildIntent(engineWidgetRoot);

        }
        return intent;
    }

    /**
     * Turns any action starting with the CALL prefix into DIAL, but only when a URI is present.
     * Without a URI the action stays as built.
     */
    private void handleTelUri(Intent intent) {
        if (uri != null && !TextUtils.isEmpty(action) && action.startsWith("android.intent.action.CALL")) {
            EffectEngineLog.logInfo("Task", "handleTelUri to dial");
            intent.setAction("android.intent.action.DIAL");
        }
    }

    private boolean inBlacklist(Uri uri) {
        if (this.uri == null) {
            return false;
        }
        boolean res = false;
        for (String scheme : blacklistSchemes) {
            if (uri.toString().startsWith(scheme)) {
                res = true;
                break;
            }
        }
        EffectEngineLog.logDebug("Task", "inBlacklist res:" + res);
        return res;
    }

    /**
     * DOM getAttribute returns an empty string for a missing attribute, so string fields end up
     * empty rather than null, while uri stays null.
     */
    public static IntentTask fromXml(Element element) {
        if (element == null) {
            return null;
        }
        IntentTask task = new IntentTask();
        task.action = element.getAttribute(actionAttr);
        String anim = element.getAttribute(animAttr);
        // An absent or empty anim means true. Otherwise only a case-insensitive "true" gives true,
        // so "yes" gives false.
        task.anim = TextUtils.isEmpty(anim) || Boolean.valueOf(anim);
        task.category = element.getAttribute(categoryAttr);
        task.className = element.getAttribute(classAttr);
        task.packageName = element.getAttribute(packageAttr);
        task.id = element.getAttribute(idAttr);
        task.name = element.getAttribute(nameAttr);
        task.type = element.getAttribute(typeAttr);
        task.params = element.getAttribute(paramsAttr);
        String u = element.getAttribute(uriAttr);
        if (!TextUtils.isEmpty(u)) {
            task.uri = Uri.parse(u);
        }
        String flag = element.getAttribute(flagAttr);
        // An absent flag leaves 0, which buildIntent treats as a request to pick default flags.
        task.flags = TextUtils.isEmpty(flag) ? 0 : ParseUtils.parseInt(flag);
        return task;
    }

    /**
     * Returns the intent if every applicable check passes and null otherwise. Any exception thrown
     * during the checks also yields null.
     */
    private Intent verifySecurity(Intent intent, EngineWidgetRoot engineWidgetRoot) {
        try {
            if (intent == null || engineWidgetRoot == null || engineWidgetRoot.getEngineContext() == null) {
                return null;
            }
            // Runs before resolution, so a CALL intent with a URI is checked as a DIAL intent.
            handleTelUri(intent);
            boolean isPackageInstalled = true;
            // Installation is only looked up for a widget root with a task package and a
            // component; otherwise the package is assumed installed. When it is reported missing,
            // the resolve and export checks below are skipped, but the final component check still
            // runs.
            if (engineWidgetRoot.isWidget() && !TextUtils.isEmpty(packageName) && intent.getComponent() != null) {
                if (healthPackage.equals(intent.getComponent().getPackageName())) {
                    return intent;
                }
                isPackageInstalled = IntentJumpUtils.isPackageInstalled(engineWidgetRoot.getContext(), intent.getComponent().getPackageName());
            }
            PackageManager packageManager = engineWidgetRoot.getEngineContext().getPackageManager();
            // These four package and class pairs are matched against the task's fields, not the
            // intent's component, and return without any resolve or export check.
            if ((TextUtils.equals(wechatPackage, packageName) && (TextUtils.equals(walletActivity, className) || TextUtils.equals(scanActivity, className))) || (TextUtils.equals(alipayPackage, packageName) && (TextUtils.equals(alipayFastStartActivity, className) || TextUtils.equals(alipayScanActivity, className)))) {
                return intent;
            }
            // Checks run in order: a component resolving to nothing fails, an unexported activity
            // fails, and then a second resolveActivity must also give an exported activity.
            ActivityInfo activityInfo = intent.resolveActivityInfo(packageManager, PackageManager.MATCH_DEFAULT_ONLY);
            if (isPackageInstalled && intent.getComponent() != null && activityInfo == null) {
                EffectEngineLog.logWarning("Task", "verifySecurity failed,comp" + intent.getComponent().toString());
                return null;
            } else if (isPackageInstalled && activityInfo != null && !activityInfo.exported) {
                EffectEngineLog.logWarning("Task", "verifySecurity failed,comp not exported");
                return null;
            } else {
                ResolveInfo resolveInfo = packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
                if (isPackageInstalled && (resolveInfo == null || (resolveInfo.activityInfo == null || !resolveInfo.activityInfo.exported))) {
                    EffectEngineLog.logWarning("Task", "verifySecurity failed,activity not export");
                    return null;
                }
                // Compared in flattened "package/class" form, so only that one launcher component
                // is rejected. A null resolution passes through.
                ComponentName componentName = intent.resolveActivity(packageManager);
                if (componentName == null || !TextUtils.equals("com.evmerel.launcher2/com.evmerel.virtualsystem.VirtualSystemLauncher", componentName.flattenToString())) {
                    // For content URIs, the read and write grant flags are removed even when the
                    // flag attribute set them.
                    if (uri != null && uri.toString().startsWith(ContentResolver.SCHEME_CONTENT)) {
                        intent.removeFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        intent.removeFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        EffectEngineLog.logWarning("Task", "verifySecurity remove secure permission");
                    }
                    EffectEngineLog.logInfo("Task", "verifySecurity passed");
                    return intent;
                }
                EffectEngineLog.logWarning("Task", "verifySecurity failed,atomic comp");
                return null;
            }
        } catch (Exception ex) {
            EffectEngineLog.logDebug("Task", "verifySecurity ex:" + ex.getMessage());
            return null;
        }
    }

    /**
     * A type containing the call-list MIME string short-circuits to a DIAL intent with fixed
     * flags, bypassing the rule chain and verifySecurity.
     */
    public Intent buildIntent(EngineWidgetRoot engineWidgetRoot) {
        Intent handledIntent = null;
        if (type.contains("vnd.android.cursor.dir/calls")) {
            Intent intent = new Intent("android.intent.action.MAIN");
            intent.setAction("android.intent.action.DIAL");
            intent.setFlags(872415232);
            return intent;
        } else if (!TextUtils.isEmpty(action)) {
            Intent intent = !inBlacklist(uri) ? new Intent(action, uri) : new Intent(action);
            // A flag of 0 picks one of two fixed flag sets depending on anim. Any non-zero value
            // replaces them as given.
            if (flags == 0) {
                int i = anim ? 872415232 : 872480768;
                EffectEngineLog.logInfo("Task", "flag = " + i + ",mAnim:" + anim);
                intent.setFlags(i);
            } else {
                intent.setFlags(flags);
            }
            if (!TextUtils.isEmpty(category)) {
                intent.addCategory(category);
            }
            // Runs after flags and category are set, so a rule can remove the category. Type is
            // applied afterwards.
            this.ruleChain.applyRules(intent, engineWidgetRoot, this);
            // Intent.setType clears any data URI already set, so a task with both type and uri
            // loses its URI here.
            if (!TextUtils.isEmpty(type)) {
                intent.setType(type);
            }
            handledIntent = verifySecurity(intent, engineWidgetRoot);
        }
        return handledIntent;
    }
}
