/*
 * Builds the URI of the unified config provider and starts a query on it through
 * AsyncQueryService. The provider authority depends on the installed version code that
 * getAbeVersionCode reads: 40700 or more selects the first authority, anything lower or a missing
 * package selects the second. The URI then gets user id 0 through the platform method
 * maybeAddUserId, called by reflection. The selection arguments are the fixed values "Calendar",
 * "1" and "10.0" followed by the module name.
 */
package com.evmerel.calendar.sdk.impl;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.evmerel.calendar.sdk.utils.ReflectUtils;

import logging.StackTraceUtil;

public final class UnifyConfigResolver {

	public static Uri getUnifiedConfigUri(Context context) {
		Uri dataUri;
		if (isNewAbeVersion(context)) {
			dataUri = Uri.parse("content://com.vivo.abe.unifiedconfig.provider/configs");
		} else {
			dataUri = Uri.parse("content://com.vivo.daemonservice.unifiedconfigprovider/configs");
		}
		// maybeAddUserId is a hidden static method of ContentProvider, so it is reached by name
		// through ReflectUtils, with user id 0.
		return (Uri) ReflectUtils.invokeStaticMethod("android.content.ContentProvider",
				 											   "maybeAddUserId",
				 											   new Class[] {Uri.class, int.class},
				 											   new Object[] {dataUri, 0});
	}

	public static void queryUnifiedConfig(Context context, String module, AsyncQueryServiceHelper.OnConfigGotListener listener) {
        AsyncQueryService asyncQueryService = new AsyncQueryService(context);
        Uri uri = getUnifiedConfigUri(context);
        asyncQueryService.startQuery(0, null, uri, null, buildQueryArgs(module), null, listener);
	}

	public static String[] buildQueryArgs(String module) {
		// String.valueOf(10.0f) yields "10.0" and String.valueOf(1) yields "1", so
		// "calendar_holiday" gives {"Calendar", "1", "10.0", "calendar_holiday"}.
		return new String[] {"Calendar", String.valueOf(1), String.valueOf(10.0f), module};
	}

	private static boolean isNewAbeVersion(Context context) {
		return getAbeVersionCode(context) >= 40700;
	}

	/**
	 * Returns 0 when the package is not installed, which selects the older authority.
	 */
	private static int getAbeVersionCode(Context context) {
		int abeVersionCode = 0;
		PackageManager packageManager = context.getPackageManager();
		try {
			abeVersionCode = packageManager.getPackageInfo("com.vivo.abe", 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			StackTraceUtil.logException("UnifyConfigResolver", "fail to package code, exception is ", e);
		}
		return abeVersionCode;
	}

}
