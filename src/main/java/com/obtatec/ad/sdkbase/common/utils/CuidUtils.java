package com.obtatec.ad.sdkbase.common.utils;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.provider.Settings;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.UUID;

public final class CuidUtils {
	
	private static String sCuid = null;
	private static final String KEY_SYSTEM_SETTINGS_CUID = "com.huanju.stub.cuid.20140311.v1"; // 保存到系统的key
	private final static String CUID = "cuid_cache";

	// 获取CUID的优先级
    public static String getCuid() {
		if(TextUtils.isEmpty(sCuid)) {
			sCuid = getFromSp();
		}
    	if (TextUtils.isEmpty(sCuid)) {
    		sCuid = getCuidFromSdcard();
    	}
    	if(TextUtils.isEmpty(sCuid)) {
    		sCuid = getCuidFromSetting();
    	}
    	if(TextUtils.isEmpty(sCuid)) {
    		sCuid = createCuid();
    	}
    	return sCuid;
    }
	
	private static String getFromSp() {
		SharedPreferences sp = UIUtils.getContext().getSharedPreferences(CuidUtils.CUID, Context.MODE_PRIVATE);
		return sp.getString(CuidUtils.CUID, "");

	}

	private static void setToSp(String cuidcache) {
		SharedPreferences sp = UIUtils.getContext().getSharedPreferences(CuidUtils.CUID, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString(CUID, cuidcache);
		editor.commit();
	}

	private static String createCuid() {
		AdLogUtils.d("**** createCuid ****");
		String imei = ImeiUtil.getIMEI(UIUtils.getContext());
		String android_id = SystemUtils.getAndroidID();
		String uuid = "";
		String result = "";
		if(TextUtils.isEmpty(uuid)) {
			uuid = UUID.randomUUID().toString();
			AdLogUtils.d("uuid: "+ uuid);
			result = KeyUtil.getMD5(imei+android_id+uuid);
			AdLogUtils.d("CUID-generated: " + result);
			writeSystemSettings(KEY_SYSTEM_SETTINGS_CUID, result);
			setExternalCuid(result);
			setToSp(result);
		}
		return result;
	}

	/**
	 * 尝试读取外部存储中备份的cuid
	 * 
	 * @return 返回获取到的本地cuid，获取不到时返回空字符串
	 */
	private static String getCuidFromSdcard() {
		String result = getExternalCuid();
		if (!TextUtils.isEmpty(result)) {
			AdLogUtils.d("<<< Get CUID from ext : " + result);
			writeSystemSettings(KEY_SYSTEM_SETTINGS_CUID, result);
		}
		return result;
	}

	/**
	 * 尝试读取系统设置里面的cuid
	 * 
	 * @return 返回获取到的本地cuid，获取不到时可能为空
	 */
	private static String getCuidFromSetting() {
		String result = "";
		try {
			Context context = UIUtils.getContext();
			result = Settings.System.getString(context.getContentResolver(), KEY_SYSTEM_SETTINGS_CUID);
			AdLogUtils.d("<<< Try to get CUID from sys : " + result);
		} catch (Exception e) {
			AdLogUtils.w("Settings.System.getString or putString failed" + e);
		}
		return result;
	}

	private final static String EXT_FILE = "huanju/.cuid";
	private final static String AES_KEY = "AES_KEY_16_BYTES";

	/**
	 * 加密后保存cuid到外部存储
	 * 
	 * @param cuid
	 */
	private static void setExternalCuid(String cuid) {
		if (TextUtils.isEmpty(cuid)) {
			return;
		}

		String extPath = AdFileUtils.getExternalStoragePath();
		FileWriter fw = null;
		try {
			if (!AdFileUtils.createDirs(extPath) || !AdFileUtils.createDirs(new File(extPath, EXT_FILE).getParent())) {
				return;
			}
			File file = new File(extPath, EXT_FILE);
			fw = new FileWriter(file, false);
			String b64Encoded = Base64.encode(KeyUtil.encrypt(AES_KEY, AES_KEY, cuid.getBytes()), "utf-8");
			AdLogUtils.d(">>> Write encoded ：\r\n" + b64Encoded);
			fw.write(b64Encoded);
			fw.flush();
			fw.close();
		} catch (IOException e) {
			AdLogUtils.w("Write sdcard backup fail!\r\n" + e);
		} catch (Exception e) {
			AdLogUtils.w("Encode sdcard backup fail!\r\n" + e);
		} finally {
			AdFileUtils.close(fw);
		}
	}

	/**
	 * 从外部存储读取并解密cuid
	 * 
	 * @return
	 */
	private static String getExternalCuid() {
		String result = "";
		File file = new File(Environment.getExternalStorageDirectory(), EXT_FILE);
		BufferedReader in = null;
		try {
			in = new BufferedReader(new FileReader(file));
			StringBuilder b64EncodedStrBuilder = new StringBuilder();
			String line = null;
			while ((line = in.readLine()) != null) {
				b64EncodedStrBuilder.append(line);
			}
			String b64EncodedStr = b64EncodedStrBuilder.toString();
			if (!TextUtils.isEmpty(b64EncodedStr.trim())) {
				result = new String(KeyUtil.decrypt(AES_KEY, AES_KEY, Base64.decode(b64EncodedStr.getBytes())));
			}
		} catch (FileNotFoundException e) {
			AdLogUtils.d("No sdcard backup found!");
		} catch (IOException e) {
			AdLogUtils.w("Read sdcard backup fail!\r\n" + e);
		} catch (Exception e) {
			AdLogUtils.w("Decode sdcard backup fail!\r\n" + e);
		} finally {
			AdFileUtils.close(in);
		}
		return result;
	}

	private static void writeSystemSettings(String key, String value) {
		Context context = UIUtils.getContext();
		if (isPermissionAllowed(context, Manifest.permission.WRITE_SETTINGS)) {
			try {
				Settings.System.putString(context.getContentResolver(), key, value);
			} catch (Exception e) {
				AdLogUtils.w("Settings.System.getString or putString failed" + e);
			}
		}
	}

	private static boolean isPermissionAllowed(Context context, String permission) {
		final int result = context.checkCallingOrSelfPermission(permission);
		return result == PackageManager.PERMISSION_GRANTED;
	}

}
