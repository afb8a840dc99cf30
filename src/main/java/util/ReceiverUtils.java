/*
 * Registers a broadcast receiver through the Context.registerReceiver overload that takes no
 * flags. Any null argument skips registration and returns null.
 */
package util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public abstract class ReceiverUtils {
	public static Intent registerReceiver(Context context, BroadcastReceiver broadcastReceiver, IntentFilter intentFilter) {
		if (context == null || broadcastReceiver == null || intentFilter == null)
			return null;

		return context.registerReceiver(broadcastReceiver, intentFilter);
	}
}
