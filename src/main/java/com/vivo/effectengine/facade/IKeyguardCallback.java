/*
 * Receives keyguard state changes as varargs: a STATE_ constant first, then an optional payload.
 */
package com.vivo.effectengine.facade;

public interface IKeyguardCallback {

    int STATE_START_ACTIVITY = 1;
    int STATE_UNLOCK = 0;
    int STATE_EXTRA_CHANGE = 2;
    int STATE_LISTEN_GAME_PAD_EVENT = 3;
    int STATE_FACE_UNLOCK_COLOR = 4;

    void onKeyguardStateChange(Object... objects);

}
