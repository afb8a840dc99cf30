/*
 * Keeps the is_music_playing engine variable at 1 or 0 by watching audio track events for packages
 * that MusicPackages accepts as music players. resume writes an immediate reading from
 * isMusicPlaying and registers TrackStateCallback. Each callback parses its event, updates
 * playingPkgs and posts a delayed message. The main-looper handler re-checks stop reports before
 * calling notifyAudioState. pause unregisters the callback and drops pending messages.
 * playingPkgs, pkgByUid and unsupportedPkgs are shared by the callback, the handler and the
 * polling helpers.
 */
package app.updater;

import app.engine.data.DoubleVariable;

import util.EffectEngineLog;
import util.DeviceUtils;

import android.content.Context;
import android.content.Intent;
import android.media.AudioFeatures;
import android.media.AudioManager;
import android.media.AudioPlaybackConfiguration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.vivo.effectengine.EngineWidgetRoot;
import com.vivo.effectengine.data.updater.music.AudioPlaybackUtils;
import com.vivo.effectengine.data.updater.music.MusicPackages;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MusicPlayerUpdater extends BaseUpdater {
    private static final String TAG = "MusicPlayerVariableUpdater";
    private DoubleVariable isPlayingVar;
    private DoubleVariable waveLevelVar;
    private TrackStateCallback trackStateCallback;
    private AudioFeatures audioFeatures;
    private AudioManager audioManager;
    /**
     * Packages currently believed to be playing. isMusicPlaying, hasActivePlayback, start events
     * and the handler's stop re-check add to it, and stop events remove one package at a time. A
     * non-empty list keeps a stop from one package from reporting "not playing".
     */
    private List playingPkgs = new ArrayList();
    /**
     * Cache from integer uid to package name. Only uids whose package passed
     * MusicPackages.isMusicPackage are stored, so a hit means the uid belongs to a music app and
     * the package lookup is skipped.
     */
    private HashMap pkgByUid = new HashMap();
    /**
     * Holds client uid strings, not package names, whose package was found not to be music; later
     * callbacks from these uids are dropped early.
     */
    private List unsupportedPkgs = new ArrayList(); // 不支持
    private EngineWidgetRoot widgetRoot;
    private Handler handler;

    public MusicPlayerUpdater(EngineWidgetRoot widgetRoot) {
        super(TAG, widgetRoot.getContext());
        // Handler on the main looper, so every state write from delayed events runs there; only
        // messages with what == 1 carry a state.
        this.handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 1) {
                    Bundle bundle = msg.getData();
                    if (bundle != null) {
                        boolean isPlaying = bundle.getBoolean("music_play_state");
                        // A reported stop is not taken at face value. If pkg is a music package
                        // and the raw track info still contains it as a substring, the package
                        // stays playing. Otherwise the result falls back to the active playback
                        // configs.
                        if (!isPlaying) {
                            String pkg = bundle.getString("music_pkg_key");
                            String getPlayTrackInfo = audioManager.getParameters("GetPlayTrackInfo");
                            if (!TextUtils.isEmpty(getPlayTrackInfo) && getPlayTrackInfo.contains(pkg)
                                    && MusicPackages.isMusicPackage(pkg)) {
                                if (playingPkgs != null && !playingPkgs.contains(pkg)) {
                                    playingPkgs.add(pkg);
                                }
                                isPlaying =true;
                                EffectEngineLog.logInfo(TAG, ":onCallback " + pkg + " playtrack contains this , do not stop");
                            } else {
                                // No track-info match, so the state is whatever the active
                                // playback configurations show; that call also adds any music
                                // packages it finds to playingPkgs.
                                isPlaying =  hasActivePlayback();
                            }
                        }
                        notifyAudioState(isPlaying);
                    }
                }
            }
        };
        this.widgetRoot = widgetRoot;
        this.isPlayingVar = new DoubleVariable("is_music_playing", widgetRoot.getVariables());
        this.waveLevelVar = new DoubleVariable("music_wave_level", this.widgetRoot.getVariables());
        trackStateCallback = new TrackStateCallback(widgetRoot.getContext(), "TrackState:", new Object());
        audioFeatures = new AudioFeatures(widgetRoot.getContext(), "TrackState:", null);
        audioManager = (AudioManager) this.widgetRoot.getContext().getSystemService(Context.AUDIO_SERVICE);
    }

    @Override
    public void onNotify(Context context, Intent intent, Object result) {

    }

    @Override
    public void pause() {
        // The manager pause happens first whether or not the variable is used; the callback work
        // below runs only when some expression tracks is_music_playing.
        super.pause();
        if (!widgetRoot.getVariables().isTracked("is_music_playing")) {
            EffectEngineLog.logDebug(TAG, "pause not used music");
            return;
        }
        try {
            audioFeatures.unregisterAudioFeatureCallback(trackStateCallback, "TrackState:", null);
        } catch (Exception e) {
            EffectEngineLog.logErrorWithThrowable(TAG, "pause: ", e);
        }
        // Drops any pending delayed state message so nothing writes the variable after pause.
        handler.removeCallbacksAndMessages(null);
        EffectEngineLog.logInfo(TAG, "pause unregister Callback");
    }

    @Override
    public void resume() {
        super.resume();
        if (!widgetRoot.getVariables().isTracked("is_music_playing")) {
            EffectEngineLog.logDebug(TAG, "resume not used music");
            return;
        }
        // Writes a fresh reading before registering, so the variable is right even if no track
        // event arrives after resume.
        notifyAudioState(isMusicPlaying());
        try {
            audioFeatures.registerAudioFeatureCallback(trackStateCallback, "TrackState:", null);
        } catch (Exception e) {
            EffectEngineLog.logErrorWithThrowable(TAG, "resume: ", e);
        }
        EffectEngineLog.logInfo(TAG, "resume register Callback");
    }

    public boolean isMusicPlaying() {
        boolean isPlaying = false;
        try {
            // playingPkgs is rebuilt from scratch on each full check.
            playingPkgs.clear();
            String getPlayTrackInfo = audioManager.getParameters("GetPlayTrackInfo");
            EffectEngineLog.logInfo(TAG, "getPlayTrackInfo: " + getPlayTrackInfo);
            // The track info is cut into segments at each "TrackInfo" marker, and a segment
            // containing "ClientName" yields the package. Example: segment
            // "ClientName:pkg.a;State:x" gives split(":")[1] = "pkg.a;State", then split(";")[0] =
            // "pkg.a".
            if (!TextUtils.isEmpty(getPlayTrackInfo) && getPlayTrackInfo.contains("TrackInfo")) {
                String[] trackInfoArray = getPlayTrackInfo.split("TrackInfo");
                for (String trackInfo : trackInfoArray) {
                    if (!TextUtils.isEmpty(trackInfo)) {
                        if (trackInfo.contains("ClientName")) {
                            String pkg = trackInfo.split(":")[1];
                            if (!TextUtils.isEmpty(pkg)) {
                                if (pkg.contains(";")) {
                                    pkg = pkg.split(";")[0];
                                }
                            }
                            EffectEngineLog.logInfo(TAG, "judgeIsMusicPlaying pkg:" + pkg);
                            if (MusicPackages.isMusicPackage(pkg)) {
                                isPlaying = true;
                                if (!playingPkgs.contains(pkg)) {
                                    playingPkgs.add(pkg);
                                }
                            }
                        }
                    }
                }
            }
            // The returned value is taken from hasActivePlayback and replaces the flag set in the
            // loop; the loop's lasting effect is the packages it adds to playingPkgs. If anything
            // throws before this line, the loop's flag is returned instead.
            isPlaying = hasActivePlayback();
        } catch (Exception e) {
            EffectEngineLog.logErrorWithThrowable(TAG, "judgeIsMusicPlaying ", e);
        }
        EffectEngineLog.logInfo(TAG, "judgeIsMusicPlaying:" + isPlaying);
        return isPlaying;
    }

    /**
     * Returns true when any active playback configuration has player state 2 and a uid whose
     * package is a music package. Matching packages are appended to playingPkgs without clearing
     * it first.
     */
    private boolean hasActivePlayback() {
        List<AudioPlaybackConfiguration> audioPlaybackConfigurations = null;
        boolean isPlaying = false;
        try {
            // If the configurations can't be read, the answer is false and playingPkgs is left as
            // it was.
            audioPlaybackConfigurations = audioManager.getActivePlaybackConfigurations();
        } catch (Exception e) {
            EffectEngineLog.logErrorWithThrowable(TAG, "initPlayingList", e);
            return isPlaying;
        }
        try {
            // An exception inside the loop ends the scan but keeps the result and the packages
            // found so far.
            for (int i = 0; i < audioPlaybackConfigurations.size(); i++) {
                AudioPlaybackConfiguration apc = audioPlaybackConfigurations.get(i);
                int uid = AudioPlaybackUtils.getClientUid(apc);
                String pkg = DeviceUtils.getPackageNameForUid(this.widgetRoot.getContext(), uid);
                int playerType = AudioPlaybackUtils.getPlayerState(apc);
                EffectEngineLog.logDebug(TAG, "pkgName = " + pkg + ", playState = " + playerType + ", uid = " + uid);
                if (playerType == 2) {
                    EffectEngineLog.logInfo(TAG, "activePkg: playState " + playerType + "activePkg " + pkg);
                    if (pkg != null && MusicPackages.isMusicPackage(pkg)) {
                        isPlaying = true;
                        if (!playingPkgs.contains(pkg)) {
                            playingPkgs.add(pkg);
                        }
                    }
                }
            }
        } catch (Exception e) {
            EffectEngineLog.logErrorWithThrowable(TAG, "initPlayingList:e= ", e);
        }
        return isPlaying;
    }

    /**
     * Receives the audio framework's track-state strings for the "TrackState:" identifier once
     * resume registers it.
     */
    private class TrackStateCallback extends AudioFeatures.AudioFeatureCallback {
        TrackStateCallback(Context context, String identifier, Object callbackObj) {
            super(context, identifier, callbackObj);
        }

        /**
         * Synchronized on the callback, so two events can't update the shared lists at once
         * through this path. It always returns null. Parse errors, such as a field without "=" or
         * a non-numeric value, are logged and the event is dropped.
         */
        public synchronized String onCallback(String  playTrackbackInfo, Object object) {
            try {
                // 格式:TrackState:uid;streamType;trackState[;clientUid], 每项为key=value
                EffectEngineLog.logInfo(TAG, "onCallback arg0 is " + playTrackbackInfo);
                if (TextUtils.isEmpty(playTrackbackInfo)) {
                    return null;
                }
                if (!playTrackbackInfo.startsWith("TrackState:")) {
                    return null;
                }
               // 播放回调信息格式化处理
                String playTrackStateInfo = playTrackbackInfo.substring(("TrackState:").length());
                // Example: "TrackState:uid=10100;streamType=3;trackState=1" becomes ["uid=10100",
                // "streamType=3", "trackState=1"]. That gives pkgUid 10100, streamType 3
                // (AudioManager.STREAM_MUSIC) and trackState 1. With fewer than three fields the
                // event is ignored.
                String[] trackStateInfoArray = playTrackStateInfo.split(";");
                if (trackStateInfoArray.length >= 3) {
                    boolean isPlaying = false;
                    int pkgUid = Integer.valueOf(trackStateInfoArray[0].split("=")[1]);
                    int streamType = Integer.valueOf(trackStateInfoArray[1].split("=")[1]);
                    int trackState = Integer.valueOf(trackStateInfoArray[2].split("=")[1]);
                    // A fourth field, when present, is the client uid as a string; otherwise it
                    // comes from DeviceUtils.getProcessUid for pkgUid. All later checks and
                    // lookups use this client uid, not pkgUid.
                    String clientUid = trackStateInfoArray.length > 3 ? trackStateInfoArray[3].split("=")[1] : DeviceUtils.getProcessUid(MusicPlayerUpdater.this.widgetRoot.getContext(), Integer.parseInt(pkgUid+""));
                    String pkg = "";
                    int puid = Integer.parseInt(clientUid);
                    if (puid == 1000 || puid == -1) {
                        EffectEngineLog.logError(TAG, ":onCallback filter ,just return!!!  " + puid);
                        return null;
                    }
                    // Uids already known to be non-music return here before any package lookup.
                    if (unsupportedPkgs.contains(clientUid)) {
                        EffectEngineLog.logError(TAG, ":onCallback filter not white list,just return!!!  " + clientUid);
                        return null;
                    }
                    //只考虑STREAM_MUSIC
                    if (streamType != AudioManager.STREAM_MUSIC) {
                        EffectEngineLog.logError(TAG, ":onCallback not STREAM_MUSIC,just return!!!   " + clientUid);
                        return null;
                    }

                    boolean isMusic = false;
                    // A cache hit is trusted as music, since only music packages are ever put in
                    // the cache.
                    if (pkgByUid.get(puid) != null) {
                        pkg = (String) pkgByUid.get(puid);
                        isMusic = true;
                    } else  {
                        pkg = DeviceUtils.getPackageNameForUid(MusicPlayerUpdater.this.widgetRoot.getContext(), puid);
                        isMusic = MusicPackages.isMusicPackage(pkg);
                    }

                    if (isMusic) {
                        if (pkgByUid.get(puid) == null) {
                            pkgByUid.put(puid, pkg);
                        }
                        if (trackState == 1) {//start
                            if (playingPkgs != null && !playingPkgs.contains(pkg)) {
                                playingPkgs.add(pkg);
                            }
                            isPlaying = true;
                        } else {
                            if (playingPkgs != null) {
                                playingPkgs.remove(pkg);
                            }
                            if (playingPkgs.size() != 0) {
                                isPlaying = true;
                            }
                        }
                    } else {
                        // Removing and then adding keeps a single copy of the uid in the list.
                        unsupportedPkgs.remove(clientUid);
                        unsupportedPkgs.add(clientUid);
                        EffectEngineLog.logInfo(TAG, ":onCallback  not not support: " + pkg);
                    }

                        // Non-music events also reach here, with isPlaying false, so they post a
                        // stop that the handler re-checks. Starts are delivered after 100 ms and
                        // stops after 200 ms.
                        notifyAudioStateDelayed(pkg, isPlaying, isPlaying ? 100 : 200);
                }
            } catch (Exception e) {
                EffectEngineLog.logErrorWithThrowable(TAG, "AudioFeatureCallback error", e);
            }

            return null;
        }
    }
    /**
     * Writes 1 or 0 into the engine variable; the null branch only logs.
     */
    private void notifyAudioState(boolean audioPlaying) {
        if (null != this.isPlayingVar) {
            this.isPlayingVar.setValue(audioPlaying ? 1 : 0);
            EffectEngineLog.logDebug("MusicPlayerVariableUpdater", "notifyAudioStateChange playMusic" + audioPlaying);
        } else {
            EffectEngineLog.logWarning("MusicPlayerVariableUpdater", "notifyAudioStateChange isMusicPlaying is null");
        }
    }



    private void notifyAudioStateDelayed(final String pkg, final boolean state, final int delay) {
        EffectEngineLog.logDebug(TAG, "notifyAudioStateDelay  pkg = " + pkg + ", state = " + state);
        // Removing the pending message first keeps at most one state message queued, so only the
        // last event within the delay is delivered. Example: a stop posted with 200 ms, followed
        // 50 ms later by a start, results only in the start, delivered 100 ms after it.
        handler.removeMessages(1);
            Message msg = handler.obtainMessage(1);
            msg.what = 1;
            Bundle bundle = new Bundle();
            bundle.putString("music_pkg_key", pkg);
            bundle.putBoolean("music_play_state", state);
            msg.setData(bundle);
            handler.sendMessageDelayed(msg, delay);

    }

}
