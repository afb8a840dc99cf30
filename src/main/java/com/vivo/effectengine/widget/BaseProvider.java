/*
 * Keeps home-screen widgets of this package in step with a stored list of JSON widget records and
 * repaints them from it. The records live in shared preferences under "widget_list_value". A
 * mapping from each widget's first id to its current record is kept in a file and in a secure
 * setting for widgets moved between "launcher" and "hiboard". The public entry updatewidget sets
 * state from the intent and dispatches, through updateWidget, to loadWidget, widgetRefresh,
 * showDefaultView or widgetSelfUpdate. Each of these rewrites a record, persists the set and ends
 * in updateAppWidget. Because updateAppWidget reads instance fields such as mLoadCode, mResId,
 * mPackageId, mWidgetExtra and mUuid, every path must assign them before rendering.
 */
package com.vivo.effectengine.widget;

import timing.TimeChecker;

import util.SharedPrefUtil;
import util.LunarCalendarHelper;
import util.WidgetDataReporter;
import util.EngineUtils;
import util.EngineWorkerThreadManager;
import util.FileUtil;
import util.GsonUtils;
import util.EffectEngineLog;

import app.intentrouter.QuickPayManager;
import app.intentrouter.IntentTask;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.BaseBundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings.Secure;
import android.text.TextUtils;
import android.widget.RemoteViews;

import com.google.gson.reflect.TypeToken;
import com.vivo.effectengine.facade.BaseKeyguardFacade;
import com.vivo.effectengine.WidgetManager;
import com.vivo.effectengine.wrapper.EngineWrapper;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class BaseProvider extends AppWidgetProvider {

    /**
     * Delay in milliseconds that onDestroy waits before checking whether any widget of this
     * package still exists.
     */
    public static final int DELAY_MILLIS_2000 = 2000;
    /**
     * Value of the "widget_change_type" extra that marks an APPWIDGET_UPDATE broadcast as a widget
     * dragged from one host to another.
     */
    public static final int widget_drag_change = 3;
    /**
     * Fallback passed to parseIntOrDefault when the literal "200" is parsed in updateAppWidget, so
     * the normal-view comparison always has a value to compare against.
     */
    public static final int normal_code = 200;

    private static final String TAG = "BaseProvider";
    /**
     * Working copy of the record currently being handled. It is overwritten by whichever path
     * runs, so its values belong to the last record touched, not to the instance as a whole.
     */
    private String mResId;
    private String mPackageId;
    private String mPath;
    private String mRight;
    private String mWidgetExtra;
    private String mWidgetType;
    private int mWidgetId;
    private int mThemeWidgetViewType;
    /**
     * Recreated on every updateAppWidget call and used only there to build the fallback theme
     * view.
     */
    private BaseKeyguardFacade mEngineWrapper;
    private String mUuid;
    private String mWidgetName;
    // Static: each broadcast reaches a new provider instance.
    private static long mClickTime;
    private String mSource;
    private String mLoadCode;
    private String mEditInfo;
    private String mWidgetBackgroundAlpha;
    /**
     * Taken from the "isAdded" extra. When it is true, widgetSelfUpdate rewrites every "vip"
     * record's useStat to "400" and persists the whole set.
     */
    private boolean mIsThemAppAdd;
    /**
     * Container widget id of the refresh entry being processed. It is 0 when the string does not
     * parse, so it then only matches a record whose id is 0.
     */
    private int mRefreshWidgetId;
    /**
     * Keyed by the id a widget had before its first drag; the value is the full record at its
     * current id. It stays null until loaded; the uuid and refresh filters load it lazily, and the
     * drag and delete paths reload it from the file each time.
     */
    private Map<Integer, WidgetMessageBean> mMappingMap = null;
    private String mUserId;
    /**
     * Secure-setting key holding a JSON list of widget ids vacated by a drag, so that deleteWidget
     * does not record their later removal as a user deletion.
     */
    private static final String DeleteWidgetIdSettingKey = "widget_delete_info";
    /**
     * Secure-setting key for the slim copy of the mapping: per key, only the current widgetId and
     * source.
     */
    private static final String MappingSettingKey = "widget_drag_mapping";

    /**
     * Returns null in this class, so the normal-code branch of updateAppWidget yields null views
     * unless this is overridden. The tag argument receives the holiday file path, or "" from the
     * refresh, default and self-update paths.
     */
    public RemoteViews buildCustomRemoteViews(Context context, String path, String widgetExtra,
            String uuid, String tag, int widgetId, String source) {
        return null;
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
        Intent intent = new Intent();
        intent.putExtra("widgetIds", appWidgetIds);
        intent.setAction("com.vivo.effectengine.widget.action.delete");
        context.sendBroadcast(intent);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // super dispatches the standard widget callbacks first, so jump and drag handling below
        // run after any onUpdate or onDeleted for the same intent.
        super.onReceive(context, intent);
        if (intent == null) {
            return;
        }
        // Points unlockDir at widgetDir and creates the directory before any widget file is
        // copied; the check makes this run only while the two differ.
        if (!TextUtils.equals(EngineUtils.unlockDir, EngineUtils.widgetDir)) {
            EngineUtils.unlockDir = EngineUtils.widgetDir;
            File file = new File(EngineUtils.widgetDir);
            if (!file.exists()) {
                FileUtil.mkdirs(file);
            }
        }

        // Jump handling does not return, but a jump intent cannot also pass isDragWidgetBroadcast,
        // because that requires the APPWIDGET_UPDATE action.
        if (TextUtils.equals("com.vivo.effectEngine.jump", intent.getAction())) {
            handleJump(intent.getStringExtra("JumpPackageName"),
                    intent.getStringExtra("JumpClassName"), context);
        }

        // The "widget_id" extra is a serializable map from old to new widget id. For example,
        // {12=57} moves the record stored for 12 onto widget 57.
        if (isDragWidgetBroadcast(intent)) {
            HashMap<Integer, Integer> wIdMap = (HashMap<Integer, Integer>) intent.getExtras()
                    .getSerializable("widget_id");
            if (wIdMap != null) {
                wIdMap.keySet()
                        .forEach(oldWidgetId -> {
                            EffectEngineLog.logInfo(TAG,
                                    "old widget id: " + oldWidgetId + ", new widget id: " + wIdMap
                                            .get(oldWidgetId));
                            dragWidgetToAdd(context, oldWidgetId, wIdMap.get(oldWidgetId));
                        });
            }
        }
    }

    /**
     * Moves one stored record from oldWidgetId to newWidgetId. Only the first record whose
     * widgetId equals oldWidgetId is handled, and the method returns right after it. If no record
     * matches, nothing is changed or logged; an empty list is only logged.
     */
    private void dragWidgetToAdd(Context context, int oldWidgetId, int newWidgetId) {
        String errorMsg;
        // Iteration over a CopyOnWriteArraySet runs on a snapshot, so updateWidgetSet may change
        // the set while the loop is still open.
        CopyOnWriteArraySet<String> widgetListValue = new CopyOnWriteArraySet<>(
                SharedPrefUtil.getWidgetList("widget_list_value", new HashSet<>()));
        if (!widgetListValue.isEmpty()) {
            for (String widgetString : widgetListValue) {
                WidgetMessageBean messageBean = GsonUtils
                        .fromJson(widgetString, WidgetMessageBean.class);
                if (oldWidgetId == messageBean.widgetId) {
                    try {
                        // 1.记录被拖走的旧widgetId
                        String delSettingValue = Secure.getString(context.getContentResolver(),
                                DeleteWidgetIdSettingKey);
                        List<Integer> delWidgetList =
                                TextUtils.isEmpty(delSettingValue) ? new ArrayList<>()
                                        : GsonUtils.fromJsonList(delSettingValue, Integer.class);

                        // Appends without a duplicate check; if the same id is vacated twice, it
                        // appears twice and deleteWidget removes one occurrence per deletion.
                        delWidgetList.add(oldWidgetId);
                        Secure.putString(context.getContentResolver(), DeleteWidgetIdSettingKey,
                                GsonUtils.toJson(delWidgetList));

                        // 2.更新widget_list， widgetId, widgetType, source字段
                        WidgetMessageBean newMessageBean = messageBean.clone();
                        // The clone leaves messageBean with the old id and path, which the mapping
                        // lookup and the old file name below still need. The source flip swaps
                        // "launcher" and "hiboard" and sets widgetType to match; any other source
                        // is left as it is.
                        newMessageBean.widgetId = newWidgetId;
                        if ("launcher"
                                .equalsIgnoreCase(newMessageBean.source)) {
                            newMessageBean.widgetType = "hiboard";
                            newMessageBean.source = "hiboard";
                        } else {
                            if ("hiboard"
                                    .equalsIgnoreCase(newMessageBean.source)) {
                                newMessageBean.widgetType = "launcher";
                                newMessageBean.source = "launcher";
                            }
                        }
                        // The uuid is itself a JSON object; its source and containerWidgetId are
                        // rewritten so that a later loadWidget from this uuid targets the new
                        // widget.
                        Map<String, String> uuidMap = EngineUtils.parseJsonToMap(messageBean.uuid);
                        if (uuidMap == null) {
                            EffectEngineLog.logError(TAG, "uuidMap == null");
                            // Returning here leaves the id already written to the deleted-id
                            // setting while no record, mapping or file is updated.
                            return;
                        }
                        uuidMap.put("source", newMessageBean.source);
                        uuidMap.put("containerWidgetId", String.valueOf(newMessageBean.widgetId));
                        newMessageBean.uuid = GsonUtils.toJson(uuidMap);

                        // These fields are what updateAppWidget reads for this record: mLoadCode
                        // from useStat, plus the resource, package, extra, view type and uuid.
                        mPath = newMessageBean.path;
                        mPackageId = newMessageBean.packageId;
                        mResId = newMessageBean.resid;
                        mWidgetName = newMessageBean.widgetName;
                        mRight = newMessageBean.right;
                        mWidgetId = newMessageBean.widgetId;
                        mSource = newMessageBean.source;
                        mLoadCode = newMessageBean.useStat;
                        mEditInfo = newMessageBean.editInfo;
                        mWidgetExtra = newMessageBean.widgetExtra;
                        mWidgetBackgroundAlpha = newMessageBean.backgroundAlpha;
                        mThemeWidgetViewType = newMessageBean.type;
                        mUuid = newMessageBean.uuid;
                        mUserId = newMessageBean.userId;

                        // 3.更新映射表, 以旧的oldWidgetId为key
                        loadMappingInfoToMemory();

                        // If the widget has moved before, an entry already points at the current
                        // old id, and its key is reused so the map stays keyed by the very first
                        // id. For example, a first drag 12→57 stores {12: record@57}; a second
                        // drag 57→80 finds value 57 under key 12 and stores {12: record@80}, not a
                        // new key 57.
                        int saveId = messageBean.widgetId;
                        for (int wIdOld : mMappingMap.keySet()) {
                            if (mMappingMap.get(wIdOld).widgetId == messageBean.widgetId) {
                                saveId = wIdOld;
                                EffectEngineLog.logInfo(TAG, "oldId is " + saveId);
                            }
                        }
                        mMappingMap.put(saveId, newMessageBean);
                        saveMappingInfoToFile(context, mMappingMap);
                        
                        // 4 拷贝文件
                        String oldFilePath = messageBean.path + File.separator + messageBean.widgetId;
                        String oldFileName = "" + oldFilePath.hashCode();

                        String newFileName = "" + (newMessageBean.path + File.separator + newMessageBean.widgetId).hashCode();

                        String oldFile = EngineUtils.widgetDir + oldFileName;
                        String newFile = EngineUtils.widgetDir + newFileName;
                        boolean copyOk = FileUtil.copyFile(oldFile, newFile);

                        EffectEngineLog.logInfo(TAG, "copy is " + copyOk + ", file is " + newFile);
                        // 5 putSP
                        boolean update = SharedPrefUtil.putWidgetList("widget_list_value",
                                WidgetManager.getInstance().updateWidgetSet(widgetListValue, newMessageBean));
                        if (update) {
                            EffectEngineLog.logInfo(TAG,
                                    "putWidgetListSPValue:" + newMessageBean.widgetId);
                            // The holiday file key hashes the path alone, without the id. The
                            // callback renders with isBroadCastLoadSucsess false, so no
                            // load-success broadcast is sent for a drag.
                            String filename = "" + newMessageBean.path.hashCode();
                            LunarCalendarHelper.getInstance().fetchHolidays(context, filename,
                                    filePath -> updateAppWidget(context,
                                            AppWidgetManager.getInstance(context), filePath,
                                            newMessageBean, false)
                            );
                        } else {
                            EffectEngineLog.logInfo(TAG, "putWidgetListSPValue error");
                        }
                    } catch (CloneNotSupportedException e) {
                        // Clone failure is logged and ends the move; the old id has already been
                        // written to the deleted-id setting by then.
                        errorMsg = "CloneNotSupportedException:" + e.getMessage();
                        EffectEngineLog.logError(TAG, errorMsg);
                        return;
                    }
                    return;
                }
            }
        } else {
            errorMsg = "widget_list is empty";
            EffectEngineLog.logError(TAG, errorMsg);
        }
    }

    /**
     * True when onReceive here has already handled the intent (a drag between hosts or a jump),
     * so the size-specific provider skips its update.
     */
    public boolean interceptByParent(Intent intent) {
        // Both checks tolerate a null intent, which yields false.
        return isDragWidgetBroadcast(intent)
                || (intent != null && TextUtils.equals("com.vivo.effectEngine.jump", intent.getAction()));
    }

    /**
     * True only for APPWIDGET_UPDATE carrying "widget_change_type" equal to widget_drag_change. A
     * missing key gives false rather than reading getInt's default.
     */
    private boolean isDragWidgetBroadcast(Intent intent) {
        if (intent == null) {
            return false;
        }
        if (AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(intent.getAction())) {
            BaseBundle bundle = intent.getExtras();
            if (bundle != null && bundle.containsKey("widget_change_type")) {
                int widget_change_type = bundle.getInt("widget_change_type");
                EffectEngineLog.logInfo(TAG, "bundle get widget_change_type: " + widget_change_type);
                return widget_change_type == widget_drag_change;
            }
        }
        return false;
    }

    /**
     * A missing or empty file gives an empty map, so callers can iterate mMappingMap without a
     * null check after this call. The TypeToken lets Gson turn the JSON's string keys back into
     * Integer keys.
     */
    private void loadMappingInfoToMemory() {
        String mapJson = FileUtil.readFileToString(EngineUtils.mapFilePath);

        Map<Integer, WidgetMessageBean> map = TextUtils.isEmpty(mapJson)
                ? new HashMap<>()
                : (Map<Integer, WidgetMessageBean>) GsonUtils.fromJsonWithType(mapJson,
                        new TypeToken<Map<Integer, WidgetMessageBean>>() {
                }.getType());

        mMappingMap = map;
    }

    /**
     * The file written here is the only copy loadMappingInfoToMemory reads back; the secure
     * setting is written but not read in this class.
     */
    private void saveMappingInfoToFile(Context context, Map<Integer, WidgetMessageBean> mapInfo) {
        Map<Integer, MappingEntry> entriMap = new HashMap<>();
        // 减少数据存储，保存两个字段存储在secure中
        mapInfo.keySet().forEach(k -> {
            MappingEntry entry = new MappingEntry();
            entry.widgetId = mapInfo.get(k).widgetId;
            entry.source = mapInfo.get(k).source;
            entriMap.put(k, entry);
        });
        Secure.putString(context.getContentResolver(), MappingSettingKey, GsonUtils.toJson(entriMap));

        // 落盘文件使用完整对象保存
        String mapJson = GsonUtils.toJson(mapInfo);
        FileUtil.writeStringToFile(new File(EngineUtils.mapFilePath), mapJson);
        EffectEngineLog.logInfo(TAG, "saveMappingInfoToFile: " + mapJson);
    }

    /**
     * For each refresh entry, finds the record whose widgetId equals the entry's
     * containerWidgetId, copies useStat and right into it, persists the set and repaints that
     * widget. value is reassigned to the set returned by updateWidgetSet, so later entries see
     * earlier changes. A parse or update error on one record is logged and the loop moves to the
     * next record.
     */
    public void widgetRefresh(Context context, Set<String> value,
            String refreshString) {

        List<RefreshDataBean> refreshDataList = GsonUtils
                .fromJsonList(refreshString, RefreshDataBean.class);
        for (int i = 0; i < refreshDataList.size(); i++) {
            RefreshDataBean refreshDataBean = refreshDataList.get(i);
            mRefreshWidgetId = EngineUtils.parseIntOrDefault(refreshDataBean.containerWidgetId, 0);
            // mLoadCode is taken from the refresh entry even when no record matches;
            // updateAppWidget then uses it for the matched record's code.
            mLoadCode = refreshDataBean.useStat;

            if (!value.isEmpty()) {
                for (String item : value) {
                    try {
                        WidgetMessageBean messageBean = GsonUtils
                                .fromJson(item, WidgetMessageBean.class);
                        int widgetId = messageBean.widgetId;
                        if (mRefreshWidgetId == widgetId) {
                            mResId = messageBean.resid;
                            mPackageId = messageBean.packageId;
                            mWidgetExtra = messageBean.widgetExtra;
                            messageBean.useStat = mLoadCode;
                            messageBean.right = refreshDataBean.right;
                            // The old string is removed before the updated record is merged.
                            // Removing inside the for-each works because updatewidget passes a
                            // CopyOnWriteArraySet, whose iterator ignores later changes.
                            value.remove(item);
                            value = WidgetManager.getInstance()
                                    .updateWidgetSet(value, messageBean);
                            boolean ret = SharedPrefUtil
                                    .putWidgetList("widget_list_value", value);
                            if (ret) {
                                // mUuid must be set from the record because updateAppWidget passes
                                // mUuid to the view builders, not value.uuid.
                                this.mUuid = messageBean.uuid;
                                AppWidgetManager appWidgetManager = AppWidgetManager
                                        .getInstance(context);
                                updateAppWidget(context, appWidgetManager, "", messageBean, false);
                            }
                            // Stops after the first matching record for this entry.
                            break;
                        }
                    } catch (Exception e) {
                        EffectEngineLog.logError(TAG, "ex:" + e.getMessage());
                    }
                }
            }
        }
    }

    /**
     * When the intent's action equals the caller's action, the priority is: a uuid loads a newly
     * placed widget, else a refresh string refreshes, else a default view is shown if flagged. The
     * standard enable and update actions, and the self-update action, repaint all records of this
     * view type instead.
     */
    private void updateWidget(Intent intent, Context context, String action,
            int themeWidgetViewType, Set<String> value, final String refreshString,
            boolean isShowDefault, String widgetMessage) {
        if (intent.getAction().equals(action)) {
            if (!TextUtils.isEmpty(mUuid)) {
                loadWidget(context, value, themeWidgetViewType);
            } else {
                if (!TextUtils.isEmpty(refreshString)) {
                    widgetRefresh(context, value, refreshString);
                } else {
                    if (isShowDefault) {
                        showDefaultView(context, value, widgetMessage);
                    }
                }
            }
        } else if (AppWidgetManager.ACTION_APPWIDGET_ENABLED.equals(intent.getAction())
                || AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(intent.getAction())
                || "com.vivo.effectengine.widget_self_update.action".equals(intent.getAction())) {
            widgetSelfUpdate(context, value, themeWidgetViewType);
        }
    }

    /**
     * Parses widgetMessage to find the target widget id, then updates that stored record. A
     * non-empty dependAppNotSupportCode overrides the load code and is saved on the record.
     * Otherwise the record keeps its useStat and its code is cleared to "". For example, code "X"
     * gives mLoadCode "X"; an empty code keeps useStat. Only the first record with that id is
     * changed.
     */
    public void showDefaultView(Context context, Set<String> value, String widgetMessage) {
        String errorCode = null;
        EffectEngineLog.logInfo(TAG, "showDefaultView：" + widgetMessage);
        if (TextUtils.isEmpty(widgetMessage)) {
            return;
        }
        WidgetMessageBean messageBean = GsonUtils.fromJson(widgetMessage, WidgetMessageBean.class);
        int widgetId = messageBean.widgetId;
        if (!TextUtils.isEmpty(messageBean.dependAppNotSupportCode)) {
            errorCode = messageBean.dependAppNotSupportCode;
        }
        if (!value.isEmpty()) {
            for (String item : value) {
                WidgetMessageBean bean = GsonUtils.fromJson(item, WidgetMessageBean.class);
                if (widgetId == bean.widgetId) {
                    if (TextUtils.isEmpty(errorCode)) {
                        mLoadCode = bean.useStat;
                        errorCode = "";
                    } else {
                        mLoadCode = errorCode;
                    }
                    bean.dependAppNotSupportCode = errorCode;
                    mResId = bean.resid;
                    mPackageId = bean.packageId;
                    // Removing during the for-each is allowed for the CopyOnWriteArraySet passed
                    // in by updatewidget.
                    value.remove(item);
                    boolean ret = SharedPrefUtil.putWidgetList("widget_list_value",
                            WidgetManager.getInstance().updateWidgetSet(value, bean));
                    if (ret) {
                        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
                        updateAppWidget(context, appWidgetManager, "", bean, false);
                    }
                    break;
                }
            }
        }
    }

    /**
     * Rebuilds a record from the uuid JSON in mUuid, merges it into the stored set, reports all
     * widget states and persists the set. After fetching the holiday file it renders the widget
     * and sends the load-success broadcast. The view type comes from the caller, and mUserId from
     * the "userid" extra read in updatewidget. A containerWidgetId that is missing or not a number
     * becomes 0.
     */
    public void loadWidget(Context context, Set<String> value, int themeWidgetViewType) {
        Map<String, String> uuidMap = EngineUtils.parseJsonToMap(mUuid);
        if (uuidMap == null) {
            EffectEngineLog.logError(TAG, "uuidMap == null");
            return;
        }
        mPath = uuidMap.get("path");
        mPackageId = uuidMap.get("packageId");
        mResId = uuidMap.get("resId");
        mWidgetName = uuidMap.get("widgetName");
        mRight = uuidMap.get("right");
        mWidgetId = EngineUtils.parseIntOrDefault(uuidMap.get("containerWidgetId"), 0);
        mSource = uuidMap.get("source");
        mWidgetExtra = uuidMap.get("widgetExtra");
        mWidgetType = uuidMap.get("widgetType");
        mLoadCode = uuidMap.get("useStat");
        mEditInfo = uuidMap.get("widget_edit_info");
        mWidgetBackgroundAlpha = uuidMap.get("widget_background_alpha");
        EffectEngineLog.logInfo(TAG,
                "path：" + mPath + ";widgetType:" + mWidgetType + ";resid:" + mResId
                        + ";widgetId:" + mWidgetId + ";widgetExtra:" + mWidgetExtra + ";mUserId:"
                        + mUserId);
        WidgetMessageBean messageBean = new WidgetMessageBean();
        messageBean.path = mPath;
        messageBean.widgetId = mWidgetId;
        messageBean.source = mSource;
        messageBean.widgetType = mWidgetType;
        messageBean.resid = mResId;
        messageBean.packageId = mPackageId;
        messageBean.right = mRight;
        messageBean.widgetName = mWidgetName;
        messageBean.useStat = mLoadCode;
        messageBean.type = themeWidgetViewType;
        messageBean.widgetExtra = mWidgetExtra;
        messageBean.editInfo = mEditInfo;
        messageBean.userId = mUserId;
        messageBean.uuid = mUuid;
        messageBean.backgroundAlpha = mWidgetBackgroundAlpha;
        // The state report receives the merged set before it is written, so it is sent even when
        // the write fails.
        Set<String> widgetSet = WidgetManager.getInstance().updateWidgetSet(value, messageBean);
        WidgetDataReporter.getInstance().reportAllWidgetStates(widgetSet);

        boolean ret = SharedPrefUtil.putWidgetList("widget_list_value", widgetSet);
        if (ret) {
            // The holiday cache key is the hashCode of the path alone, the same rule the drag path
            // uses.
            String filename = "" + mPath.hashCode();
            LunarCalendarHelper.getInstance().fetchHolidays(context, filename,
                    new LunarCalendarHelper.LunarFetchCallback() {
                        @Override
                        public void onResult(String filePath) {
                            updateAppWidget(context, AppWidgetManager.getInstance(context), filePath,
                                    messageBean, true);
                        }
                    }
            );
        }
    }

    /**
     * Removes stored records for the given widget ids and deletes their per-widget files. It also
     * drops mapping entries that point at them and appends deletion entries to
     * "widget_delete_collection". Ids that a drag vacated consume one entry from the drag list
     * instead of being recorded as deletions. The collection is written and the process-exit check
     * is scheduled even when appWidgetIds is null.
     */
    public void deleteWidget(int[] appWidgetIds, Context context) {
        CopyOnWriteArraySet<String> widgetListValue = new CopyOnWriteArraySet<>(
                SharedPrefUtil.getWidgetList("widget_list_value", new HashSet<>()));
        String settingDeleteJson = Secure
                .getString(context.getContentResolver(), "widget_delete_collection");
        // Existing deletion entries are kept and appended to, never replaced.
        List<DeleteWidgetDataBean> deleteWidgetList = !TextUtils.isEmpty(settingDeleteJson)
                ? GsonUtils.fromJsonList(settingDeleteJson, DeleteWidgetDataBean.class)
                : new ArrayList<>();
        if (appWidgetIds != null) {
            loadMappingInfoToMemory();
            boolean hasMapInfo = false;
            // Every deleted id is compared with every stored record, so several records with the
            // same id are each removed and recorded.
            for (int widgetId : appWidgetIds) {
                if (!widgetListValue.isEmpty()) {
                    for (String valueStr : widgetListValue) {
                        WidgetMessageBean messageBean = GsonUtils.fromJson(valueStr, WidgetMessageBean.class);
                        int contextwidgetid = messageBean.widgetId;
                        String removeSource = messageBean.source;
                        if (widgetId != contextwidgetid) {
                            continue;
                        }
                        DeleteWidgetDataBean deleteWidgetDataBean = new DeleteWidgetDataBean();
                        deleteWidgetDataBean.removeSource = removeSource;
                        deleteWidgetDataBean.contextwidgetid = contextwidgetid;
                        // 排除拖动widget到hiboard后该widget被删除的情况
                        String valueJson = Secure.getString(context.getContentResolver(), DeleteWidgetIdSettingKey);
                        if (!TextUtils.isEmpty(valueJson)) {
                            List<Integer> oldWidgetIdList = GsonUtils.fromJsonList(valueJson, Integer.class);
                            EffectEngineLog.logInfo(TAG,
                                    "oldWidgetIdList contains : " + oldWidgetIdList
                                            .contains(contextwidgetid) + ", settingsOldWidgetIdList:"
                                            + valueJson);
                            if (oldWidgetIdList.contains(contextwidgetid)) {
                                boolean remove = oldWidgetIdList.remove(Integer.valueOf((contextwidgetid)));
                                if (remove) {
                                    Secure.putString(context.getContentResolver(), DeleteWidgetIdSettingKey,
                                            GsonUtils.toJson(oldWidgetIdList));
                                } else {
                                    EffectEngineLog.logError(TAG, "oldWidgetIdList remove error, " + contextwidgetid);
                                }
                            } else {
                                // 不在"已隐含删除widget"列表中，加入删除集合
                                deleteWidgetList.add(deleteWidgetDataBean);
                            }
                        } else {
                            // 不在"已隐含删除widget"列表(尚未记录)中，加入删除集合
                            deleteWidgetList.add(deleteWidgetDataBean);
                        }
                        // The set is written after each removal, so a failure later in the loop
                        // leaves the earlier removals saved.
                        widgetListValue.remove(valueStr);
                        SharedPrefUtil.putWidgetList("widget_list_value",
                                widgetListValue);
                        WidgetDataReporter.getInstance().reportWidgetEvent(messageBean);
                        // 删除本地存储的文件
                        String filename = "" + (messageBean.path + File.separator + messageBean.widgetId).hashCode();
                        EngineUtils.deleteStoredFile(filename);

                        // 清理映射表
                        if (mMappingMap != null) {
                            try {
                                // A copy of the keys, so removing from the map while iterating is safe.
                                for (int wIdOld : new ArrayList<>(mMappingMap.keySet())) {
                                    // Every key whose current record has the deleted id is
                                    // removed, and hasMapInfo makes the mapping be saved once
                                    // after all ids are processed.
                                    if (mMappingMap.get(wIdOld).widgetId == widgetId) {
                                        hasMapInfo = true;
                                        mMappingMap.remove(wIdOld);

                                        EffectEngineLog.logInfo(TAG,
                                                "remove by value, key: " + wIdOld + ", value: " + widgetId);
                                    }
                                }
                            } catch (Exception e) {
                                EffectEngineLog.logError(TAG,
                                        "error:" + GsonUtils.toJson(mMappingMap) + ", " + e.getMessage());
                            }
                        }
                    }
                }
            }
            if (hasMapInfo && mMappingMap != null) {
                saveMappingInfoToFile(context, mMappingMap);
            }

            // Reports the records that remain after all removals.
            WidgetDataReporter.getInstance().reportAllWidgetStates(widgetListValue);
        }
        EffectEngineLog.logInfo(TAG, "deleteWidgetList：" + GsonUtils.toJson(deleteWidgetList) + ",widget_list:" + widgetListValue.size());
        // Written on every call, even when no entry was added.
        Secure.putString(context.getContentResolver(), "widget_delete_collection", GsonUtils.toJson(deleteWidgetList));
        onDestroy(context);
    }

    /**
     * The no-argument Handler binds to the calling thread's Looper, which must exist. After the
     * delay the process kills itself only if no provider of this package still has a widget id.
     */
    public void onDestroy(Context context) {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!isAnyProviderALive(context)) {
                    EffectEngineLog.logDebug(TAG, "killProcess EffectEngine");
                    android.os.Process.killProcess(android.os.Process.myPid());
                }
            }
        }, DELAY_MILLIS_2000);
    }

    /**
     * Returns true as soon as any provider of this package has at least one widget id. An empty
     * provider list, or any exception, gives false, which lets onDestroy kill the process.
     */
    public static boolean isAnyProviderALive(Context context) {
        boolean isExistsWidget = false;
        try {
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            List<AppWidgetProviderInfo> appWidgetProviderInfos = appWidgetManager
                    .getInstalledProvidersForPackage(context.getPackageName(), null);
            if (appWidgetProviderInfos != null && appWidgetProviderInfos.size() > 0) {
                for (AppWidgetProviderInfo appWidgetProviderInfo : appWidgetProviderInfos) {
                    if (appWidgetProviderInfo == null) {
                        continue;
                    }
                    ComponentName appWidgetComponent = appWidgetProviderInfo.provider;
                    if (appWidgetComponent == null) {
                        continue;
                    }
                    int[] widgetIds = appWidgetManager.getAppWidgetIds(
                            appWidgetComponent);
                    if (widgetIds != null && widgetIds.length > 0) {
                        isExistsWidget = true;
                        break;
                    }
                }

                EffectEngineLog.logDebug(TAG, "isAnyProviderALive... = " + isExistsWidget);
            } else {
                EffectEngineLog.logDebug(TAG, "isAnyProviderALive... no appWidgetProviderInfo");
            }
        } catch (Exception ex) {
            EffectEngineLog.logError(TAG, ex.getMessage());
        }

        return isExistsWidget;
    }

    /**
     * Entry point for a widget broadcast; null intent or context does nothing. The view type, the
     * remapped uuid and the user id are stored first because the dispatched paths read them from
     * fields. If the stored set is empty, the set is read once more after 300 ms on the main
     * looper and the dispatch runs with whatever that read returns, even if still empty.
     */
    public void updatewidget(final Intent intent, final Context context, String action,
            final int themeWidgetViewType) {
        if (intent == null || context == null) {
            return;
        }
        this.mThemeWidgetViewType = themeWidgetViewType;
        // This call loads the mapping if needed, so the refresh filter below finds it loaded.
        this.mUuid = getUuidFilterMapInfo(intent);
        this.mUserId = intent.getStringExtra("userid");

        String refreshString = getRefreshFilterMapInfo(intent);

        boolean isShowDefault = intent.getBooleanExtra("isDefault", false);
        String widgetMessage = intent.getStringExtra("widgetMessage");
        mIsThemAppAdd = intent.getBooleanExtra("isAdded", false);
        EffectEngineLog.logInfo(TAG,
                "uuid：" + mUuid + ", mThemeWidgetViewType = " + mThemeWidgetViewType
                        + ", refreshString = " + refreshString
                        + ", action = " + intent.getAction()
                        + ",isShowDefault=" + isShowDefault
                        + ",isThemAppAdd=" + mIsThemAppAdd
                        + ",mUserId=" + mUserId
        );
        CopyOnWriteArraySet<String> value = new CopyOnWriteArraySet<>(
                SharedPrefUtil.getWidgetList("widget_list_value", new HashSet<>()));
        if (value.isEmpty()) {
            new Handler(Looper.getMainLooper()).postDelayed(
                    () -> {
                        CopyOnWriteArraySet<String> value1 = new CopyOnWriteArraySet<>(
                                SharedPrefUtil.getWidgetList(
                                        "widget_list_value",
                                        new HashSet<>()));
                        updateWidget(intent, context, action, themeWidgetViewType, value1,
                                refreshString, isShowDefault, widgetMessage);
                    },
                    300
            );
        } else {
            updateWidget(intent, context, action, themeWidgetViewType, value, refreshString,
                    isShowDefault, widgetMessage);
        }
    }

    /**
     * The code starts from mLoadCode (-1 if unparseable) and passes through resolveWidgetCode; a
     * record failing isWidgetValid is forced to 1003. Only a valid record with a non-empty path
     * whose code equals the parsed "200" gets buildCustomRemoteViews; any other code gets the
     * theme view. For example, mLoadCode "200" that resolveWidgetCode leaves unchanged takes the
     * custom branch, while null starts at -1. The RemoteViews are applied on the worker thread.
     */
    public void updateAppWidget(Context context, AppWidgetManager appWidgetManager,
            String filePath, WidgetMessageBean value, boolean isBroadCastLoadSucsess) {
        mEngineWrapper = new EngineWrapper(context);
        // Reads the field, not value.useStat, so callers must set mLoadCode for this record before
        // calling.
        int code = EngineUtils.parseIntOrDefault(mLoadCode, -1);
        code = WidgetManager.getInstance()
                .resolveWidgetCode(context, code, value.right, value);

        boolean isNormal = EngineUtils.isWidgetValid(value);
        if (!isNormal) {
            code = 1003;
        }

        EffectEngineLog.logInfo(TAG,
                "updateAppWidget appWidgetId：" + value.widgetId
                        + ";widgetPath:" + value.path + ", code: " + code + ", right : "
                        + value.right + ", resid:" + mResId + ", packageId:" + mPackageId
                        + "source::" + value.source);
        RemoteViews rv = null;
        if (isNormal && !TextUtils.isEmpty(value.path) && EngineUtils
                .parseIntOrDefault("200", normal_code) == code) {
            rv = buildCustomRemoteViews(context, value.path, mWidgetExtra, mUuid, filePath,
                    value.widgetId, value.source);
        } else {
            rv = mEngineWrapper.getThemeWidgetView(code, mThemeWidgetViewType, mResId, mPackageId,
                    mWidgetExtra, value);
        }

        // The load-success broadcast carries mUuid and the record's validity and is limited to one
        // package by setPackage.
        if (isBroadCastLoadSucsess) {
            boolean stateIsNormal = EngineUtils.isWidgetValid(value);
            Intent intent = new Intent();
            intent.setAction("com.vivo.effectengine.widget.action.loadsuccess");
            intent.putExtra("uuid", mUuid);
            intent.putExtra("stateIsNormal", stateIsNormal);
            intent.setPackage("com.evmerel.theme");
            context.sendBroadcast(intent);
            EffectEngineLog.logInfo(TAG,
                    "sendBroadcast：" + mUuid + ",stateIsNormal:" + stateIsNormal);
        }
        // The view update is posted to the worker handler, so this method returns before the
        // widget shows the new views.
        RemoteViews finalRv = rv;
        EngineWorkerThreadManager.getHandler().post(
                () -> appWidgetManager.updateAppWidget(value.widgetId, finalRv));
    }

    /**
     * Loads each stored record's fields into the instance state and repaints only records whose
     * type equals themeWidgetViewType. Records of other types still overwrite the fields but are
     * not drawn. When mIsThemAppAdd is set, "vip" records get useStat "400", and the last set
     * returned by updateWidgetSet is saved after the loop.
     */
    public void widgetSelfUpdate(Context context, Set<String> value, int themeWidgetViewType) {
        if (!value.isEmpty()) {
            for (String item : value) {
                WidgetMessageBean obj = GsonUtils.fromJson(item, WidgetMessageBean.class);
                mWidgetExtra = obj.widgetExtra;
                int type = obj.type;
                mResId = obj.resid;
                mPackageId = obj.packageId;
                mUuid = obj.uuid;
                if (mIsThemAppAdd) {
                    if ("vip".equalsIgnoreCase(obj.right)) {
                        obj.useStat = "400";
                        value.remove(item);
                        // Reassigning value does not affect the running for-each, which keeps
                        // iterating the original snapshot.
                        value = WidgetManager.getInstance().updateWidgetSet(value, obj);
                    }
                }
                // Set after the "vip" override so that updateAppWidget sees "400" for those
                // records.
                mLoadCode = obj.useStat;
                if (type == themeWidgetViewType) {
                    updateAppWidget(context, AppWidgetManager.getInstance(context), "", obj, false);
                }
            }
            if (mIsThemAppAdd) {
                SharedPrefUtil.putWidgetList("widget_list_value", value);
            }
        } else {
            EffectEngineLog.logInfo(TAG, "widget_list is empty");
        }
    }
    /**
     * Slim mapping value stored in the secure setting: only the current widget id and source of
     * each mapped widget.
     */
    static class MappingEntry {

        int widgetId;
        String source;
    }
    /**
     * Rewrites each refresh entry's containerWidgetId from a widget's first id to its current id
     * using the mapping. For example, with {12: record@80}, an entry for "12" becomes "80". If
     * nothing matched, the original string is returned unchanged; a missing "refresh" extra
     * returns null.
     */
    private String getRefreshFilterMapInfo(Intent intent) {
        String refreshString = intent.getStringExtra("refresh");
        if (refreshString == null) {
            return null;
        }
        if (mMappingMap == null) {
            loadMappingInfoToMemory();
        }
        List<RefreshDataBean> refreshDataList = GsonUtils
                .fromJsonList(refreshString, RefreshDataBean.class);
        boolean usedNewId = false;
        for (RefreshDataBean refreshDataBean : refreshDataList) {
            for (int wIdOld : mMappingMap.keySet()) {
                if (String.valueOf(wIdOld).equals(refreshDataBean.containerWidgetId)) {
                    EffectEngineLog.logInfo(TAG, "RefreshDataBean containerWidgetId:"
                            + refreshDataBean.containerWidgetId + ", new: "
                            + mMappingMap.get(wIdOld).widgetId);
                    refreshDataBean.containerWidgetId = String
                            .valueOf(mMappingMap.get(wIdOld).widgetId);
                    usedNewId = true;
                }
            }
        }
        return usedNewId ? GsonUtils.toJson(refreshDataList) : refreshString;
    }
    /**
     * Applies the same first-id to current-id rewrite to the uuid's containerWidgetId. The uuid is
     * re-serialized even when no key matched. A missing extra or unparseable JSON returns null,
     * which makes updateWidget fall back to refresh or default handling.
     */
    private String getUuidFilterMapInfo(Intent intent) {
        String uuidStr = intent.getStringExtra("uuid");
        if (uuidStr == null) {
            return null;
        }
        if (mMappingMap == null) {
            loadMappingInfoToMemory();
        }
        Map<String, String> uuidMap = EngineUtils.parseJsonToMap(uuidStr);
        if (uuidMap == null) {
            return null;
        }
        // A missing or non-numeric containerWidgetId is looked up as 0.
        int wIdOld = EngineUtils.parseIntOrDefault(uuidMap.get("containerWidgetId"), 0);
        for (int wId : mMappingMap.keySet()) {
            if (wId == wIdOld) {
                uuidMap.put("containerWidgetId", String.valueOf(mMappingMap.get(wId).widgetId));
                EffectEngineLog.logInfo(TAG, "update uuid, old: " + wId + ", new: " + mMappingMap.get(wId).widgetId);
            }
        }
        uuidStr = GsonUtils.toJson(uuidMap);
        return uuidStr;
    }

    /**
     * Both names must be non-empty. A click is dropped when TimeChecker reports the previous one
     * within 500 ms. Only four package and class pairs from IntentTask start a QuickPayManager
     * function, each with its own code; any other pair does nothing beyond updating the click
     * time.
     */
    private void handleJump(String packageName, String className, Context context) {
        if (!TextUtils.isEmpty(packageName) && !TextUtils.isEmpty(className)) {
            if (TimeChecker.INSTANCE.isWithinLimit(mClickTime, 500L)) {
                EffectEngineLog.logWarning(TAG, "fast click!");
                return;
            }
            // The timestamp is stored before the pair is matched, so even an unmatched pair blocks
            // the next click for 500 ms.
            mClickTime = System.currentTimeMillis();
            EffectEngineLog.logInfo(TAG,
                    "packageName:" + packageName + ",className" + className);
            if (TextUtils.equals(IntentTask.wechatPackage, packageName)
                    && TextUtils.equals(IntentTask.scanActivity, className)) {
                // The work is posted to the worker handler and uses the application context; a
                // failure is only logged, and the broadcast has already returned by then.
                EngineWorkerThreadManager.getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            QuickPayManager.getInstance(context.getApplicationContext())
                                    .startFunction(5, false);
                        } catch (Exception e) {
                            EffectEngineLog.logError(TAG,
                                    "start pay service error : " + e);
                        }
                    }
                });
            } else if (TextUtils.equals(IntentTask.wechatPackage, packageName)
                    && TextUtils.equals(IntentTask.walletActivity, className)) {
                // Same dispatch as above, with the wallet class and its own function code.
                EngineWorkerThreadManager.getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            QuickPayManager.getInstance(context.getApplicationContext())
                                    .startFunction(-10, false);
                        } catch (Exception e) {
                            EffectEngineLog.logError(TAG,
                                    "start pay service error : " + e);
                        }
                    }
                });
            } else if (TextUtils.equals(IntentTask.alipayPackage, packageName)
                    && TextUtils.equals(IntentTask.alipayScanActivity, className)) {
                // Same dispatch as above, for the scan class of IntentTask.alipayPackage.
                EngineWorkerThreadManager.getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            QuickPayManager.getInstance(context.getApplicationContext())
                                    .startFunction(10, false);
                        } catch (Exception e) {
                            EffectEngineLog.logError(TAG,
                                    "start pay service error : " + e);
                        }
                    }
                });
            } else if (TextUtils.equals(IntentTask.alipayPackage, packageName)
                    && TextUtils.equals(IntentTask.alipayFastStartActivity, className)) {
                // Same dispatch as above, for the fast-start class of IntentTask.alipayPackage.
                EngineWorkerThreadManager.getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            QuickPayManager.getInstance(context.getApplicationContext())
                                    .startFunction(-5, false);
                        } catch (Exception e) {
                            EffectEngineLog.logError(TAG,
                                    "start pay service error : " + e);
                        }
                    }
                });
            }
        }
    }
}
