/*
 * Application entry point that, in onCreate, records itself as the shared instance and registers
 * one receiver for package added, replaced and removed broadcasts.
 */
package com.vivo.effectengine;

import android.app.Application;
import android.content.IntentFilter;
import android.text.TextUtils;

import com.vivo.effectengine.widget.PackageReceiver;

import java.util.Iterator;
import java.util.ServiceLoader;

import util.EffectEngineLog;

public class VivoEngineApplication extends Application {
    private static volatile VivoEngineApplication instance;

    public VivoEngineApplication() {
    }

    /**
     * Returns the instance recorded in onCreate; before onCreate has run, it constructs one
     * directly.
     */
    public static synchronized VivoEngineApplication getInstance() {
        if (instance == null) {
            synchronized(VivoEngineApplication.class) {
                if (instance == null) {
                    instance = new VivoEngineApplication();
                }
            }
        }

        return instance;
    }

    private void registerPackageReceiver() {
        PackageReceiver packageReceiverNew = new PackageReceiver();
        IntentFilter packageFilter = new IntentFilter();
        packageFilter.addAction("android.intent.action.PACKAGE_ADDED");
        packageFilter.addAction("android.intent.action.PACKAGE_REPLACED");
        packageFilter.addAction("android.intent.action.PACKAGE_REMOVED");
        // Package broadcasts carry a "package:" data URI, and a filter without this scheme would
        // not match them.
        packageFilter.addDataScheme("package");
        BroadcastRegistrar.registerReceiver(this, packageReceiverNew, packageFilter);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        EffectEngineLog.logInfo("VivoEngineApplication", "onCreate !");
        // Set after super.onCreate, so from here on getInstance returns the object the framework
        // created.
        instance = this;
        this.registerPackageReceiver();
        if (!TextUtils.equals("demestic", "demestic")) {
            ServiceLoader<iVivoEngineApplicationService> serviceLoader = ServiceLoader.load(iVivoEngineApplicationService.class);
            Iterator iterator = serviceLoader.iterator();

            while(iterator.hasNext()) {
                iVivoEngineApplicationService service = (iVivoEngineApplicationService)iterator.next();
                service.onCreate(this);
            }

        }
    }
}
