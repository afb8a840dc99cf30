/*
 * Maps the command attribute read from XML to one call on the shared MusicConnectInstance each
 * time the command performs. The lifecycle overrides only forward to BaseCommand, so this class
 * keeps no pause state of its own. The command string is fixed at construction, so every perform
 * repeats the same call.
 */
package widget.command;

import android.text.TextUtils;

import com.vivo.effectengine.EngineWidgetRoot;
import com.vivo.effectengine.data.updater.music.MusicConnectInstance;

import org.w3c.dom.Element;

import util.EffectEngineLog;

/**
 * MusicCommand, dispatches music commands to MusicConnectInstance
 */
public class MusicCommand extends BaseCommand {
    private String command;

    /**
     * 构造函数
     */
    public MusicCommand(EngineWidgetRoot root, Element e) {
        super(root);
        // getAttribute returns an empty string when the attribute is absent, which dispatchCommand
        // treats as no command.
        command = e.getAttribute("command");
    }

    private void dispatchCommand() {
        // An empty command does nothing. Matching is exact and case-sensitive, so "Play" falls to
        // the default branch and is only logged.
        if (root != null && !TextUtils.isEmpty(command)) {
            switch (command) {
                case "play":
                    MusicConnectInstance.getInstance().playMusic();
                    break;
                case "pause":
                    MusicConnectInstance.getInstance().pauseMusic();
                    break;
                case "playNext":
                    MusicConnectInstance.getInstance().playNextMusic();
                    break;
                case "playPrev":
                    MusicConnectInstance.getInstance().playPrevMusic();
                    break;
                case "volumeUp":
                    MusicConnectInstance.getInstance().volumeUp();
                    break;
                case "volumeDown":
                    MusicConnectInstance.getInstance().volumeDown();
                    break;
                case "launchApp":
                    MusicConnectInstance.getInstance().launchApp();
                    break;
                case "getAppName":
                    MusicConnectInstance.getInstance().getAppName();
                    break;
                case "getPositionPercent":
                    MusicConnectInstance.getInstance().getPositionPercent();
                    break;
                default:
                    EffectEngineLog.logInfo("MusicCommand", "unknown musicCommand" + command);
            }
        }
    }

    /**
     * 执行命令
     */
    @Override
    protected void perform() {
        // Each perform reruns the same dispatch with the command string read in the constructor.
        dispatchCommand();
    }

    /**
     * Prepare command, can not execute this command when call this method
     */
    @Override
    public void prepare() {
        super.prepare();
    }

    /**
     * Allow execute this command
     */
    @Override
    public void attach() {
        super.attach();
    }

    /**
     * Forbid execute this command
     */
    @Override
    public void detach() {
        super.detach();
    }
}
