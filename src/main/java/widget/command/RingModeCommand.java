/*
 * Sets the device ringer mode when performed and mirrors the current ringer mode into the
 * command's index. The constructor registers silent, vibrate and normal in a RingModeList and
 * selects the configured mode. onUpdate fetches the AudioManager lazily and copies its ringer mode
 * into setIndex. doPerform does nothing until onUpdate has found the AudioManager, then advances
 * the list and applies the selected value.
 */
package widget.command;

import android.content.Context;
import android.media.AudioManager;

import com.vivo.effectengine.EngineWidgetRoot;

import java.util.ArrayList;

import util.EffectEngineLog;

public class RingModeCommand extends BaseCommand {
    private RingModeList ringModes = new RingModeList();
    private AudioManager audioManager;

    public RingModeCommand(EngineWidgetRoot widgetRoot, String mode) {
        super(widgetRoot, "ring_mode", "android.media.RINGER_MODE_CHANGED");
        ringModes.addMode("silent", AudioManager.RINGER_MODE_SILENT);
        ringModes.addMode("vibrate", AudioManager.RINGER_MODE_VIBRATE);
        ringModes.addMode("normal", AudioManager.RINGER_MODE_NORMAL);
        // mode is one registered name, "toggle", or names joined by commas; when select returns
        // false the selection stays at index 0, which is silent.
        if (!ringModes.select(mode)) {
            EffectEngineLog.logError("RingModeCommand", "illegal ring mode " + mode);
        }
    }

    @Override
    protected void doPerform() {
        if (audioManager != null) {
            // With a single fixed name, advance changes nothing, so the same mode is set on every
            // perform.
            ringModes.advance();
            int mode = ringModes.currentValue();
            audioManager.setRingerMode(mode);
            setIndex(mode);

            EffectEngineLog.logDebug("RingModeCommand", "doPerform mode name " + ringModes.currentName());
        }
    }

    @Override
    protected void onUpdate() {
        // check audio manager
        if (audioManager == null) {
            audioManager = (AudioManager)root.getContext().getSystemService(Context.AUDIO_SERVICE);
        }
        // update ring mode index
        if (audioManager != null) {
            int mode = audioManager.getRingerMode();
            setIndex(mode);
        }
    }

    private static class RingModeList {
        private ArrayList modeNames = new ArrayList();
        private ArrayList modeValues = new ArrayList();
        private ArrayList cycleIndices = new ArrayList();
        private int cycleIndex;
        private int selectedIndex;
        private boolean toggleMode;
        private boolean cycleMode;

        private int indexOf(String name) {
            int n = modeNames.size();
            for (int i = 0; i < n; ++i) {
                if (((String)modeNames.get(i)).equals(name)) {
                    return i;
                }
            }
            return -1;
        }

        public void addMode(String name, int mode) {
            modeValues.add(mode);
            modeNames.add(name);
        }

        public boolean select(String name) {
            int index = indexOf(name);
            if (index >= 0) {
                selectedIndex = index;
                return true;
            } else if ("toggle".equals(name)) {
                toggleMode = true;
                return true;
            } else {
                // Names are matched exactly and are not trimmed, so "silent, vibrate" fails on "
                // vibrate"; an unknown name returns false and leaves cycle mode off.
                String[] names = name.split(",");
                for (String n : names) {
                    int i = indexOf(n);
                    if (i < 0) {
                        return false;  // illegal name in cycle mode
                    }
                    cycleIndices.add(i);
                }
                cycleMode = true;
                return true;
            }
        }

        public void advance() {
            if (cycleMode) {
                // Example: "vibrate,normal" gives cycleIndices [1, 2]; cycleIndex starts at 0, so
                // the first advance selects normal and the second wraps back to vibrate.
                cycleIndex = (cycleIndex + 1) % cycleIndices.size();
                selectedIndex = (Integer)cycleIndices.get(cycleIndex);
            } else if (toggleMode) {
                // Toggle walks silent, vibrate and normal and then wraps, starting from index 0
                // rather than from the device's current mode.
                selectedIndex = (selectedIndex + 1) % modeValues.size();
            }
        }

        public int currentValue() {
            return (Integer)modeValues.get(selectedIndex);
        }

        public String currentName() {
            return (String)modeNames.get(selectedIndex);
        }
    }
}
