/*
 * Asks the root's video widget to play the src video when performed; nothing happens if src is
 * empty or no video widget exists.
 */
package widget.command;

import android.text.TextUtils;

import com.vivo.effectengine.EngineWidgetRoot;
import com.vivo.effectengine.widgets.VideoWidget;

import org.w3c.dom.Element;

/**
 * To play a video.
 */
public class VideoCommand extends BaseCommand {

    private EngineWidgetRoot engineRoot;
    private String source;

    public VideoCommand(EngineWidgetRoot widgetRoot, Element element) {
        super(widgetRoot);
        engineRoot = widgetRoot;
        source = element.getAttribute("src");
    }

    @Override
    protected void doPerform() {
        // Looked up on each perform rather than cached, so a video widget added later is used.
        VideoWidget videoWidget = engineRoot.getVideoWidget();
        if (!TextUtils.isEmpty(source) && videoWidget != null) {
            videoWidget.playVideo(source);
        }
    }

}
