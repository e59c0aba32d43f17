/*
 * Reads the device IMEI through TelephonyManager, using getImei from API 26 and getDeviceId before
 * that. Every failure is folded into one fallback value.
 */
package com.obtatec.ad.sdkbase.common.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

/**
 * 读取设备 IMEI。
 */
public class ImeiUtil {

	/**
	 * 不返回 null：没有 context、没有电话服务、没有 READ_PHONE_STATE 权限(或系统不再给出)、
	 * 或取到空值时，返回 NetworkUtils.IMEI_DEFUALT。
	 */
	@SuppressLint({"MissingPermission", "HardwareIds"})
	public static String getIMEI(Context context) {
		String imei = null;
		if (context != null) {
			try {
				TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
				if (tm != null) {
					if (Build.VERSION.SDK_INT >= 26) {
						imei = tm.getImei();
					} else {
						imei = tm.getDeviceId();
					}
				}
			} catch (SecurityException e) {
				// A missing permission is logged only at debug level; other exceptions are always
				// logged at warn level.
				AdLogUtils.d("getIMEI: no permission " + e.getMessage());
			} catch (Exception e) {
				AdLogUtils.w("getIMEI failed " + e);
			}
		}
		if (imei == null || TextUtils.isEmpty(imei.trim())) {
			return NetworkUtils.IMEI_DEFUALT;
		}
		// Surrounding whitespace is trimmed from the value returned.
		return imei.trim();
	}
}
