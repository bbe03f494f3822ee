/*
 * Reads device details from android.os.Build and from the telephony service.
 */
package com.evmefen.etarab.util;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

public class DeviceInfo {

	public static String asString() {
		// Joins the build user, device, model and SDK string into one line of text.
		return String.format(
				"user: %s, device: %s, model: %s, SDK Version: %s",
				Build.USER,
				Build.DEVICE, Build.MODEL, Build.VERSION.SDK
		);
	}

	public static String getDeviceId(Context context) {
		// On the platform this needs the phone-state permission.
		return ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
	}

}
