/*
 * Lifecycle contract for engine view helpers: load builds views from an XML element, and the other
 * methods react to keyguard visibility, bouncer reset, pause, resume and screen events.
 */
package com.vivo.effectengine.view;

import org.w3c.dom.Element;

public interface ViewSupport {
    void cleanUp();

    void onKeyguardVisibilityChanged(boolean showing);

    void onPause();

    void onReset(boolean isBounceShow);

    void onResume();

    void onScreenTurnedOff();

    void onScreenTurnedOn();

    void load(Element root);
}
