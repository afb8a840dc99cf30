// Stand-in for the vendor framework class android.media.AudioFeatures: delivers track-state
// callbacks "<tag>uid=U;streamType=S;trackState=1|0;clientUid=U" when a player starts or stops,
// fed here from AudioManager's public playback-configuration callback.
package android.media;

import android.content.Context;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AudioFeatures {
    private final AudioManager audioManager;
    private final Map<AudioFeatureCallback, TrackStateListener> listeners = new HashMap<>();

    public AudioFeatures(Context context, String tag, Object obj) {
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    public synchronized void registerAudioFeatureCallback(AudioFeatureCallback callback, String tag, Object obj) {
        if (listeners.containsKey(callback)) {
            return;
        }
        TrackStateListener listener = new TrackStateListener(callback, tag);
        // Players already playing are the starting point; only later changes are reported.
        listener.started = startedPlayers(audioManager.getActivePlaybackConfigurations());
        listeners.put(callback, listener);
        audioManager.registerAudioPlaybackCallback(listener, null);
    }

    public synchronized void unregisterAudioFeatureCallback(AudioFeatureCallback callback, String tag, Object obj) {
        TrackStateListener listener = listeners.remove(callback);
        if (listener != null) {
            audioManager.unregisterAudioPlaybackCallback(listener);
        }
    }

    private static Map<Integer, AudioPlaybackConfiguration> startedPlayers(List<AudioPlaybackConfiguration> configs) {
        Map<Integer, AudioPlaybackConfiguration> started = new HashMap<>();
        for (AudioPlaybackConfiguration config : configs) {
            if (config.getPlayerState() == AudioPlaybackConfiguration.PLAYER_STATE_STARTED) {
                started.put(config.getPlayerInterfaceId(), config);
            }
        }
        return started;
    }

    public abstract static class AudioFeatureCallback {
        public AudioFeatureCallback(Context context, String tag, Object obj) {
        }

        public abstract String onCallback(String info, Object obj);
    }

    private static class TrackStateListener extends AudioManager.AudioPlaybackCallback {
        private final AudioFeatureCallback callback;
        private final String tag;
        Map<Integer, AudioPlaybackConfiguration> started;

        TrackStateListener(AudioFeatureCallback callback, String tag) {
            this.callback = callback;
            this.tag = tag;
        }

        @Override
        public void onPlaybackConfigChanged(List<AudioPlaybackConfiguration> configs) {
            Map<Integer, AudioPlaybackConfiguration> now = startedPlayers(configs);
            for (Map.Entry<Integer, AudioPlaybackConfiguration> e : now.entrySet()) {
                if (!started.containsKey(e.getKey())) {
                    report(e.getValue(), 1);
                }
            }
            for (Map.Entry<Integer, AudioPlaybackConfiguration> e : started.entrySet()) {
                if (!now.containsKey(e.getKey())) {
                    report(e.getValue(), 0);
                }
            }
            started = now;
        }

        private void report(AudioPlaybackConfiguration config, int trackState) {
            int uid = config.getClientUid();
            int streamType = config.getAudioAttributes().getVolumeControlStream();
            callback.onCallback(tag + "uid=" + uid + ";streamType=" + streamType + ";trackState=" + trackState
                    + ";clientUid=" + uid, null);
        }
    }
}
