/*
 * Delivers messages on a Looper, the main one by default, to a listener held only through a
 * WeakReference. A pending message therefore does not keep the listener reachable. Once the
 * listener is collected, its messages are dropped without notice.
 */
package util;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;

public class WeakHandler extends Handler {
    WeakReference listener;

    public WeakHandler(MessageListener messageListener) {
        this(messageListener, Looper.getMainLooper());
    }

    public WeakHandler(MessageListener messageListener, Looper looper) {
        super(looper);
        this.listener = new WeakReference(messageListener);
    }

    @Override
    public void handleMessage(Message msg) {
        MessageListener listener;
        // get() returns null after collection. The local variable keeps the listener reachable for
        // the rest of the call.
        if (this.listener != null && (listener = (MessageListener) this.listener.get()) != null) {
            listener.handleMessage(msg);
        }
    }

    public interface MessageListener {
        void handleMessage(Message msg);
    }
}
