/*
 * Answers ringer-mode questions for the given Context. AudioManager is fetched on the first query
 * and reused after that.
 */
package util;

import android.content.Context;
import android.media.AudioManager;

/**
 * Class: util.RingerModeUtil
 */
public class RingerModeUtil {

    private AudioManager audioManager = null;
    private Context context;

    public RingerModeUtil(Context context) {
        this.context = context;
    }

    /**
     * 获取当前手机响铃模式
     *
     * @return 响铃模式
     */
    private int getRingerMode() {
        if (audioManager == null) {
            // The service is looked up on first use, so the stored Context must still be usable
            // when the first query comes.
            audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        }
        return audioManager.getRingerMode();
    }


    /**
     * 获取当前手机是否为正常模式
     */
    public boolean isNormalMode() {
        return (getRingerMode() == AudioManager.RINGER_MODE_NORMAL);
    }

    /**
     * 判断当前手机是否为静音模式
     *
     * @return true非静音模式
     */
    public boolean isNotSilent() {
        // Returns true for both normal and vibrate modes, because only silent mode is excluded.
        return (getRingerMode() != AudioManager.RINGER_MODE_SILENT);
    }


}
