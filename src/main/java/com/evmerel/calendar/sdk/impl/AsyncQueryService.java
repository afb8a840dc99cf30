package com.evmerel.calendar.sdk.impl;

import android.content.AsyncQueryHandler;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

/**
 * AsyncQueryHandler with queries that carry ContentValues and a config listener. Must be created
 * on a thread with a Looper; completions run there.
 */
public class AsyncQueryService extends AsyncQueryHandler {

    /**
     * What startQuery with a config listener hands through the worker thread.
     */
    private static class ConfigQuery {
        final Object cookie;
        final ContentValues values;
        final AsyncQueryServiceHelper.OnConfigGotListener listener;
        final boolean isConfig;

        ConfigQuery(Object cookie, ContentValues values, AsyncQueryServiceHelper.OnConfigGotListener listener,
                    boolean isConfig) {
            this.cookie = cookie;
            this.values = values;
            this.listener = listener;
            this.isConfig = isConfig;
        }
    }

    public AsyncQueryService(Context context) {
        super(context.getContentResolver());
    }

    /**
     * With a projection the rows go to onQueryComplete(token, cookie, cursor, values). Without
     * one the uri is a unified config entry: the listener reads the cursor, which is closed after,
     * and onConfigQueryComplete gets values plus "version" and "holidays" from the listener's
     * result, or null when the listener returned null. A subclass that overrides
     * onQueryComplete(token, cookie, cursor) and uses this method must call super for these.
     */
    public void startQuery(int token, Object cookie, Uri uri, String[] projection, String[] selectionArgs,
                           ContentValues values, AsyncQueryServiceHelper.OnConfigGotListener listener) {
        startQuery(token, new ConfigQuery(cookie, values, listener, projection == null), uri, projection, null,
                selectionArgs, null);
    }

    @Override
    protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
        if (!(cookie instanceof ConfigQuery)) {
            return;
        }
        ConfigQuery query = (ConfigQuery) cookie;
        if (!query.isConfig) {
            onQueryComplete(token, query.cookie, cursor, query.values);
            return;
        }
        String[] result = null;
        try {
            if (query.listener != null) {
                result = query.listener.onConfigGot(cursor);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        ContentValues values = null;
        if (result != null) {
            values = query.values == null ? new ContentValues() : new ContentValues(query.values);
            values.put("version", result[0]);
            values.put("holidays", result[1]);
        }
        onConfigQueryComplete(token, query.cookie, values);
    }

    protected void onQueryComplete(int token, Object cookie, Cursor cursor, ContentValues values) {
    }

    protected void onConfigQueryComplete(int token, Object cookie, ContentValues values) {
    }
}
