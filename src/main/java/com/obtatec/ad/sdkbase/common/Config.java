/*
 * Static constants holding timing limits and device and app details. The details are gathered
 * once, the first time the class is used, by calls to the utility classes. Java runs the field
 * initializers and the static block in text order, so values assigned above the static block are
 * ready by the time it reads them. The non-final SDK_VERSION, SDK_CHANNEL, UPDATA and
 * sExpirationTime can be changed at runtime; ParameterInfoProducer reads the SDK fields each time
 * it builds a query.
 */
package com.obtatec.ad.sdkbase.common;

import com.obtatec.ad.sdkbase.common.utils.AdLogUtils;
import com.obtatec.ad.sdkbase.common.utils.CuidUtils;
import com.obtatec.ad.sdkbase.common.utils.ImeiUtil;
import com.obtatec.ad.sdkbase.common.utils.KeyUtil;
import com.obtatec.ad.sdkbase.common.utils.NetworkUtils;
import com.obtatec.ad.sdkbase.common.utils.SystemUtils;
import com.obtatec.ad.sdkbase.common.utils.UIUtils;

public class Config extends BaseConfig {
	public static final String SSP_SDK = "SSP_SDK";
	public static final String A_SDK = "ASDK";
	public static final String UA_KEY = "UA_KEY";
	
	/**
	 * 60 * 1000 = 60000 ms, one minute.
	 */
	public static final int BANNER_REQUEST_INTERVAL = 60 * 1000;
	public static final int AD_REQUEST_TIME_OUT = 1000*3;
	/**
	 * Integer arithmetic: 1000*3 = 3000, *3 = 9000, /5 = 1800 ms, shorter than the 3000 ms general
	 * request timeout. The render timeout is 2000 ms.
	 */
	public static final int SPLASHAD_REQUEST_TIME_OUT = 1000*3 *3/5;
	public static final int AD_RENDER_TIME_OUT = 1000*2;
	public static final String APP_VER = UIUtils.getAppVer();
	public static final String APP_PACKAGE_NAME = UIUtils.getContext().getPackageName();
	public static final int DEVICE_TYPE = SystemUtils.getDeviceType();
	public static final String OS_TYPE = "Android";
	public static final String OS_VER = SystemUtils.getOSVersion();
	public static final String VENDOR = SystemUtils.getVendor();
	public static final String MODEL = SystemUtils.getDeviceModel();
	public static final String ANDROID_ID = SystemUtils.getAndroidID();
	public static final String IMEI = ImeiUtil.getIMEI(UIUtils.getContext());
	public static final String IMEI_MD5;

	public static final String IMSI = SystemUtils.getIMSI();
	public static final String MAC = NetworkUtils.getMacAddress();
	public static final String LANGUAGE ;
	public static final String RESOLUTION ;
	public static final int IS_ROOT ;
	/** 蓝牙地址*/
	public static final String BT_MAC;
	/** 商品序列号*/
	public static final String PDUN_ID;
	/** CPU型号*/
	public static final String CPU_TYPE;
	/** CPU 序列号*/
	public static final String CPU_SN;
	public static final String SDK_NAME = SSP_SDK;
	public static String SDK_VERSION = "1.7.8";
	public static String SDK_CHANNEL = "3";
	public static final String DEVICE = SystemUtils.getDevice();
	public static final String CUID ;
	public static final String CLIENT_ID;
	public static final String DEVICE_ID;
	public static final String OS_VER_INT ;

	public static final float DPI;
	public static final double DeviceDPI;

	public static final String GIONEE_UA;

	public static final String sSdkPackageName = UIUtils.getSdkPk();

	static {
		IMEI_MD5 = KeyUtil.getMD5(IMEI);
		CUID = CuidUtils.getCuid();
		OS_VER_INT = SystemUtils.getSDK_INT()+"";
		DPI = UIUtils.getDPI();
		DeviceDPI = UIUtils.getDeviceDPI();
		LANGUAGE = SystemUtils.getLanguage();
		RESOLUTION = SystemUtils.getResolution();
		// The root check is stored as an int, 1 when rooted and 0 when not.
		IS_ROOT = SystemUtils.isRoot()?1:0;
		BT_MAC = SystemUtils.getBluetoothMac();
		PDUN_ID = SystemUtils.getSerial();
		CPU_TYPE = SystemUtils.getCpuModel();
		CPU_SN = SystemUtils.getCPUSerial();
		CLIENT_ID = SystemUtils.getClientID();
		AdLogUtils.i("imei:" + IMEI);
		DEVICE_ID = SystemUtils.getDeviceID();
		GIONEE_UA = SystemUtils.getUAString(Config.IMEI);
	}

	public static boolean UPDATA = true;
	/**
	 * 1000 * 60 * 60 * 24 = 86,400,000 ms, one day.
	 */
	public static long sExpirationTime = 1000 * 60 * 60 * 24;
}
