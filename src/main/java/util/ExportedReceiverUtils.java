/*
 * Registers a broadcast receiver with the exported flag. If any argument is null, it registers
 * nothing and returns null; otherwise it returns Context.registerReceiver's result.
 */
package util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public abstract class ExportedReceiverUtils {
	public static Intent registerReceiver(Context context, BroadcastReceiver broadcastReceiver, IntentFilter intentFilter) {
		if (context == null || broadcastReceiver == null || intentFilter == null)
			return null;

		return context.registerReceiver(broadcastReceiver, intentFilter, 2/*RECEIVER_EXPORTED*/);
	}
}
