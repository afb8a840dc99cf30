package com.evmerel.calendar.sdk.impl;

import android.database.Cursor;

public class AsyncQueryServiceHelper {

    /**
     * Reads a unified config cursor and returns {version, holiday text}, or null.
     */
    public interface OnConfigGotListener {
        String[] onConfigGot(Cursor cursor);
    }
}
