/*
 * Feeds the music widget variables (playing state, position percent, track, artist and app name)
 * from the shared MusicConnectInstance. The constructor builds a TrackListener that writes those
 * variables and requests a render, and wraps it in a FreshBinRecord. resume marks the updater
 * fresh and adds the record on the engine worker thread; pause, stop and release clear the flag
 * and remove it. Listener calls that arrive while isFresh is false are logged and ignored, so the
 * variables only change between resume and the next pause, stop or release.
 */
package app.updater;

import app.engine.data.DoubleVariable;
import app.engine.data.StringVariable;

import util.EffectEngineLog;

import android.content.Context;
import android.content.Intent;

import com.vivo.effectengine.EngineWidgetRoot;
import com.vivo.effectengine.data.updater.music.MusicConnectInstance;
import com.vivo.effectengine.data.updater.music.FreshBinRecord;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 音乐引擎用到的variable值
 */
public class MusicWidgetUpdater extends BaseUpdater {

    private static String TAG = "MusicWidgetVariableUpdater";

    // 指的一定是自己关联的组件的widgetRoot
    private final EngineWidgetRoot widgetRoot;
    // 音乐播放状态
    private final DoubleVariable playingVar;

    // 音乐播放进度
    private final DoubleVariable positionVar;

    // 音乐标题字符串
    private final StringVariable trackNameVar;

    // 音乐artist字符串
    private final StringVariable artistNameVar;

    // 音乐包名字符串
    private final StringVariable appNameVar;
    /**
     * Record handed to MusicConnectInstance for adding and removing; it carries the listener, the
     * widget root and an operation time that resume refreshes.
     */
    private FreshBinRecord musicCallback;
    /**
     * Gate read by every listener method. It is an AtomicBoolean so the value set in resume,
     * pause, stop and release is seen by whichever thread calls the listener.
     */
    private AtomicBoolean isFresh = new AtomicBoolean(false);

    public interface TrackListener {
        void onTrackInfo(String trackName, String artistName);
        void onPositionPercent(Double percent);
        void onPlayingState(int state);
        void onAppName(String appName);
        void onMusicInfo(int isPlaying, double musicPositionPercent, String trackName, String artistName,String packageName);
    }

    TrackListener listener = null;

    public MusicWidgetUpdater(EngineWidgetRoot widgetRoot) {
        super(TAG, widgetRoot.getContext());
        this.widgetRoot = widgetRoot;
        this.playingVar = new DoubleVariable("is_music_playing", widgetRoot.getVariables());
        this.positionVar = new DoubleVariable("music_widget_position_percent", widgetRoot.getVariables());
        this.trackNameVar = new StringVariable("music_widget_track_name", widgetRoot.getVariables());
        this.artistNameVar = new StringVariable("music_widget_artist_name", widgetRoot.getVariables());
        this.appNameVar = new StringVariable("music_widget_app_name", widgetRoot.getVariables());

        // Each method returns at once unless isFresh is set, then writes its variables and
        // requests one render. onMusicInfo sets all five variables with a single render; the other
        // methods update only their own fields.
        listener = new TrackListener() {
            @Override
            public void onTrackInfo(String trackName, String artistName) {
                EffectEngineLog.logInfo(TAG, hashCode() + " isFresh = " + isFresh.get() + " fresh song info"+"  trackName = " + trackName + ", artistName = " + artistName);
                if (!isFresh.get()) {
                    return;
                }
                trackNameVar.setValue(trackName);
                artistNameVar.setValue(artistName);
                widgetRoot.requestRender();
            }

            @Override
            public void onPositionPercent(Double percent) {
                EffectEngineLog.logInfo(TAG, hashCode() + " isFresh = " + isFresh.get() + " fresh percent = " + percent);
                if (!isFresh.get()) {
                    return;
                }
                positionVar.assignValue(percent);
                widgetRoot.requestRender();
            }

            @Override
            public void onPlayingState(int state) {
                EffectEngineLog.logInfo(TAG, hashCode() + " isFresh = " + isFresh.get() + " fresh isPlaying = " + state);
                if (!isFresh.get()) {
                    return;
                }
                playingVar.setValue(state);
                widgetRoot.requestRender();
            }

            @Override
            public void onAppName(String appName) {
                EffectEngineLog.logInfo(TAG, hashCode() + " isFresh = " + isFresh.get() + " fresh appName = " + appName);
                if (!isFresh.get()) {
                    return;
                }
                appNameVar.setValue(appName);
                widgetRoot.requestRender();
            }

            @Override
            public void onMusicInfo(int isPlaying, double musicPositionPercent, String trackName, String artistName,String packageName) {
                EffectEngineLog.logInfo(TAG, hashCode() + " isFresh = " + isFresh.get() + " fresh music info "+"isPlaying = " + isPlaying+", positionPercent = " + musicPositionPercent + " , trackName = " + trackName + ", artistName = " + artistName + ", appName = " + packageName);
                if (!isFresh.get()) {
                    return;
                }
                playingVar.setValue(isPlaying);
                positionVar.setValue(musicPositionPercent);
                trackNameVar.setValue(trackName);
                artistNameVar.setValue(artistName);
                appNameVar.setValue(packageName);
                widgetRoot.requestRender();
            }

            // equals and hashCode only delegate to Object, giving identity semantics; the hashCode
            // printed in the logs above tells listener instances apart.
            @Override
            public boolean equals(Object obj) {
                return super.equals(obj);
            }

            @Override
            public int hashCode() {
                return super.hashCode();
            }
        };

        // The record is built once here and reused for every add and remove over the updater's
        // life.
        musicCallback = new FreshBinRecord(listener,widgetRoot,System.currentTimeMillis());
    }

    @Override
    public void onNotify(Context context, Intent intent, Object result) {

    }

    @Override
    public void release() {
        super.release();
        // The flag is cleared after unregistering but before the record is removed, so listener
        // calls in between are ignored.
        isFresh.set(false);
        if (musicCallback != null) {
            EffectEngineLog.logInfo(TAG, "onReleaseVariableUpdater mFreshBin = " + musicCallback.toString());
            MusicConnectInstance.getInstance().removeCallback(musicCallback, System.currentTimeMillis());
        } else {
            EffectEngineLog.logInfo(TAG, "onReleaseVariableUpdaterManager pair null");
        }
    }

    @Override
    public void stop() {
            // The flag goes down first, so no listener write is applied while unregistering and
            // removing.
            isFresh.set(false);
            super.stop();
            if (musicCallback != null) {
                EffectEngineLog.logInfo(TAG, "onRenderThreadStoped mFreshBin = " + musicCallback.toString());
                MusicConnectInstance.getInstance().removeCallback(musicCallback, System.currentTimeMillis());
            } else {
                EffectEngineLog.logInfo(TAG, "onRenderThreadStoped pair null");
            }
    }

    @Override
    public void pause() {
            // Here the record is removed before the manager pause, the reverse of the order in
            // resume.
            isFresh.set(false);
            if (musicCallback != null) {
                EffectEngineLog.logInfo(TAG, "pause mFreshBin = " + musicCallback.toString());
                MusicConnectInstance.getInstance().removeCallback(musicCallback, System.currentTimeMillis());
            } else {
                EffectEngineLog.logInfo(TAG, "pause pair null");
            }
        super.pause();
    }

    @Override
    public void resume() {
        super.resume();
        try {
            // isFresh is set before the record is added, so the first update after adding is
            // applied, not dropped.
            isFresh.set(true);
                if (musicCallback != null) {
                    EffectEngineLog.logInfo(TAG, "resume mFreshBin = " + musicCallback.toString());
                    // The operation time is stamped with the resume time before the record is
                    // queued for adding.
                    musicCallback.operateTime = System.currentTimeMillis();
                    // addCallback runs later on the engine worker thread. The removeCallback calls
                    // in pause, stop and release run on the caller's thread and pass the current
                    // time.
                    widgetRoot.getEngineWorkerThread().getHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            MusicConnectInstance.getInstance().addCallback(musicCallback);
                        }
                    });
                } else {
                    EffectEngineLog.logInfo(TAG, "resume pair null");
                }
        } catch (Exception e1) {
            // Any exception is logged and swallowed; isFresh stays true if it was set before the
            // failure.
            EffectEngineLog.logError(TAG, "ex:" + e1.getMessage());
        }
    }
}
