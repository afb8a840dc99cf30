/*
 * Builds one VariableBinder for each element of that tag name anywhere below the root element,
 * then fans init, tick, pause, resume and render-thread-stop calls out to all of them in document
 * order. The list is fixed once the constructor returns.
 */
package binder;

import com.vivo.effectengine.EngineWidgetRoot;

import java.util.ArrayList;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Holds the VariableBinder elements found anywhere below the root element and forwards every
 * lifecycle call to each of them in document order.
 */
public class VariableBinderManager {
    public static final String TAG_NAME = "VariableBinder";

    private ArrayList<VariableBinder> mBinders = new ArrayList<>();

    public VariableBinderManager(Element rootElement, EngineWidgetRoot root) {
        // getElementsByTagName searches descendants only, in document order, so the root element
        // itself is never taken as a binder.
        NodeList nodes = rootElement.getElementsByTagName(TAG_NAME);
        for (int i = 0, n = nodes.getLength(); i < n; i++) {
            if (nodes.item(i).getNodeType() == Node.ELEMENT_NODE) {
                mBinders.add(new VariableBinder((Element) nodes.item(i), root));
            }
        }
    }

    /**
     * The first binder with that name, or null.
     */
    public VariableBinder findBinder(String name) {
        for (VariableBinder binder : mBinders) {
            // A null name matches nothing, and when names repeat, the binder earliest in document
            // order wins.
            if (binder.getName().equals(name)) {
                return binder;
            }
        }
        return null;
    }

    public void init() {
        for (VariableBinder binder : mBinders) {
            binder.init();
        }
    }

    public void tick() {
        // A binder queries its provider only when marked dirty, so a tick with nothing pending
        // does no provider work.
        for (VariableBinder binder : mBinders) {
            binder.tick();
        }
    }

    public void pause() {
        for (VariableBinder binder : mBinders) {
            binder.pause();
        }
    }

    public void resume() {
        for (VariableBinder binder : mBinders) {
            binder.resume();
        }
    }

    public void onRenderThreadStoped() {
        for (VariableBinder binder : mBinders) {
            binder.onRenderThreadStoped();
        }
    }
}
