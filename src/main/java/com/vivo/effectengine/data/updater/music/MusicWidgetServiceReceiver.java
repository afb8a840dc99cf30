/*
 * Listens for broadcasts and, only for the music widget bind action, asks the MusicConnectInstance
 * singleton to start the music service. If TimeChecker reports the last start as within one
 * second, the broadcast is dropped, so a burst of broadcasts triggers one start. Any other action
 * is logged and ignored.
 */
package com.vivo.effectengine.data.updater.music;

import timing.TimeChecker;
import util.EffectEngineLog;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class MusicWidgetServiceReceiver extends BroadcastReceiver {
    public static final String TAG = "MusicWidgetServiceReceiver";
    //记录上次启动服务的时间
    private long lastStartTime = 0;

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        EffectEngineLog.logInfo(TAG, "onReceive action = " + action);
        if ("vivo.intent.action.MUSIC_WIDGET_SERVICE_BIND".equals(action)) {
            if (TimeChecker.INSTANCE.isWithinOneSecond(lastStartTime)) {
                EffectEngineLog.logInfo(TAG, "needn't starMusicService, fastBroadCast = " + action);
                return;
            }

            // Recorded before starting the service, so a broadcast arriving while
            // startMusicService runs is already measured against this time.
            lastStartTime = System.currentTimeMillis();
            EffectEngineLog.logInfo(TAG, "need to starMusicService, fastBroadCast = " + action);
            MusicConnectInstance.getInstance().startMusicService();
        }
    }
}
