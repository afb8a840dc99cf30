/*
 * Registers a broadcast receiver through ExportedReceiverUtils on API 34 and later, and through
 * ReceiverUtils on older releases, returning whatever that helper returns.
 */
package com.vivo.effectengine;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import util.ExportedReceiverUtils;
import util.ReceiverUtils;

public abstract class BroadcastRegistrar {

    public static Intent registerReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter) {
        return isAtLeastApi34() ? ExportedReceiverUtils.registerReceiver(context, receiver, filter) : ReceiverUtils.registerReceiver(context, receiver, filter);
    }

    private static boolean isAtLeastApi34() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE;
    }
}
