/*
 * Widget layout that RemoteViews can drive. addWidgetView reads a Bundle to fill in the title,
 * content and install button and to record a usage code, the widget id and the widget type. That
 * code decides what a tap does: the whole layout and its button share one handler, which hands a
 * system APK path and package to IntentJumpUtils. onWidgetStateChange rechecks whether the
 * dependent app is installed and supported, then either returns or sends a widget message carrying
 * a new code. Text size limits are applied after initialization and again on attach.
 */
package com.vivo.effectengine.widget;

import util.EngineUtils;
import util.TypefaceUtils;
import util.FontSizeLimitUtils;
import util.GsonUtils;
import util.IntentJumpUtils;
import util.EffectEngineLog;

import app.intentrouter.IntentTask;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.RemotableViewMethod;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.vivo.effectengine.R;
import com.vivo.effectengine.data.updater.health.HealthUtils;
import com.vivo.effectengine.wrapper.WidgetExtraBean;

@RemoteViews.RemoteView
public class CustomeThemeRelativeLayout extends BaseRelativeLayout implements View.OnClickListener {
    public static final int FONT_LIMIT_4 = 4;
    public static final int FONT_LIMIT_5 = 5;
    private static final String TAG = "CustomeThemeRelativeLayout";
    public static final int WGHT_65 = 65;
    private String mPkgId;
    private String mResId;
    private TextView mThemeApply;
    private TextView mThemeContent;
    private TextView mThemeTitle;
    /**
     * Usage code from the Bundle, -1 when absent; the values 1001 to 1007 drive onClick and
     * onWidgetStateChange.
     */
    private int mType;
    private int mUseStat;
    private String mWidgetExtra;
    private String mWidgetId;
    private WidgetExtraBean mWidgetMessageBean;

    public CustomeThemeRelativeLayout(Context context) {
        super(context);
    }

    public CustomeThemeRelativeLayout(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    /**
     * Looks up the three TextViews, so onConfigurationChanged and setTextSizeChange rely on this
     * having run first.
     */
    private void initCustomView(Bundle bundle) {
        this.mThemeTitle = (TextView) findViewById(R.id.tv_theme_title);
        this.mThemeContent = (TextView) findViewById(R.id.tv_theme_content);
        this.mThemeApply = (TextView) findViewById(R.id.tv_theme_install);
        this.mThemeContent.setTypeface(TypefaceUtils.getTypeface(getContext(), 65, 0, true, true));
        this.mUseStat = bundle.getInt("useStat", -1);
        this.mPkgId = bundle.getString("pkgId");
        this.mResId = bundle.getString("resId");
        this.mWidgetExtra = bundle.getString("widgetExtra");
        this.mWidgetId = bundle.getString("widgetId");
        // Read under the key "themType" and defaulting to 1; this value later selects the target
        // of refreshWidget's message.
        this.mType = bundle.getInt("themType", 1);
        // changeName builds the host's provider string from the base's type and resId.
        setMType(this.mType);
        setMResId(this.mResId);
        EffectEngineLog.logInfo(TAG, "initCustomView:widgetExtra:" + this.mWidgetExtra);
        String title;
        // The literal string "null" is handled the same as an empty value. Otherwise the subtype
        // is used, then the type, and then the default string. Example: type "X" with an empty
        // subtype gives the title "X".
        if ("null".equals(this.mWidgetExtra) || TextUtils.isEmpty(this.mWidgetExtra)) {
            title = getResources().getString(R.string.widget_wgt_contentview_ellipsize);
        } else {
            WidgetExtraBean widgetExtraBean = GsonUtils.fromJson(this.mWidgetExtra, WidgetExtraBean.class);
            this.mWidgetMessageBean = widgetExtraBean;
            String subtype = widgetExtraBean.getSubtype();
            title = TextUtils.isEmpty(subtype) ? this.mWidgetMessageBean.getType() : subtype;
            if (TextUtils.isEmpty(title)) {
                title = getResources().getString(R.string.widget_wgt_contentview_ellipsize);
            }
        }
        setMWidgetTitle(title);
        setInstallClick();
        // Queued to the UI thread so that the size limits are applied after the current update
        // finishes.
        post(new Runnable() {
            @Override
            public void run() {
                CustomeThemeRelativeLayout.this.setTextSizeChange();
            }
        });
    }

    @Override
    @RemotableViewMethod
    public void addWidgetView(Bundle bundle) {
        EffectEngineLog.logInfo(TAG, "CustomeThemeRelativeLayout\uff1aaddWidgetView");
        initCustomView(bundle);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        EffectEngineLog.logInfo(TAG, "onAttachedToWindow:useStat:" + this.mUseStat);
        setTextSizeChange();
    }

    @Override
    public void onClick(View view) {
        // Only the codes 1001, 1006 and 1007 act on a tap; any other code does nothing.
        int useStat = this.mUseStat;
        if (useStat == 1001) {
            EffectEngineLog.logError(TAG, "onClick: goInstall\uff1a \uff1a" + this.mUseStat + ",pkgId:" + this.mPkgId + ",resId:" + this.mResId);
            IntentJumpUtils.installSystemApk(getContext(), "/system/custom/app/BBKTheme/BBKTheme.apk", "com.evmerel.theme");
        } else if (useStat == 1006) {
            IntentJumpUtils.installSystemApk(getContext(), "system/custom/app/BBKWeather/BBKWeather.apk", IntentTask.weatherPackage);
        } else if (useStat == 1007) {
            IntentJumpUtils.installApkOrOpenStore(getContext(), HealthUtils.PACKAGE_NAME_OF_HEALTH, "/system/custom/app/ihealth/ihealth.apk");
        }
    }

    @Override
    protected void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        EffectEngineLog.logInfo(TAG, "onConfigurationChanged:");
        setBackgroundColor(getResources().getColor(R.color.widget_custom_theme_bg_color));
        this.mThemeTitle.setTextColor(getResources().getColor(R.color.widget_custom_theme_title_textcolor));
        this.mThemeContent.setTextColor(getResources().getColor(R.color.widget_custom_theme_content_textcolor));
    }

    @Override
    public void onWidgetStateChange(int i, Bundle bundle) {
        EffectEngineLog.logInfo(TAG, "onWidgetStateChange:useStat=" + this.mUseStat);
        // For event 10, codes 1001 and 1002 only ask IntentJumpUtils to update the widgets and
        // then stop.
        if (10 == i && (this.mUseStat == 1001 || this.mUseStat == 1002)) {
            IntentJumpUtils.updateWidgetsIfThemeSupports(getContext());
            return;
        }
        String code = "";
        // Code 1005: when the provider's metadata flag is 1, code stays empty and the refresh is
        // sent. Otherwise the method returns if the app is installed and sends "1006" if it is
        // not.
        if (10 == i && this.mUseStat == 1005) {
            if (EngineUtils.getIntMetaData(getContext().getPackageManager(), "com.vivo.weather.provider", "vivo.weather.data.support.effectengine") != 1) {
                if (EngineUtils.isPackageInstalled(getContext(), "com.vivo.weather")) {
                    return;
                } else {
                    code = "1006";
                }
            }
        } else {
            int useStat = this.mUseStat;
            // Code 1006 is checked for any event. Installed with a flag other than 1 sends "1005".
            // Installed with a flag of 1 sends an empty code. Not installed returns. Example:
            // installed with flag 0 gives "1005".
            if (useStat == 1006) {
                if (EngineUtils.isPackageInstalled(getContext(), "com.vivo.weather") && EngineUtils.getIntMetaData(getContext().getPackageManager(), "com.vivo.weather.provider", "vivo.weather.data.support.effectengine") != 1) {
                    code = "1005";
                } else if (!EngineUtils.isPackageInstalled(getContext(), "com.vivo.weather") || EngineUtils.getIntMetaData(getContext().getPackageManager(), "com.vivo.weather.provider", "vivo.weather.data.support.effectengine") != 1) {
                    return;
                }
            } else if (10 == i && useStat == 1004) {
                if (!HealthUtils.isHealthVersionSupport(getContext())) {
                    if (IntentJumpUtils.isPackageInstalled(getContext(), HealthUtils.PACKAGE_NAME_OF_HEALTH)) {
                        return;
                    } else {
                        code = "1007";
                    }
                }
            } else if (10 != i || useStat != 1007) {
                // Code 1007 on event 10: installed but unsupported sends "1004", installed and
                // supported sends an empty code, and not installed returns.
                return;
            } else {
                if (IntentJumpUtils.isPackageInstalled(getContext(), HealthUtils.PACKAGE_NAME_OF_HEALTH) && !HealthUtils.isHealthVersionSupport(getContext())) {
                    code = "1004";
                } else if (!IntentJumpUtils.isPackageInstalled(getContext(), HealthUtils.PACKAGE_NAME_OF_HEALTH) || !HealthUtils.isHealthVersionSupport(getContext())) {
                    return;
                }
            }
        }
        refreshWidget(code);
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
    }

    /**
     * Builds a message whose widget id is parsed from mWidgetId with -1 as the fallback, then
     * sends it as JSON under mType.
     */
    public void refreshWidget(String dependAppNotSupportCode) {
        EffectEngineLog.logInfo(TAG, "refreshWidget:code=" + dependAppNotSupportCode);
        WidgetMessageBean widgetMessageBean = new WidgetMessageBean();
        widgetMessageBean.widgetId = EngineUtils.parseIntOrDefault(this.mWidgetId, -1);
        widgetMessageBean.dependAppNotSupportCode = dependAppNotSupportCode;
        IntentJumpUtils.sendWidgetMessage(getContext(), this.mType, GsonUtils.toJson(widgetMessageBean));
    }

    /**
     * The button and the whole layout both route taps to onClick.
     */
    public void setInstallClick() {
        this.mThemeApply.setOnClickListener(this);
        setOnClickListener(this);
    }

    /**
     * Caps the text scaling of the title, content and button, then caps the button width using its
     * normal and limit dimensions. It reads the view fields, so initCustomView must have run
     * first.
     */
    public void setTextSizeChange() {
        EffectEngineLog.logInfo(TAG, "setTextSizeChange=");
        FontSizeLimitUtils.limitTextSize(getContext(), R.id.tv_theme_title, this.mThemeTitle, 5);
        FontSizeLimitUtils.limitTextSize(getContext(), R.id.tv_theme_content, this.mThemeContent, 4);
        FontSizeLimitUtils.limitTextSize(getContext(), R.id.tv_theme_install, this.mThemeApply, 5);
        FontSizeLimitUtils.limitViewWidth(getContext(), this.mThemeApply, 5, getResources().getDimension(R.dimen.widget_custom_theme_apply_button_width), getResources().getDimension(R.dimen.widget_small_btn_width_limit));
    }
}
