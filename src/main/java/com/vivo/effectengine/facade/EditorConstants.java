/*
 * Holds editor constants; CURRENT_PAGEID is the Bundle key that getKeyguardView reads for the
 * starting page.
 */
package com.vivo.effectengine.facade;

public final class EditorConstants {

    public static final EditorConstants INSTANCE = new EditorConstants();

    private EditorConstants() {

    }

    public static final int COMMAND_SELECT_IMAGE = 0;
    public static final String IS_EDITMODE = "IS_EDITMODE";
    public static final String CURRENT_PAGEID = "CURRENT_PAGEID";
}
