/*
 * Supplies a default for every keyguard facade hook, so subclasses override only what they need.
 * The lifecycle and event methods do nothing, the view getters return null and dispatchKeyEvent
 * reports the key as not handled. getKeyguardStates returns the shared mBundle.
 */
package com.vivo.effectengine.facade;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RemoteViews;

import com.vivo.effectengine.widget.WidgetMessageBean;

public class BaseKeyguardFacade implements IBaseFacade {

    /**
     * Receives state-change notices; it is null after the no-argument constructor, and
     * FtKeyguardFacade checks for null before each notice.
     */
    protected IKeyguardCallback mCallback;
    protected Context mContext;
    /**
     * Created with the instance and returned by reference from getKeyguardStates, so writers and
     * readers share one Bundle.
     */
    protected Bundle mBundle = new Bundle();

    public BaseKeyguardFacade() {
    }

    public BaseKeyguardFacade(Context context, IKeyguardCallback callback) {
        this.mContext = context;
        this.mCallback = callback;
    }

    @Override
    public void onPause() {

    }

    @Override
    public void onResume() {

    }

    @Override
    public void cleanUp() {
    }

    public void notifyFaceUnlockColor(String str) {
    }

    public void keyguardDone() {
    }

    public void startActivity(Intent intent) {
    }

    public void onScreenTurnedOn() {
    }

    public void onScreenTurnedOff() {
    }

    public void onReset(boolean reset) {
        // Do nothing.
    }

    public void notifyListenGamePadEvent(boolean listen) {
    }

    public void onKeyguardInfoChange(Bundle bundle) {
    }

    public void onKeyguardVisibilityChanged(boolean changed) {
        // Do nothing.
    }

    public Bundle getKeyguardStates() {
        return mBundle;
    }

    public View getKeyguardView(String path) {
        return null;
    }

    public View getWidgetView(String path, int width, int height, String widgetId) {
        return null;
    }

    public RemoteViews getThemeWidgetView(int width, int height, String path, String themeId,
            String widgetId, WidgetMessageBean data) {
        return null;
    }

    public void onResourceLoaded() {
    }

    /**
     * Returning false tells the caller the event was not consumed.
     */
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Do nothing.
        return false;
    }

}
