package com.obtatec.ad.sdkbase.common;

import com.obtatec.ad.sdkbase.common.utils.NetworkUtils;
import com.obtatec.ad.sdkbase.common.utils.UIUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public abstract class ParameterInfoProducer {
	
	/**
	 * The result begins with "&", so it belongs after a query that already has parameters.
	 */
	public static String appendCommonParameter()
			throws UnsupportedEncodingException {
		StringBuffer mStringBuffer = new StringBuffer();
		mStringBuffer.append("&channel_id=");//渠道号 
		// Channel, sn and is_new_user go in unencoded. Only the other values pass through
		// getEncodeValue.
		mStringBuffer.append(Config.SDK_CHANNEL);
		mStringBuffer.append("&device=");//手机型号 
		mStringBuffer.append(getEncodeValue(Config.DEVICE));
		mStringBuffer.append("&cuid=");//用户唯一标识
		mStringBuffer.append(getEncodeValue(Config.CUID));
		mStringBuffer.append("&client_id=");//唯一标识
		mStringBuffer.append(getEncodeValue(Config.CLIENT_ID));
		mStringBuffer.append("&device_id=");//唯一标识
		mStringBuffer.append(getEncodeValue(Config.DEVICE_ID));
		mStringBuffer.append("&os_level=");//安卓版本
		mStringBuffer.append(getEncodeValue(Config.OS_VER_INT));			
		mStringBuffer.append("&sn=");//广告平台
		mStringBuffer.append(Config.SSP_SDK);
		mStringBuffer.append("&is_new_user=");//新用户
		mStringBuffer.append(UIUtils.getIsNewUser());
		return mStringBuffer.toString();
	}
	
	
	
	/**
	 * Appends to the common parameters, so the output also begins with "&channel_id=".
	 */
	public static String appendComParamEvolve(String app_id)
			throws UnsupportedEncodingException {
		StringBuffer mStringBuffer = new StringBuffer(
				appendCommonParameter());
		mStringBuffer.append("&app_id=");//应用唯一标识
		mStringBuffer.append(getEncodeValue(app_id));
		mStringBuffer.append("&ovr=");//操作系统版本
		mStringBuffer.append(getEncodeValue(Config.OS_VER));
		mStringBuffer.append("&svr=");//sdk软件版本 
		mStringBuffer.append(getEncodeValue(Config.SDK_VERSION));
		mStringBuffer.append("&info_ms=");//手机信息
		mStringBuffer.append(getEncodeValue(Config.IMEI));
		mStringBuffer.append("&os_id=");//操作系统id
		mStringBuffer.append(getEncodeValue(Config.ANDROID_ID));
		mStringBuffer.append("&net_type=");//联网方式
		mStringBuffer.append(getEncodeValue(NetworkUtils.getNetworkType()+""));
		return mStringBuffer.toString();
	}
	
	/**
	 * URLEncoder turns spaces into "+" and throws NullPointerException on a null value. UTF-8 is
	 * always supported, so the declared exception does not occur.
	 */
	public static String getEncodeValue(String value) throws UnsupportedEncodingException{
		return URLEncoder.encode(value,"utf-8");
	}
}
