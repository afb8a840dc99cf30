/*
 * Callers hold a key open by count with register and unregister, and add or drop listeners with
 * resume and pause. Each of these calls runs the key's Source through update, which starts
 * watching when a count or a listener exists and stops when neither does. Events come back through
 * dispatch, which copies the listener list under the manager lock and calls each listener outside
 * it. All public mutating calls synchronize on the single instance.
 */
package com.vivo.effectengine;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import util.EffectEngineLog;

/**
 * Process-wide dispatcher of system events, keyed by updater or command name. While a key is
 * registered (or has resumed listeners) its broadcasts and settings are watched, and each event is
 * handed to the listeners resumed under that key. Keys without a source only keep their listeners.
 */
public class UpdaterManager {
    private static final String TAG = "UpdaterManager";
    private static UpdaterManager sInstance;

    public interface Updater {
        void onNotify(Context context, Intent intent, Object arg);
    }

    private final Context context;
    /**
     * Main-looper handler, so ContentObserver callbacks arrive on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * One Source per key, created on first use and never removed from the map.
     */
    private final Map<String, Source> sources = new HashMap<>();

    private UpdaterManager(Context context) {
        this.context = context;
    }

    /**
     * Prefers the application context so the long-lived singleton does not keep the caller's
     * context, and falls back to the given one when getApplicationContext returns null.
     */
    public static synchronized UpdaterManager getInstance(Context context) {
        if (sInstance == null) {
            Context app = context.getApplicationContext();
            sInstance = new UpdaterManager(app != null ? app : context);
        }
        return sInstance;
    }

    /**
     * Counts nest: two registers need two unregisters before listening can stop.
     */
    public synchronized void register(String key) {
        Source source = getSource(key);
        source.count++;
        source.update();
    }

    /**
     * Stop and release both unregister, so the count never goes below zero.
     */
    public synchronized void unregister(String key) {
        Source source = getSource(key);
        if (source.count > 0) {
            source.count--;
        }
        source.update();
    }

    /**
     * Dropping the last listener stops listening only if the count is also zero.
     */
    public synchronized void pause(String key, Updater updater) {
        Source source = getSource(key);
        source.updaters.remove(updater);
        source.update();
    }

    /**
     * The contains check keeps a repeated resume from adding the listener twice, so it gets one
     * call per event.
     */
    public synchronized void resume(String key, Updater updater) {
        Source source = getSource(key);
        if (!source.updaters.contains(updater)) {
            source.updaters.add(updater);
        }
        source.update();
    }

    private Source getSource(String key) {
        Source source = sources.get(key);
        if (source == null) {
            source = new Source(key);
            sources.put(key, source);
        }
        return source;
    }

    /**
     * The copy lets listeners pause or resume during delivery without changing the list being
     * iterated. Each failure is logged on its own, so one throwing listener does not stop the
     * rest, and arg is always null.
     */
    private void dispatch(Source source, Intent intent) {
        List<Updater> targets;
        synchronized (this) {
            targets = new ArrayList<>(source.updaters);
        }
        for (Updater updater : targets) {
            try {
                updater.onNotify(context, intent, null);
            } catch (Exception ex) {
                EffectEngineLog.logError(TAG, "onNotify " + source.key + " failed: " + ex.getMessage());
            }
        }
    }

    /**
     * The broadcasts and settings behind one key.
     */
    private class Source {
        final String key;
        final List<Updater> updaters = new ArrayList<>();
        /**
         * Registers minus unregisters, floored at zero.
         */
        int count;
        private BroadcastReceiver receiver;
        private ContentObserver observer;

        Source(String key) {
            this.key = key;
        }

        /**
         * For example, register("alert_time") sets count to 1 and creates the observer. A resume
         * then adds a listener without restarting anything. unregister drops count to 0, but the
         * listener keeps it listening until pause calls stop. Starting only when both handles are
         * null prevents registering twice.
         */
        void update() {
            boolean listen = count > 0 || !updaters.isEmpty();
            if (listen && receiver == null && observer == null) {
                start();
            } else if (!listen) {
                stop();
            }
        }

        private void start() {
            IntentFilter filter = new IntentFilter();
            String setting = null;
            // Unknown keys return here, so nothing is watched for them and their listeners are
            // only stored.
            switch (key) {
                case "com.vivo.weather.data.change":
                    filter.addAction(key);
                    // Falls through: weather also refreshes on time and zone changes.
                case Intent.ACTION_TIME_CHANGED:
                    filter.addAction(Intent.ACTION_TIME_CHANGED);
                    filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
                    break;
                case "SystemDeviceVariableUpdater":
                    filter.addAction(Intent.ACTION_BATTERY_CHANGED);
                    setting = "power_save_type";
                    break;
                case "alert_time":
                    setting = "alert_time";
                    break;
                case AudioManager.RINGER_MODE_CHANGED_ACTION:
                    filter.addAction(AudioManager.RINGER_MODE_CHANGED_ACTION);
                    break;
                case "WifiState":
                    filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
                    filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
                    break;
                case "MobileData":
                    filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
                    break;
                default:
                    return;
            }
            // Keys with only a setting, such as alert_time, get no receiver.
            if (filter.countActions() > 0) {
                receiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context c, Intent intent) {
                        dispatch(Source.this, intent);
                    }
                };
                BroadcastRegistrar.registerReceiver(context, receiver, filter);
            }
            if (setting != null) {
                // A settings change arrives as an Intent whose action is the setting name.
                final Intent intent = new Intent(setting);
                observer = new ContentObserver(handler) {
                    @Override
                    public void onChange(boolean selfChange) {
                        dispatch(Source.this, intent);
                    }
                };
                // With notifyForDescendants false, only changes to that exact URI are reported.
                context.getContentResolver().registerContentObserver(Settings.System.getUriFor(setting), false, observer);
                if ("power_save_type".equals(setting)) {
                    // The power-save type is read from both tables.
                    Uri secure = Settings.Secure.getUriFor(setting);
                    context.getContentResolver().registerContentObserver(secure, false, observer);
                }
            }
            EffectEngineLog.logDebug(TAG, "start listening " + key);
        }

        /**
         * Both handles are cleared even when an unregister throws, so a later start can register
         * afresh.
         */
        private void stop() {
            try {
                if (receiver != null) {
                    context.unregisterReceiver(receiver);
                }
                if (observer != null) {
                    context.getContentResolver().unregisterContentObserver(observer);
                }
            } catch (Exception ex) {
                EffectEngineLog.logError(TAG, "stop " + key + " failed: " + ex.getMessage());
            }
            receiver = null;
            observer = null;
        }
    }
}
