/*
 * Reads the device's Android id from the secure settings and builds a manufacturer-plus-model
 * label, as static helpers.
 */
package fr.mivodor.donate;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

public class DeviceTools {

	// The device's id as Android gives it
	public static String getDeviceUnid(Context context) {
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	public static String getDeviceType() {
		return Build.MANUFACTURER + " " + Build.MODEL;
	}
}
