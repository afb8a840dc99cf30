package binder;

import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import app.engine.data.DoubleVariable;
import app.engine.data.StringVariable;

import com.vivo.effectengine.EngineWidgetRoot;

import org.w3c.dom.Element;

import util.EffectEngineLog;
import util.EngineUtils;

/**
 * Binds the first row of a content provider query to variables:
 * <VariableBinder name="notification" uri="content://..."/> publishes each column c of that row as
 * the string and number variables "notification.c". An empty result clears them. The query runs
 * on the next tick after init, resume, refresh or a change notified for the uri.
 */
public class VariableBinder {
    private static final String TAG = "VariableBinder";

    private EngineWidgetRoot root;
    private String name;
    private Uri uri;
    private String[] columns;
    private volatile boolean dirty;
    private ContentObserver observer;
    private boolean observing;

    public VariableBinder(Element e, EngineWidgetRoot root) {
        this.root = root;
        this.name = e.getAttribute("name");
        String uriText = e.getAttribute("uri");
        this.uri = TextUtils.isEmpty(uriText) ? null : Uri.parse(uriText);
        this.observer = new ContentObserver(root.getHandler()) {
            @Override
            public void onChange(boolean selfChange) {
                refresh();
                VariableBinder.this.root.requestRender();
            }
        };
    }

    public String getName() {
        return name;
    }

    /**
     * Queries again on the next tick.
     */
    public void refresh() {
        dirty = true;
    }

    public void init() {
        resume();
    }

    public void tick() {
        if (dirty) {
            dirty = false;
            query();
        }
    }

    public void pause() {
        if (observing) {
            observing = false;
            root.getContext().getContentResolver().unregisterContentObserver(observer);
        }
    }

    /**
     * Observes the uri (once, however often resumed) and queries again.
     */
    public void resume() {
        if (uri != null) {
            if (!observing) {
                observing = true;
                root.getContext().getContentResolver().registerContentObserver(uri, true, observer);
            }
            refresh();
        }
    }

    public void onRenderThreadStoped() {
        pause();
    }

    private void query() {
        if (uri == null) {
            return;
        }
        Cursor cursor = null;
        try {
            cursor = root.getContext().getContentResolver().query(uri, null, null, null, null);
            boolean hasRow = cursor != null && cursor.moveToFirst();
            if (cursor != null) {
                columns = cursor.getColumnNames();
            }
            if (columns == null) {
                return;
            }
            for (int i = 0; i < columns.length; i++) {
                String value = hasRow ? cursor.getString(i) : null;
                new StringVariable(name, columns[i], root.getVariables()).setValue(value);
                new DoubleVariable(name, columns[i], root.getVariables()).assignValue(value == null ? null
                        : EngineUtils.parseDoubleOrDefault(value, 0d));
            }
        } catch (Exception ex) {
            EffectEngineLog.logErrorWithThrowable(TAG, "query " + uri, ex);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
}
