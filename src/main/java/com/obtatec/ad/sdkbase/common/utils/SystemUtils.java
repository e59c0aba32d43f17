/*
 * Gathers device, locale, identity and user-agent values for the SDK. Each getter reads Build
 * fields, system services, Settings, Locale or /proc/cpuinfo through UIUtils.getContext(), and
 * falls back to "" or a default instead of throwing. getClientID and getDeviceID combine several
 * of these getters and hash the result with KeyUtil.getMD5. The value under Config.UA_KEY exists
 * only after initUsetAgent has run. initUsetAgent and getUAString share getSystemUserAgent and
 * toHeaderValue so the agent stays header-safe. gZip is a separate in-memory compression helper.
 */
package com.obtatec.ad.sdkbase.common.utils;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.webkit.WebSettings;

import com.obtatec.ad.sdkbase.common.Config;
import com.obtatec.ad.sdkbase.core.SDKInfo;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Locale;
import java.util.zip.GZIPOutputStream;

/**
 * 设备信息。Config 在静态初始化里读这些值，所以这里的方法不抛异常，
 * 返回字符串的方法不返回 null(设备不给时返回空串)。
 */
public class SystemUtils {
	/** 设备类型：手机 */
	private static final int DEVICE_TYPE_PHONE = 1;
	/** 设备类型：平板(屏幕尺寸 large 及以上) */
	private static final int DEVICE_TYPE_PAD = 2;

	/**
	 * isRoot probes these in order, and the first path that exists ends the check.
	 */
	private static final String[] SU_PATHS = {"/system/bin/su", "/system/xbin/su", "/sbin/su",
			"/system/sbin/su", "/vendor/bin/su", "/su/bin/su", "/data/local/xbin/su", "/data/local/bin/su"};

	/**
	 * 屏幕尺寸为 large/xlarge 时为平板(2)，否则为手机(1)。
	 */
	public static int getDeviceType() {
		try {
			Context context = UIUtils.getContext();
			if (context != null) {
				// The mask keeps only the size bits of screenLayout. LARGE and XLARGE are the
				// values at or above LARGE, so a screen reporting XLARGE gives 2, while SMALL,
				// NORMAL or UNDEFINED fall through to 1.
				int size = context.getResources().getConfiguration().screenLayout
						& Configuration.SCREENLAYOUT_SIZE_MASK;
				if (size >= Configuration.SCREENLAYOUT_SIZE_LARGE) {
					return DEVICE_TYPE_PAD;
				}
			}
		} catch (Exception e) {
			// Any failure reports a phone rather than failing the caller.
			AdLogUtils.w("getDeviceType failed " + e);
		}
		return DEVICE_TYPE_PHONE;
	}

	public static String getOSVersion() {
		return nonNull(Build.VERSION.RELEASE);
	}

	public static String getVendor() {
		return nonNull(Build.MANUFACTURER);
	}

	public static String getDeviceModel() {
		return nonNull(Build.MODEL);
	}

	/**
	 * 设备代号(Build.DEVICE)，没有时用型号。
	 */
	public static String getDevice() {
		// TextUtils.isEmpty covers both null and "", and either one falls back to the model, which
		// nonNull keeps non-null.
		return TextUtils.isEmpty(Build.DEVICE) ? getDeviceModel() : Build.DEVICE;
	}

	public static int getSDK_INT() {
		return Build.VERSION.SDK_INT;
	}

	@SuppressLint("HardwareIds")
	public static String getAndroidID() {
		try {
			Context context = UIUtils.getContext();
			if (context != null) {
				return nonNull(Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
			}
		} catch (Exception e) {
			AdLogUtils.w("getAndroidID failed " + e);
		}
		return "";
	}

	/**
	 * SIM 卡的 IMSI；没有权限、没有 SIM 卡时为空串。
	 */
	@SuppressLint({"MissingPermission", "HardwareIds"})
	public static String getIMSI() {
		try {
			Context context = UIUtils.getContext();
			if (context != null) {
				TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
				if (tm != null) {
					// getSubscriberId can give null, for example without a SIM. nonNull turns that
					// into "".
					return nonNull(tm.getSubscriberId());
				}
			}
		} catch (SecurityException e) {
			// A missing permission is expected, so it is logged at debug level rather than as a
			// warning.
			AdLogUtils.d("getIMSI: no permission " + e.getMessage());
		} catch (Exception e) {
			AdLogUtils.w("getIMSI failed " + e);
		}
		return "";
	}

	/**
	 * 语言与地区，如 "zh-CN"；没有地区时只有语言。
	 */
	public static String getLanguage() {
		Locale locale = Locale.getDefault();
		String language = nonNull(locale.getLanguage());
		String country = nonNull(locale.getCountry());
		// Example: Locale zh_CN gives "zh-CN", while language "en" with no country gives just
		// "en".
		return TextUtils.isEmpty(country) ? language : language + "-" + country;
	}

	/**
	 * 竖屏方向的分辨率 "宽x高"，如 "1080x1920"；取不到时为 "0x0"。
	 */
	public static String getResolution() {
		int[] size = UIUtils.getScreenSize(true);
		return size[0] + "x" + size[1];
	}

	/**
	 * 常见位置有 su 文件，或系统用 test-keys 签名时视为已 root。
	 */
	public static boolean isRoot() {
		// One existing su path is enough. A SecurityException on one path only skips that path.
		for (String path : SU_PATHS) {
			try {
				if (new File(path).exists()) {
					return true;
				}
			} catch (SecurityException e) {
				// 无法查看该路径，看下一个
			}
		}
		String tags = Build.TAGS;
		// The test-keys tag marks a build signed with test keys rather than release keys.
		return tags != null && tags.contains("test-keys");
	}

	/**
	 * 蓝牙地址；没有蓝牙、没有权限时为空串(Android 6 起普通应用得到的是 02:00:00:00:00:00)。
	 */
	@SuppressLint({"MissingPermission", "HardwareIds"})
	public static String getBluetoothMac() {
		try {
			Context context = UIUtils.getContext();
			BluetoothAdapter adapter = null;
			if (context != null) {
				// If the Bluetooth service or the adapter is absent, the method falls through to
				// "".
				BluetoothManager bm = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
				if (bm != null) {
					adapter = bm.getAdapter();
				}
			}
			if (adapter != null) {
				return nonNull(adapter.getAddress());
			}
		} catch (SecurityException e) {
			AdLogUtils.d("getBluetoothMac: no permission " + e.getMessage());
		} catch (Exception e) {
			AdLogUtils.w("getBluetoothMac failed " + e);
		}
		return "";
	}

	/**
	 * 设备序列号；Android 8 起要 READ_PHONE_STATE，取不到或为 "unknown" 时为空串。
	 */
	@SuppressLint({"MissingPermission", "HardwareIds"})
	@SuppressWarnings("deprecation")
	public static String getSerial() {
		String serial = null;
		try {
			// Build.getSerial() exists from API 26 and throws SecurityException without the
			// permission. Older levels read the deprecated static field instead.
			if (Build.VERSION.SDK_INT >= 26) {
				serial = Build.getSerial();
			} else {
				serial = Build.SERIAL;
			}
		} catch (SecurityException e) {
			AdLogUtils.d("getSerial: no permission " + e.getMessage());
		} catch (Exception e) {
			AdLogUtils.w("getSerial failed " + e);
		}
		// Build.UNKNOWN is the placeholder the platform uses when no serial is available, so it is
		// treated as no serial.
		if (serial == null || Build.UNKNOWN.equals(serial)) {
			return "";
		}
		return serial;
	}

	/**
	 * /proc/cpuinfo 里的 "Hardware"(ARM) 或 "model name"(x86)，都没有时用 Build.HARDWARE。
	 */
	public static String getCpuModel() {
		// Keys are tried in order, and each miss rereads the whole file.
		String model = readCpuInfo("Hardware");
		if (TextUtils.isEmpty(model)) {
			model = readCpuInfo("model name");
		}
		if (TextUtils.isEmpty(model)) {
			model = nonNull(Build.HARDWARE);
		}
		return model;
	}

	/**
	 * /proc/cpuinfo 里的 "Serial"，没有时为空串。
	 */
	public static String getCPUSerial() {
		return readCpuInfo("Serial");
	}

	/**
	 * 本应用在本设备上的标识：包名与 Android ID 的 MD5。
	 */
	public static String getClientID() {
		Context context = UIUtils.getContext();
		// A null context still yields a hash, here of the Android ID lookup alone, which also
		// returns "" without a context.
		String pkg = context == null ? "" : context.getPackageName();
		return KeyUtil.getMD5(pkg + getAndroidID());
	}

	/**
	 * 设备标识：IMEI、Android ID、序列号和机型信息的 MD5，同一设备上各应用得到同一值
	 * (Android ID 按签名区分的系统上除外)。
	 */
	public static String getDeviceID() {
		String imei = ImeiUtil.getIMEI(UIUtils.getContext());
		// The fields are joined with no separator before hashing, so a change in any one of them,
		// such as a new Android ID, gives a different ID.
		return KeyUtil.getMD5(imei + getAndroidID() + getSerial() + Build.BRAND + Build.DEVICE
				+ Build.BOARD + Build.HARDWARE + Build.MODEL);
	}

	/**
	 * SDK 自己的 UA：系统 UA(http.agent)，后接 SDK 版本与设备 IMEI。
	 */
	public static String getUAString(String imei) {
		// The result has the shape "<system UA> <SDK>/<SDK_VERSION> Id/<imei>". A null imei leaves
		// nothing after "Id/".
		return getSystemUserAgent() + " " + SDKInfo.SDK + "/" + SDKInfo.SDK_VERSION + " Id/" + nonNull(imei);
	}

	/**
	 * 把浏览器 UA 存到 SP 的 Config.UA_KEY 下，HttpHelper、DownloadTask、TrackersTask 和请求的
	 * web_ua 从那里取。取不到 WebView 的 UA 时用系统 UA。
	 */
	public static void initUsetAgent() {
		String ua = null;
		try {
			Context context = UIUtils.getContext();
			// getDefaultUserAgent exists from API 17. Lower levels go straight to the system
			// agent.
			if (context != null && Build.VERSION.SDK_INT >= 17) {
				ua = WebSettings.getDefaultUserAgent(context);
			}
		} catch (Exception e) {
			// 没有 WebView 时会抛 AndroidRuntimeException
			AdLogUtils.w("WebSettings.getDefaultUserAgent failed " + e);
		}
		if (TextUtils.isEmpty(ua)) {
			ua = getSystemUserAgent();
		}
		// The value is sanitised before saving because readers of Config.UA_KEY send it as an HTTP
		// header.
		UIUtils.getSp().edit().putString(Config.UA_KEY, toHeaderValue(ua)).apply();
	}

	/**
	 * 系统属性 http.agent；没有时按系统的格式用 Build 信息拼出来。
	 */
	private static String getSystemUserAgent() {
		// An empty or missing http.agent property triggers the hand-built fallback below.
		String ua = new GetPropertyAction("http.agent").run();
		if (TextUtils.isEmpty(ua)) {
			String vm = new GetPropertyAction("java.vm.version", "").run();
			// Builds the platform's layout: "Dalvik/<vm> (Linux; U; Android <release>; <model>
			// Build/<id>)".
			ua = "Dalvik/" + vm + " (Linux; U; Android " + getOSVersion() + "; " + getDeviceModel()
					+ " Build/" + nonNull(Build.ID) + ")";
		}
		return toHeaderValue(ua);
	}

	/**
	 * HTTP 头只能放可见 ASCII，其他字符换成 '?'。
	 */
	private static String toHeaderValue(String value) {
		// The value must be non-null, and both callers pass non-null strings. Example: "Agent
		// (ü)\t" becomes "Agent (?)?", because only 0x20 through 0x7e are kept.
		StringBuilder sb = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			sb.append(c >= 0x20 && c < 0x7f ? c : '?');
		}
		return sb.toString();
	}

	/**
	 * gzip 压缩；null 得 null。
	 */
	public static byte[] gZip(byte[] data) {
		if (data == null) {
			return null;
		}
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		GZIPOutputStream gzip = null;
		try {
			gzip = new GZIPOutputStream(bos);
			gzip.write(data);
			// finish() writes the gzip trailer into bos. Without it, toByteArray would return
			// incomplete output.
			gzip.finish();
		} catch (IOException e) {
			// 写内存流不会出错；真出错时不能把未压缩的数据当 gzip 发出去
			throw new IllegalStateException(e);
		} finally {
			// The stream is closed even when the write failed.
			AdFileUtils.close(gzip);
		}
		return bos.toByteArray();
	}

	private static String readCpuInfo(String key) {
		BufferedReader br = null;
		try {
			br = new BufferedReader(new FileReader("/proc/cpuinfo"));
			String line;
			while ((line = br.readLine()) != null) {
				int colon = line.indexOf(':');
				// colon > 0 skips lines with no colon or an empty key. Keys match
				// case-insensitively after trimming, so "Hardware\t: X" matches "hardware" and
				// returns "X".
				if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase(key)) {
					// Only the first matching line counts, so a key repeated per core returns the
					// first core's value.
					return line.substring(colon + 1).trim();
				}
			}
		} catch (Exception e) {
			AdLogUtils.d("read /proc/cpuinfo failed " + e);
		} finally {
			AdFileUtils.close(br);
		}
		// This is also reached when the file cannot be read, so callers never get null.
		return "";
	}

	private static String nonNull(String value) {
		return value == null ? "" : value;
	}
}
