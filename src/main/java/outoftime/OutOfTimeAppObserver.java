/*
 * Watches the out-of-time app list that a content provider exposes, and hands a freshly queried
 * list to a listener each time that list changes. The constructor starts a dedicated
 * HandlerThread, whose looper delivers the observer's change callbacks. Nothing is watched until
 * reloadAppList registers the observer. release stops the thread and unregisters the observer.
 * Each change triggers a re-query through OutOfTimeAppProvider, and the result goes to the
 * AppListListener.
 */
package outoftime;

import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import java.util.List;

public class OutOfTimeAppObserver {

    private static final String[] PROJECTION = {"package"};

    private HandlerThread observerThread;
    private ObserverHandler handler;

    private AppListObserver observer;

    private Context context;

    /**
     * Adds no message handling of its own; its role is to tie the observer's callbacks to the
     * observer thread's looper.
     */
    class ObserverHandler extends Handler {

        public ObserverHandler(Looper looper){
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }
    }

    class AppListObserver extends ContentObserver {

        AppListListener listener;

        public AppListObserver(Handler handler, AppListListener lsn) {
            super(handler);
            this.listener = lsn;
        }

        /**
         * Registers on only one URI: the familycare URI when that package is installed, otherwise
         * the secure URI. Passing false means changes to descendant URIs are not reported.
         */
        public void register(){
            ContentResolver contentResolver = context.getContentResolver();
            Uri url = OutOfTimeAppProvider.secureUri;
            if (OutOfTimeAppProvider.isPackageInstalled(context, "com.vivo.familycare.local")) {
                url = OutOfTimeAppProvider.familycareUri;
            }
            contentResolver.registerContentObserver(url,false,this);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            super.onChange(selfChange, uri);
            // Only notifications for one of the two known URIs cause a re-query. Because the
            // observer was built with the thread's handler, the query and the listener call both
            // run on the observer thread.
            if (OutOfTimeAppProvider.secureUri.equals(uri) || OutOfTimeAppProvider.familycareUri.equals(uri)){
                // Sets the shared static flag to false before the list is read again.
                OutOfTimeAppProvider.needsRefresh = false;
                List<String> appList = OutOfTimeAppProvider.queryOutOfTimeApps(context);
                listener.onListChanged(appList);
            }
        }
    }

    public interface AppListListener {
        void onListChanged(List<String> appList);
    }

    public OutOfTimeAppObserver(Context ct, AppListListener lsn) {
        context = ct;
        observerThread = new HandlerThread("OutOfTimeAppObserver");
        observerThread.start();
        handler = new ObserverHandler(observerThread.getLooper());
        observer = new AppListObserver(handler,lsn);
    }

    public void release() {
        // Nulling the thread makes a second release skip the quit, while the observer is
        // unregistered on every call.
        if (observerThread != null) {
            observerThread.quit();
            observerThread = null;
        }
        if (observer != null) {
            context.getContentResolver().unregisterContentObserver(observer);
        }
    }

    /**
     * Registers the observer rather than querying, so the list reaches the listener only on the
     * next change notification. A failure during registration is printed and otherwise ignored.
     */
    public void reloadAppList() {
        try {
            observer.register();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
