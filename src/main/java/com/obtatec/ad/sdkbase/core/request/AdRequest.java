/*
 * Builds the JSON body of one ad request in a single pass over a JSONStringer: top-level client
 * fields, then the app, device, network and adslot objects, in that order. Most values come from
 * static Config fields, and the app id and package fall back to Config when the AdParameter leaves
 * them empty. Device and network details are read from system services at call time, and a failure
 * there leaves empty strings instead of aborting the request. A JSONException is only logged, and
 * the stringer's current text is returned.
 */
package com.obtatec.ad.sdkbase.core.request;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.CellLocation;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.text.TextUtils;

import com.obtatec.ad.sdkbase.common.Config;
import com.obtatec.ad.sdkbase.common.utils.AdLogUtils;
import com.obtatec.ad.sdkbase.common.utils.HttpConstants.Request.AdslotKeys;
import com.obtatec.ad.sdkbase.common.utils.HttpConstants.Request.AppKeys;
import com.obtatec.ad.sdkbase.common.utils.HttpConstants.Request.BaseKeys;
import com.obtatec.ad.sdkbase.common.utils.HttpConstants.Request.DeviceKeys;
import com.obtatec.ad.sdkbase.common.utils.HttpConstants.Request.MainKeys;
import com.obtatec.ad.sdkbase.common.utils.HttpConstants.Request.NetworkKeys;
import com.obtatec.ad.sdkbase.common.utils.NetworkUtils;
import com.obtatec.ad.sdkbase.common.utils.UIUtils;

import org.json.JSONException;
import org.json.JSONStringer;

/**
 * 生成广告请求的reqjson：基础字段、api_version、app、device、network、adslot
 */
public class AdRequest {
	/** 与请求地址 v1.1/getad 对应的接口版本 */
	private static final String API_VERSION = "1.1";

	public static String getParamse(AdParameter parameter) {
		JSONStringer js = new JSONStringer();
		try {
			js.object();
			// BaseKeys.DEVICE_S与device对象同名，同一对象只能有一个；机型已在公共参数device中
			js.key(BaseKeys.CUID_S).value(Config.CUID);
			js.key(BaseKeys.APILEVEL_S).value(Config.OS_VER_INT);
			js.key(BaseKeys.SVR_S).value(Config.SDK_VERSION);
			js.key(BaseKeys.DEVICE_ID_S).value(Config.DEVICE_ID);
			js.key(BaseKeys.CLIENT_ID_S).value(Config.CLIENT_ID);
			js.key(BaseKeys.IS_NEW_USER_I).value(UIUtils.getIsNewUser());
			js.key(MainKeys.API_VERSION_S).value(API_VERSION);

			js.key(MainKeys.APP_OBJ).object();
			// TextUtils.isEmpty covers both null and "", so either one falls back to the
			// configured value.
			String appId = TextUtils.isEmpty(parameter.getAppId()) ? Config.sAppId : parameter.getAppId();
			String pk = TextUtils.isEmpty(parameter.getPk()) ? Config.APP_PACKAGE_NAME : parameter.getPk();
			js.key(AppKeys.APP_ID_S).value(appId);
			js.key(AppKeys.PACKAGE_NAME_S).value(pk);
			js.key(AppKeys.APP_VERSION_S).value(Config.APP_VER);
			js.key(AppKeys.CHANNEL_ID_S).value(Config.SDK_CHANNEL);
			js.endObject();

			writeDevice(js);
			writeNetwork(js);

			js.key(MainKeys.ADSLOT_OBJ).object();
			js.key(AdslotKeys.ADSLOT_ID_S).value(parameter.getAdslotId());
			// The slot size is written as 0 for any dimension the parameter did not supply.
			js.key(AdslotKeys.ADSLOT_W_I).value(parameter.getWidth());
			js.key(AdslotKeys.ADSLOT_H_I).value(parameter.getHeight());
			js.endObject();

			js.endObject();
		} catch (JSONException e) {
			AdLogUtils.w(e);
		}
		return js.toString();
	}

	private static void writeDevice(JSONStringer js) throws JSONException {
		// Read before the device object opens; entries 0 and 1 become its width and height.
		int[] screen = UIUtils.getScreenSize(true);
		js.key(MainKeys.DEVICE_OBJ).object();
		js.key(DeviceKeys.OS_TYPE_S).value(Config.OS_TYPE);
		js.key(DeviceKeys.DEVICE_TYPE_I).value(Config.DEVICE_TYPE);
		js.key(DeviceKeys.VENDOR_S).value(Config.VENDOR);
		js.key(DeviceKeys.MODEL_S).value(Config.MODEL);
		js.key(DeviceKeys.RP_S).value(Config.RESOLUTION);
		js.key(DeviceKeys.ISROOT_I).value(Config.IS_ROOT);
		js.key(DeviceKeys.ANDROID_ID_S).value(Config.ANDROID_ID);
		js.key(DeviceKeys.OS_VERSION_S).value(Config.OS_VER);
		js.key(DeviceKeys.IMEI_MD5_S).value(Config.IMEI_MD5);
		js.key(DeviceKeys.MAC_S).value(Config.MAC);
		js.key(DeviceKeys.BTMAC_S).value(Config.BT_MAC);
		js.key(DeviceKeys.PDUNID_S).value(Config.PDUN_ID);
		js.key(DeviceKeys.W_I).value(screen[0]);
		js.key(DeviceKeys.H_I).value(screen[1]);
		// Configuration.orientation：1竖屏，2横屏
		js.key(DeviceKeys.POR_I).value(UIUtils.getResources().getConfiguration().orientation);
		js.key(DeviceKeys.UA_S).value(Config.GIONEE_UA);
		// Read from shared preferences under Config.UA_KEY, and "" when nothing has been stored
		// there.
		js.key(DeviceKeys.WEB_UA).value(UIUtils.getSp().getString(Config.UA_KEY, ""));
		js.key(DeviceKeys.DPI_D).value(Config.DeviceDPI);
		js.key(DeviceKeys.CPUTY_S).value(Config.CPU_TYPE);
		js.key(DeviceKeys.CPUSN_S).value(Config.CPU_SN);
		js.key(DeviceKeys.LANGUAGE_S).value(Config.LANGUAGE);
		js.key(DeviceKeys.IMSI_S).value(Config.IMSI);
		js.endObject();
	}

	private static void writeNetwork(JSONStringer js) throws JSONException {
		// These defaults stay in place when a lookup below throws, so the network object is always
		// written with every key.
		String operator = "";
		String cellId = "";
		String lac = "";
		String bssId = "";
		try {
			TelephonyManager tm = (TelephonyManager) UIUtils.getContext().getSystemService(Context.TELEPHONY_SERVICE);
			operator = tm.getSimOperator();
			CellLocation location = tm.getCellLocation();
			// Only a GSM-style location yields cid and lac; a null or other location type leaves
			// them empty.
			if (location instanceof GsmCellLocation) {
				cellId = ((GsmCellLocation) location).getCid() + "";
				lac = ((GsmCellLocation) location).getLac() + "";
			}
		} catch (Exception e) {
			AdLogUtils.d("cell info unavailable: " + e);
		}
		try {
			WifiManager wm = (WifiManager) UIUtils.getContext().getSystemService(Context.WIFI_SERVICE);
			WifiInfo info = wm.getConnectionInfo();
			bssId = info.getBSSID();
		} catch (Exception e) {
			AdLogUtils.d("wifi info unavailable: " + e);
		}
		// SIM运营商 = MCC(3位) + MNC
		boolean hasOperator = operator != null && operator.length() > 3;
		js.key(MainKeys.NETWORK_OBJ).object();
		js.key(NetworkKeys.IP_S).value(NetworkUtils.getIpAddress(true));
		js.key(NetworkKeys.CONNECT_TYPE_I).value(NetworkUtils.getNetworkType());
		js.key(NetworkKeys.CARRIER_I).value(hasOperator ? parseInt(operator.substring(3)) : 0);
		js.key(NetworkKeys.MCC_S).value(hasOperator ? operator.substring(0, 3) : "");
		js.key(NetworkKeys.CELLULAR_ID_S).value(cellId);
		js.key(NetworkKeys.LAC_S).value(lac);
		// Only the key is written here, so getNeighboringCellInfo must write exactly one value
		// right after it; otherwise the next key() call throws, because a key without a value is
		// still pending.
		js.key(NetworkKeys.STBIF_JA);
		NetworkUtils.getNeighboringCellInfo(js);
		js.key(NetworkKeys.BSS_ID_S).value(bssId);
		js.key(NetworkKeys.NETWK_ID_S).value(NetworkUtils.getNetWorkID());
		js.key(NetworkKeys.SSID_S).value(NetworkUtils.getSSID());
		js.key(NetworkKeys.LKSD_I).value(NetworkUtils.getLksd());
		js.key(NetworkKeys.RSSI_I).value(NetworkUtils.getRssi());
		js.key(NetworkKeys.ROAMING_I).value(NetworkUtils.isRoaming());
		js.endObject();
	}

	/**
	 * Non-numeric MNC text becomes 0 instead of throwing out of the request builder.
	 */
	private static int parseInt(String value) {
		try {
			return Integer.parseInt(value);
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}
