/*
 * Hosts an engine-built widget view inside a RelativeLayout and ties it to whichever app widget
 * host holds it. initView reads the host's Bundle and derives pathCode from path and widgetId. It
 * asks EngineWrapper for the view and stores uuid and holiday data under pathCode in shared
 * stores; a repeat call only refreshes that stored data. Attach and detach walk up to the nearest
 * AppWidgetHostView, decide whether it is the launcher or the hiboard host, and drive
 * EngineWrapper's resume, pause, sleep and cleanup, while onWidgetStateChange maps numeric host
 * codes onto the same calls. changeName pushes a title to the host by reflection and needs both
 * onAttachedToWindow and updateWidgetId to have run; getWidgetDeepShortcutsData builds the host's
 * shortcut JSON.
 */
package com.vivo.effectengine.widget

import android.appwidget.AppWidgetHostView
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.util.AttributeSet
import android.view.ViewParent
import android.widget.RelativeLayout
import com.evmerel.widget.common.IVivoWidgetBase
import com.vivo.effectengine.BroadcastRegistrar
import com.vivo.effectengine.R
import com.vivo.effectengine.wrapper.EngineWrapper
import com.vivo.effectengine.wrapper.WidgetExtraBean
import outoftime.OutOfTimeAppObserver
import outoftime.OutOfTimeAppProvider
import report.FfpmBundleBuilder
import report.FfpmReporter
import util.DataStore
import util.DeviceUtils
import util.EffectEngineLog
import util.EngineUtils
import util.GsonUtils
import util.IntentJumpUtils
import util.LunarCalendarHelper
import util.ReflectUtils2
import util.SharedPrefUtil
import util.TalkBackUtil
import java.io.File
import java.lang.reflect.Method
import java.util.concurrent.CopyOnWriteArraySet
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Subclasses supply addWidgetView; everything else here is shared lifecycle and host wiring.
 */
abstract class BaseRelativeLayout : RelativeLayout, IVivoWidgetBase {
    /**
     * Host method handle found by name in onAttachedToWindow; while it is null, changeName sends
     * nothing.
     */
    var method: Method? = null
    /**
     * Delete-broadcast receiver, created at most once and only when initView builds the view while
     * it already counts as attached to the launcher.
     */
    var mReceiver: BroadcastReceiver? = null
    var mResId: String? = null
    /**
     * Nearest AppWidgetHostView ancestor, set in onAttachedToWindow and used as the target of the
     * reflective call.
     */
    var mHostview: AppWidgetHostView? = null
    /**
     * initView overwrites this with the themType extra, which Bundle.getInt gives as 0 when the
     * key is absent.
     */
    var mType: Int = 1
    var mUuid: String? = null
    var mEngineWrapper: EngineWrapper? = null
    var mWidgetExtra: String? = null
    var mHolidayInfo: String? = null
    /**
     * Stays 0 until updateWidgetId runs; changeName treats 0 as not yet known.
     */
    var mWidgetId: Int = 0
    var mWidgetTitle: String? = null
    /**
     * Key under which this widget's uuid, edit info, background alpha and holiday data are kept in
     * shared stores; initView derives it.
     */
    var pathCode: String? = null
    private var mOutOfTimeAppObserver: OutOfTimeAppObserver? = null
    /**
     * Set by the observer callback and cleared after the next focus change, which then sends the
     * title once more.
     */
    private var isReleaseLimit = false
    /**
     * Both flags are set by state 94. Each lets one later hiboard event, a pause (11) or a wake-up
     * (41), call hiboardQuit again. State 93 clears both.
     */
    private var isQuitHiboard = false
    private var isQuitHiboardAfterOnSleep = false
    /**
     * Limits the resource-failure report to one attempt per instance.
     */
    private var isReport = false
    private var report_list: Set<String>? = null
    private var bundle: Bundle? = null
    /**
     * Host name from the bundle; "launcher" or "hiboard" answers the matching attach check without
     * walking parents.
     */
    var source: String = ""

    val TAG: String = BaseRelativeLayout::class.java.simpleName
    constructor(context: Context?) : super(context)

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {
        EffectEngineLog.logInfo(TAG, "BaseRelativeLayout init")
    }

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    /**
     * init View
     */
    fun initView(bundle: Bundle, width: Int, height: Int) {
        // Kept so that onAttachedToWindow can log whether initView has run.
        this.bundle = bundle
        EffectEngineLog.logInfo(TAG, "addWidgetView, and pre number is ${childCount}")
        // The first call builds the view. Any later call, once a child exists, only refreshes
        // pathCode and the uuid-derived data.
        if (childCount == 0) {
            var widgetExtra = bundle.getString("widgetExtra")
            if (widgetExtra != null) {
                mWidgetExtra = widgetExtra
                // The literal text "null" counts as missing. Example: an empty subtype with type
                // "weather" gives mWidgetTitle "weather", and an empty id gives mResId "0".
                if ("null" != mWidgetExtra && !TextUtils.isEmpty(mWidgetExtra)) {
                    var widgetExtraBean: WidgetExtraBean = GsonUtils.fromJson<WidgetExtraBean>(mWidgetExtra, WidgetExtraBean::class.java)
                    mWidgetTitle = widgetExtraBean.subtype
                    if (TextUtils.isEmpty(mWidgetTitle)) {
                        mWidgetTitle = widgetExtraBean.type
                    }
                    mResId = if (TextUtils.isEmpty(widgetExtraBean.id)) "0" else widgetExtraBean.id
                }
            }
            var holidayInfo = bundle.getString("widgetHolidayInfo")
            if (holidayInfo != null) {
                mHolidayInfo = holidayInfo
            }
            // Read before the engine is created, since EngineWrapper takes the type in its
            // constructor.
            mType = bundle.getInt("themType")
            var path = bundle.getString("path")
            // Without a path nothing is built, source stays unset and no receiver is registered.
            if (path != null) {
                mEngineWrapper = EngineWrapper(context, mType)
                val id = bundle.getString("widgetId")
                source = bundle.getString("source").orEmpty()
                EffectEngineLog.logInfo(TAG, "initView, source is $source, widgetId is $id")
                // Example: path "a" and id "7" give "a/7", whose String.hashCode is 94729, so
                // pathCode is "94729". A missing id is appended as the text "null". The else
                // branch uses the same formula, so both reach the same stored entries.
                pathCode = (path + File.separator + id).hashCode().toString()
                if (mHolidayInfo != null) {
                    LunarCalendarHelper.getInstance().saveHolidayData(mHolidayInfo, pathCode)
                }
                // cachedList is reached through DataStore rather than this instance, so clearing
                // it before the build empties shared state.
                DataStore.cachedList.clear()
                val widgetView = mEngineWrapper?.getWidgetView(path, width, height, id)
                // The uuid is stored only when a view was produced; the failure branch below
                // stores nothing.
                if (widgetView != null) {
                    val uuid = bundle.getString("uuid")
                    if (uuid != null) {
                        EffectEngineLog.logInfo(TAG, "intent theme app uuid = $uuid")
                        mUuid = uuid
                        if (!TextUtils.isEmpty(mUuid)) {
                            DataStore.saveUuid(mUuid, pathCode)
                        }
                    }
                    EffectEngineLog.logInfo(TAG, "before add widgetView to parent, ${isAttachToLauncher()}")
                    addView(widgetView)
                    // The attach check reads source or the current parents at this moment. If
                    // neither points to the launcher yet, no receiver is made, and
                    // onAttachedToWindow does not make one later.
                    if (mReceiver == null && isAttachToLauncher()) {
                        val widgetId = id
                        val that = this@BaseRelativeLayout
                        mReceiver = object : BroadcastReceiver() {
                            override fun onReceive(context: Context, intent: Intent) {
                                // Acts only on delete broadcasts whose widgetIds include this
                                // widget; ids are compared as strings, so 7 matches "7".
                                if (intent.action == "com.vivo.effectengine.widget.action.delete") {
                                    val ids: IntArray? = intent.getIntArrayExtra("widgetIds")
                                    if (ids != null) {
                                        for (id in ids) {
                                            if (id.toString() == widgetId) {
                                                EffectEngineLog.logInfo(TAG, "onReceive delete, $id")
                                                // The receiver removes itself and the engine is
                                                // cleaned up; the view stays in the layout.
                                                context.unregisterReceiver(mReceiver)
                                                that.mEngineWrapper?.cleanUp()
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        val filter = IntentFilter()
                        filter.addAction("com.vivo.effectengine.widget.action.delete")
                        EffectEngineLog.logInfo(TAG, "register delete Receiver")
                        // A registration failure is logged and swallowed; mReceiver stays set
                        // either way.
                        try {
                            BroadcastRegistrar.registerReceiver(context, mReceiver, filter)
                            EffectEngineLog.logInfo(TAG, "register delete Receiver end, sdk is ${Build.VERSION.SDK_INT}")
                        } catch (e: Exception) {
                            EffectEngineLog.logError(TAG, "register error")
                        }
                    }
                } else {
                    // No view was produced, so the host is told through sendWidgetMessage with
                    // code 1003 and widgetId -1 when id is absent.
                    val map = WidgetMessageBean()
                    map.widgetId = id?.toInt() ?: -1
                    map.dependAppNotSupportCode = "1003"
                    map.type = mType
                    IntentJumpUtils.sendWidgetMessage(this@BaseRelativeLayout.context, mType, GsonUtils.toJson(map))
                    // Reports once per instance, and once per path and engine resource version
                    // across runs, tracked in a set persisted in shared preferences.
                    if (mEngineWrapper != null && !isReport) {
                        isReport = true
                        // Copied into a CopyOnWriteArraySet so the add below works on a mutable
                        // set that is then written back.
                        report_list =
                            CopyOnWriteArraySet(SharedPrefUtil.getReportFailList(context, "report_list_resource_fail", HashSet()))
                        if (!mEngineWrapper!!.getIsExist(report_list, path, mEngineWrapper?.getEngineResourceVersion())) {
                            FfpmReporter.setVersion(
                                DeviceUtils.getVersionName(
                                    this@BaseRelativeLayout.context,
                                    "com.vivo.effectengine"
                                )
                            )
                            FfpmReporter.getInstance().report(
                                FfpmBundleBuilder(3, 1)
                                    .setSubType("10137_1")
                                    .setExpose("com.vivo.effectengine")
                                    .setExValue("packageName=com.vivo.effectengine,widgetId=$id")
                                    .toBundle()
                            )
                            (report_list as CopyOnWriteArraySet<String>).add(path + (mEngineWrapper?.getEngineResourceVersion() ?: null))
                            SharedPrefUtil.putReportFailList(context, "report_list_resource_fail", report_list)
                            EffectEngineLog.logInfo(
                                TAG,
                                "BaseRelativeLayout FFPMReporter report report_list.size=" + report_list!!.size
                            )
                        }
                    }
                }
            }
        } else {
            // Repeat call: no view is built, and source, mType and the receiver keep their earlier
            // values.
            var path = bundle.getString("path")
            if (path != null) {
                pathCode = (path + File.separator + bundle.getString("widgetId")).hashCode().toString()
                val uuid = bundle.getString("uuid")
                if (uuid != null) {
                    EffectEngineLog.logInfo(TAG, "intent theme app uuid = $uuid")
                    mUuid = uuid
                    if (!TextUtils.isEmpty(mUuid)) {
                        // The uuid JSON may carry widget_edit_info and widget_background_alpha.
                        // Each one present is stored under pathCode before the uuid itself, and
                        // both are cast to String.
                        val map = EngineUtils.parseJsonToMap(mUuid)
                        if (map.containsKey("widget_edit_info")) {
                            DataStore.saveData(map.get("widget_edit_info") as String, pathCode)
                        }
                        if (map.containsKey("widget_background_alpha")) {
                            EngineUtils.saveString(
                                "widget_background_alpha",
                                map.get("widget_background_alpha") as String,
                                pathCode
                            )
                        }
                        DataStore.saveUuid(mUuid, pathCode)
                    }
                }
            }
        }
        EffectEngineLog.logInfo(TAG, "end initView")
    }

    /**
     * Only the first AppWidgetHostView up the chain is used. If none exists, nothing is looked up
     * and changeName is not called.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        EffectEngineLog.logInfo(TAG, "onAttachedToWindow-mEngineWrapper, " + (mEngineWrapper == null) + ", " + (bundle != null))
        var vp: ViewParent? = parent
        while (vp != null) {
            EffectEngineLog.logInfo(TAG, "vp = " + vp.javaClass.name)
            if (vp is AppWidgetHostView) {
                try {
                    mHostview = vp
                    // getMethod finds only a public method of this exact name taking (Int,
                    // Bundle); on failure the error is logged and method keeps its earlier value.
                    method = mHostview!!.javaClass.getMethod("onCommandToLauncherExtra", Int::class.java, Bundle::class.java)
                    EffectEngineLog.logInfo(TAG, "find vp and method, hostview = $mHostview method = $method")
                } catch (e: Exception) {
                    EffectEngineLog.logInfo(TAG, "cannot find vp and method, hostview = $mHostview method = $method" + e.message)
                }
                // Runs even if the lookup failed; changeName then just logs.
                changeName()
                // The out-of-time observer is set up only on the launcher and only when the time
                // manager is supported. Each qualifying attach creates a new observer.
                if (isAttachToLauncher() && OutOfTimeAppProvider.isTimeManagerSupported(context)) {
                    initOutOfTimeApp()
                }
                // Stopping here means outer hosts further up are ignored.
                return
            }
            vp = vp.parent
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        EffectEngineLog.logInfo(TAG, "onDetachedFromWindow-mEngineWrapper")
        // Only launcher hosts are paused and released on detach; for a hiboard host this method
        // does nothing beyond logging.
        if (isAttachToLauncher()) {
            mEngineWrapper?.onPause(false, true)
            mEngineWrapper?.releaseVariableUpdater()
            if (mOutOfTimeAppObserver != null) {
                mOutOfTimeAppObserver!!.release()
            }
        }
    }

    /**
     * widget color change callback
     */
    override fun onWidgetColorChange(key: String?, value: Bundle?) {
        EffectEngineLog.logInfo(TAG, "onWidgetColorChange: $key")
    }

    /**
     * widget state change callback
     */
    override fun onWidgetStateChange(i: Int, bundle: Bundle?) {
        // Host status codes arrive as plain numbers; a code not listed only logs.
        when (i) {
            10, 20 -> {
                var isInvokeFunction = true
                if (20 == i) {
                    // Code 20 resumes only when its bundle has a state_fold key; a null bundle
                    // counts as lacking it.
                    isInvokeFunction = bundle?.keySet()?.run { contains("state_fold") } ?: false
                    EffectEngineLog.logInfo(TAG, "statusCode is $i, and state_fold exec: $isInvokeFunction")
                }
                if (isInvokeFunction) {
                    val isHiboard = isAttachToHiboard()
                    val isLauncher = isAttachToLauncher()
                    // When both checks are true, onResume runs twice, both times as (true, true).
                    if (isHiboard) {
                        mEngineWrapper?.onResume(true, isLauncher)
                    }
                    if (isLauncher) {
                        mEngineWrapper?.onResume(isHiboard, true)
                    }
                }
            }
            11 -> {
                val isHiboard = isAttachToHiboard()
                val isLauncher = isAttachToLauncher()
                // Pause always runs, passing the two host checks as found.
                mEngineWrapper?.onPause(isHiboard, isLauncher)
                // A pending quit from code 94 is delivered once on the next hiboard pause, then
                // cleared.
                if (isHiboard && isQuitHiboard) {
                    isQuitHiboard = false
                    EffectEngineLog.logInfo(TAG, "isQuitHiboard--: hiboardQuit")
                    mEngineWrapper?.hiboardQuit()
                }
            }
            40 -> {
                if (isAttachToHiboard()) {
                    mEngineWrapper?.onSleep()
                }
            }
            // A wake-up on hiboard also delivers a pending quit from code 94, once.
            41 -> {
                if (isAttachToHiboard()) {
                    mEngineWrapper?.onWakeUp()
                    if (isQuitHiboardAfterOnSleep) {
                        isQuitHiboardAfterOnSleep = false
                        EffectEngineLog.logInfo(TAG, "isQuitHiboardAfterOnSleep--: hiboardQuit")
                        mEngineWrapper?.hiboardQuit()
                    }
                }
            }
            93 -> {
                isQuitHiboard = false
                isQuitHiboardAfterOnSleep = false
                EffectEngineLog.logInfo(TAG, "onWidgetStateChange-92")
            }
            94 -> {
                // Sets both pending flags: a quit goes out now if on hiboard, and again after the
                // next hiboard pause and the next hiboard wake-up.
                isQuitHiboardAfterOnSleep = true
                isQuitHiboard = isQuitHiboardAfterOnSleep
                val isHiboard = isAttachToHiboard()
                EffectEngineLog.logInfo(TAG, "onWidgetStateChange-94, isAttachToHiboard: $isHiboard")
                if (isHiboard) {
                    mEngineWrapper?.hiboardQuit()
                }
            }
            // Exposure is forwarded only for launcher hosts.
            110 -> {
                if (isAttachToLauncher()) mEngineWrapper?.onExpose()
            }
            // Cleanup here is for hiboard only; on the launcher it happens in the delete receiver
            // set up by initView.
            92 -> {
                val isHiboard = isAttachToHiboard()
                EffectEngineLog.logInfo(TAG, "onWidgetStateChange-92, isAttachToHiboard: $isHiboard")
                if (isHiboard) {
                    mEngineWrapper?.cleanUp()
                }
            }
        }
        EffectEngineLog.logInfo(TAG, "onWidgetStateChange, statusCode: $i")
    }

    /**
     * Open so subclasses can change the observer setup; the base only registers.
     */
    open fun initOutOfTimeApp() {
        registerObserver()
    }

    /**
     * registers the out-of-time app observer; its callback lifts the release
     * limit and calls changeName after a delay
     */
    open fun registerObserver() {
        var listener: OutOfTimeAppObserver.AppListListener? = null
        val that = this@BaseRelativeLayout
        // appList is not read, so any change triggers the same delayed work. postDelayed runs it
        // on the view's UI thread two seconds later.
        listener = object : OutOfTimeAppObserver.AppListListener {
            override fun onListChanged(appList: MutableList<String>?) {
                postDelayed(object : Runnable {
                    override fun run() {
                        that.isReleaseLimit = true
                        changeName()
                        EffectEngineLog.logInfo(TAG, "registerObserver")
                    }
                }, 2000)
            }
        }
        mOutOfTimeAppObserver = OutOfTimeAppObserver(this@BaseRelativeLayout.context, listener)
        // Loads the current app list once at registration.
        mOutOfTimeAppObserver?.reloadAppList()
    }

    override fun onWindowFocusChanged(hasWindowFocus: Boolean) {
        super.onWindowFocusChanged(hasWindowFocus)
        // After an observer change, the next focus change, gained or lost, schedules one more
        // title send two seconds later and clears the flag then. The log below therefore still
        // shows true.
        if (isReleaseLimit) {
            postDelayed(object : Runnable {
                override fun run() {
                    isReleaseLimit = false
                    changeName()
                }
            }, 2000)
        }
        val isHiboard = isAttachToHiboard()
        val isLauncher = isAttachToLauncher()
        // Resumes on focus gain only; losing focus does not pause here.
        if (hasWindowFocus) {
            mEngineWrapper?.onResume(isHiboard, isLauncher)
        }
        EffectEngineLog.logInfo(TAG, "hasWindowFocus:" + hasWindowFocus + ";isReleaseLimit:" + isReleaseLimit)
    }

    /**
     * Package names the attach checks compare with the host view's context package.
     */
    private val hiboard = "com.vivo.hiboard"
    private val launcher = "com.evmerel.launcher2"

    /**
     * @param str  package name of the host
     * @return true if the nearest AppWidgetHostView belongs to str
     */
    private fun isAttach(str: String): Boolean {
        // A view with no parent, or with no AppWidgetHostView among its ancestors, gives false.
        var viewParent: ViewParent? = parent
        while (viewParent != null) {
            if (viewParent is AppWidgetHostView) {
                return TextUtils.equals(viewParent.getContext().getPackageName(), str)
            }
            viewParent = viewParent.parent
        }
        return false
    }

    /**
     * widget attachTo Hiboard
     */
    private fun isAttachToHiboard(): Boolean {
        // The source extra wins over the parent walk: "hiboard" answers true at once, and any
        // other value falls back to the walk.
        if (!TextUtils.isEmpty(source) && source == "hiboard") {
            return true
        }
        return isAttach(hiboard)
    }

    /**
     * widget attachTo launcher
     */
    fun isAttachToLauncher(): Boolean {
        if (!TextUtils.isEmpty(source) && source == "launcher") {
            return true
        }
        return isAttach(launcher)
    }

    /**
     * sends the widget title to the host view
     */
    fun changeName() {
        EffectEngineLog.logInfo(TAG, "rename thread " + Thread.currentThread().id)
        EffectEngineLog.logInfo(
            TAG,
            "method = $method hostview = $mHostview providerType = $mType resId = $mResId"
        )
        // Needs a host and method from onAttachedToWindow and a non-zero id from updateWidgetId.
        // Whichever of these runs last actually sends the title; earlier calls only log.
        if (mHostview != null && method != null && mWidgetId != 0) {
            var title = mWidgetTitle
            // An empty title from widgetExtra falls back to the engine's title for the uuid. The
            // raw name goes to the engine, and the localized one goes to TalkBack and the host.
            if (title.isNullOrEmpty()) {
                title = mEngineWrapper?.getWidgetTitle(mUuid)
            }
            mEngineWrapper?.setWidgetTitle(title)
            val widgetTitle = if (title == null) null else getWidgetTitle(title)
            EffectEngineLog.logInfo(TAG, "update changeName: $widgetTitle")
            TalkBackUtil.setTalkBackTitle(this, widgetTitle)
            // Titles over 16 characters are cut to 16 plus an ellipsis, so a 20-character title
            // becomes 17 characters; one of exactly 16 is sent unchanged.
            val shortTitle = if ((widgetTitle?.length ?: 0) > 16) "${widgetTitle?.substring(0, 16)}…" else widgetTitle
            val bundle = Bundle()
            bundle.putString("title", shortTitle)
            // Example: mType 1 and mResId "0" give a provider string ending in providertypeis1/0;
            // a null mResId appends "null".
            bundle.putString(
                "provider", "com.vivo.effectengine/providertypeis"
                        + this@BaseRelativeLayout.mType + "/" + mResId
            )
            bundle.putInt("widgetId", mWidgetId)
            try {
                // Invoked with 30 as the first argument and this bundle as the second; a failure
                // is only logged.
                ReflectUtils2.invokeMethodAccessible(mHostview, method, 30, bundle)
            } catch (e: Exception) {
                EffectEngineLog.logError(TAG, e.message)
            }
        }
    }

    /**
     * add widgetView
     *
     * @param bundle params bundle
     */
    abstract fun addWidgetView(bundle: Bundle?)

    /**
     * stores the widget id and refreshes the title
     */
    override fun updateWidgetId(widgetID: Int) {
        EffectEngineLog.logInfo(TAG, "update widgetId: $widgetID")
        // The title can only reach the host once this is non-zero, which is why changeName runs
        // right after.
        mWidgetId = widgetID
        changeName()
    }

    /**
     * Matches the raw type name without regard to case to a localized string. For example,
     * "Weather" gives R.string.weather, and any unlisted name, including an empty one, gives
     * R.string.my_widget. Open so subclasses can add names.
     */
    open fun getWidgetTitle(name: String): String {
        if ("steps".equals(name, ignoreCase = true)) {
            return resources.getString(R.string.steps)
        } else if ("music".equals(name, ignoreCase = true)) {
            return resources.getString(R.string.music)
        } else if ("calendar".equals(name, ignoreCase = true)) {
            return resources.getString(R.string.calendar)
        } else if ("weather".equals(name, ignoreCase = true)) {
            return resources.getString(R.string.weather)
        } else if ("weather".equals(name, ignoreCase = true)) {
            return resources.getString(R.string.weather)
        } else if ("schedule".equals(name, ignoreCase = true)) {
            return resources.getString(R.string.schedule)
        } else if ("time".equals(name, ignoreCase = true)) {
            return resources.getString(R.string.times)
        } else if ("timezone".equals(name, ignoreCase = true)) {
            return resources.getString(R.string.time_zone)
        } else if ("alarm".equals(name, ignoreCase = true)) {
            return resources.getString(R.string.alarm)
        } else if ("shortcut".equals(name, ignoreCase = true)) {
            return resources.getString(R.string.shortcut)
        } else if ("countdown".equals(name, ignoreCase = true)) {
            return resources.getString(R.string.countdown)
        } else if ("countdownday".equals(name, ignoreCase = true)) {
            return resources.getString(R.string.countdown_day)
        } else if ("battery".equals(name, ignoreCase = true)) {
            return resources.getString(R.string.battery)
        } else if ("screentime".equals(name, ignoreCase = true)) {
            return resources.getString(R.string.screentime)
        } else if ("screentime".equals(name, ignoreCase = true)) {
            return resources.getString(R.string.screentime)
        } else if ("sticker".equals(name, ignoreCase = true)) {
            return resources.getString(R.string.sticker)
        } else if ("fun".equals(name, ignoreCase = true)) {
            return resources.getString(R.string.fengmian)
        } else if ("checkin".equals(name, ignoreCase = true)) {
            return resources.getString(R.string.check_in)
        } else if ("sun".equals(name, ignoreCase = true)) {
            return resources.getString(R.string.sunrise_sunset)
        } else if ("air".equals(name, ignoreCase = true)) {
            return resources.getString(R.string.air_quality)
        } else if ("uv".equals(name, ignoreCase = true)) {
            return resources.getString(R.string.uv)
        } else if ("health".equals(name, ignoreCase = true)) {
            return resources.getString(R.string.health)
        } else if ("systemdata".equals(name, ignoreCase = true)) {
            return resources.getString(R.string.systemdata)
        } else {
            return resources.getString(R.string.my_widget)
        }
    }

    override fun getWidgetDeepShortcutsData(): String? {
        EffectEngineLog.logInfo(TAG, "getWidgetDeepShortcutsData")
        // Returns null unless the theme package is installed and its theme_support_widget
        // meta-data is at least 1.
        if (EngineUtils.isPackageInstalled(context, "com.evmerel.theme")) {
            val version: Int = EngineUtils.getIntMetaData(
                context.packageManager, "com.evmerel.theme", "theme_support_widget"
            )
            if (version >= 1) {
                var finalJson = JSONObject()
                var shorcutItem = JSONObject()
                var stringCode: String
                val isAlias: Boolean = EngineUtils.getBooleanMetaData(
                    context.packageManager,
                    "com.evmerel.theme",
                    "theme_support_widget_jump_alias"
                )
                // The jump_alias meta-data picks the alias activity or the plain list activity as
                // the component.
                stringCode = if (isAlias)
                    "com.evmerel.theme/com.evmerel.theme.ResListActivityAlias"
                else
                    "com.evmerel.theme/com.evmerel.theme.ResListActivity"
                try {
                    shorcutItem.put("id", WIDGET_DEEP_SHORTCUT_ID)
                    shorcutItem.put("type", WIDGET_DEEP_SHORTCUT_JUMP_ACTIVITY)
                    shorcutItem.put("action", "com.vivo.action.theme.local.widget")
                    shorcutItem.put("component", stringCode)
                    shorcutItem.put("title", getContext().getResources().getString(R.string.theme_setting))
                    var intentValue = JSONObject()
                    // startPath is 14 under the launcher and 15 otherwise.
                    intentValue.put("startPath", if (isAttachToLauncher()) USER_ENTER_COMPONENT_LIBRARY else USER_ENTER_HIBOARD_WIDGET_LIBRARY)
                    EffectEngineLog.logInfo(TAG, "intent-value: $intentValue")
                    shorcutItem.put("value", intentValue.toString())
                    var shortcutList = JSONArray()
                    val isSupportFragment: Boolean = EngineUtils.getBooleanMetaData(
                        context.packageManager,
                        "com.evmerel.theme",
                        "theme_support_transparent_widget"
                    )
                    // The settings entry is added only when the theme package declares transparent
                    // widget support and the engine reports a background or editable widget.
                    if (isSupportFragment) {
                        var isBackgroundWidget = mEngineWrapper?.isBackgroundWidget() ?: false
                        var isEditableWidget = mEngineWrapper?.isEditableWidget() ?: false
                        if (isBackgroundWidget || isEditableWidget) {
                            var editJson = JSONObject()
                            editJson.put("id", WIDGET_SETTING_ID)
                            editJson.put("type", WIDGET_DEEP_SHORTCUT_JUMP_ACTIVITY)
                            editJson.put("action", "com.vivo.action.theme.local.widget")
                            editJson.put("component", "com.evmerel.theme/com.evmerel.theme.attendance.AttendanceActivity")
                            editJson.put("title", getContext().getResources().getString(R.string.widget_setting))
                            val latestEditInfo = mEngineWrapper?.getLatestEditInfo()
                            val height = mEngineWrapper?.getWidgetHeightCellNum()
                            val width = mEngineWrapper?.getWidgetWidthCellNum()
                            // The alpha sent is "-1" for a non-background widget. A background
                            // widget uses the engine's alpha, or "255" when the engine gives none.
                            var black = "-1"
                            if (isBackgroundWidget) {
                                black = mEngineWrapper?.getWidgetBackgroundAlpha() ?: "255"
                            }
                            var uuid = DataStore.getUuid(pathCode)
                            val map = EngineUtils.parseJsonToMap(uuid)
                            // Only rewrites an alpha key already present in the stored uuid JSON;
                            // otherwise the uuid is sent unchanged.
                            if (map != null && map.containsKey("widget_background_alpha")) {
                                map.set("widget_background_alpha", black)
                                uuid = GsonUtils.toJson(map)
                            }
                            val bundle = GsonUtils.toJson(WidgetBundleInfo(latestEditInfo, uuid, width, height))
                            EffectEngineLog.logInfo(TAG, "widget menu params：" + bundle)
                            editJson.put("value", bundle)
                            // Added before the theme entry, so settings comes first in the list.
                            shortcutList.put(editJson)
                        }
                    }
                    shortcutList.put(shorcutItem)
                    // The array is stored as a JSON string inside the object, so a reader must
                    // parse the value again.
                    finalJson.put("shortcut", shortcutList.toString())
                } catch (e: JSONException) {
                    EffectEngineLog.logError(TAG, "getWidgetDeepShortcutsData error e=" + e.message)
                }
                return finalJson.toString()
            }
        }
        return null
    }

    companion object {
        /**
         * The theme entry uses id "1" and the settings entry "0", both with jump type 1.
         */
        const val WIDGET_DEEP_SHORTCUT_ID: String = "1"
        const val WIDGET_DEEP_SHORTCUT_JUMP_ACTIVITY: Int = 1
        const val WIDGET_SETTING_ID = "0"
        /**
         * Values sent as startPath in the shortcut JSON, chosen by isAttachToLauncher.
         */
        const val USER_ENTER_COMPONENT_LIBRARY: Int = 14
        const val USER_ENTER_HIBOARD_WIDGET_LIBRARY: Int = 15
    }
}
