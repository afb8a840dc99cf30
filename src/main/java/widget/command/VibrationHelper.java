/*
 * Static helpers for haptic commands. They check that a strength level is one of the three
 * constants and read the raw effect text for a level. They also tell whether a key code is one of
 * the two game pad keys, which are looked up by reflection when the class loads.
 */
package widget.command;

import util.ReflectUtil;

import android.content.Context;
import android.os.Environment;

import com.vivo.effectengine.R;
import com.vivo.effectengine.keyguard.opengl.util.TextResourceReader;

/**
 * To read raw resource files to vibrate
 */
public abstract class VibrationHelper {

    /**
     * Levels run from 1 to 3, lightest to strongest; VibrateCommand falls back to LEVEL_NORMAL.
     */
    public static final int LEVEL_LIGHT = 1, LEVEL_NORMAL = 2, LEVEL_STRONG = 3;

    public static final String effectFilePath = android.os.Environment.getExternalStorageDirectory().getAbsolutePath() + "/testVib.zip";

    public static final int keyCodeGamePadLeft = ReflectUtil.getStaticIntField("android.view.KeyEvent", "KEYCODE_GAME_PAD_LEFT");
    public static final int keyCodeGamePadRight = ReflectUtil.getStaticIntField("android.view.KeyEvent", "KEYCODE_GAME_PAD_RIGHT");

    public static boolean isValidLevel(int level) {
        return level == LEVEL_LIGHT || level == LEVEL_NORMAL || level == LEVEL_STRONG;
    }

    public static String readEffectText(final Context context, int level) {
        // A level outside the three constants reads nothing and returns the empty string.
        String xmlContent = "";
        switch (level) {
            case LEVEL_LIGHT:
                xmlContent = TextResourceReader.readTextFileFromResource(context, R.raw.vib_data_low);
                break;
            case LEVEL_NORMAL:
                xmlContent = TextResourceReader.readTextFileFromResource(context, R.raw.vib_data_common);
                break;
            case LEVEL_STRONG:
                xmlContent = TextResourceReader.readTextFileFromResource(context, R.raw.vib_data_high);
                break;
            default:
                break;
        }

        return xmlContent;
    }

    public static boolean isGamePadKey(int keyCode) {
        return keyCode == keyCodeGamePadLeft || keyCode == keyCodeGamePadRight;
    }

}
