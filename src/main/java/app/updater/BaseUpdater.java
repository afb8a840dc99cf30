/*
 * Shared base for the engine updaters. It ties a name to the UpdaterManager instance for the
 * context. register, release, stop, pause and resume all forward to that manager under the same
 * name. Subclasses override the empty onTick and handleMessage hooks and share the WeakHandler
 * that routes messages back here.
 */
package app.updater;

import util.WeakHandler;

import android.content.Context;
import android.os.Message;

import com.vivo.effectengine.UpdaterManager;

public abstract class BaseUpdater implements UpdaterManager.Updater, WeakHandler.MessageListener {
    protected UpdaterManager engine;
    private String updaterName;
    protected WeakHandler helper;

    public BaseUpdater(String updaterName, Context context) {
        this.updaterName = updaterName;
        engine = UpdaterManager.getInstance(context);
         helper = new WeakHandler(this);
    }

    public void release() {
        engine.unregister(updaterName);
    }

    public void register() {
        engine.register(updaterName);
    }

    public void onTick(long time) {
    }

    @Override
    public void handleMessage(Message msg) {

    }

    public void stop() {
        engine.unregister(updaterName);
    }

    public void pause() {
        engine.pause(updaterName, this);
    }

    public void resume() {
        engine.resume(updaterName, this);
    }
}
