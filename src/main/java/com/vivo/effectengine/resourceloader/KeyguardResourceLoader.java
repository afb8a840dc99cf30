/*
 * Opens the resource zip named by the resources path when the loader initialises; every other
 * member defers to ResourceLoader.
 */
package com.vivo.effectengine.resourceloader;

import util.EffectEngineLog;

import android.text.TextUtils;

import com.vivo.effectengine.EngineWidgetRoot;

import java.io.InputStream;

public class KeyguardResourceLoader extends ResourceLoader {
    private static final String TAG = "EngineResourceLoader";

    public KeyguardResourceLoader(String _resourcesPath, EngineWidgetRoot engineRoot) {
        super(_resourcesPath, engineRoot);
    }

    @Override
    public InputStream getInputStream(String name, long[] outLength) {
        return super.getInputStream(name, outLength);
    }

    @Override
    protected void init(String _resourcesPath) {
        EffectEngineLog.logDebug(TAG, ", init:name is " + _resourcesPath);

        // TextUtils.isEmpty covers both null and "", and in either case mResourcesZipFile is left
        // unchanged.
        if (!TextUtils.isEmpty(_resourcesPath)) {
            mResourcesZipFile = getZipFile(_resourcesPath);
            EffectEngineLog.logDebug( TAG, ", init:mResourcesZipFile is " + mResourcesZipFile );
        }
    }

    @Override
    protected boolean resourceExists(String name) {
        return super.resourceExists(name);
    }
}
