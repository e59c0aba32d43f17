/*
 * Builds URL query fragments from Config values. appendCommonParameter produces the shared fields,
 * and appendComParamEvolve starts from that result and adds app, OS, SDK, device and network
 * fields. Each field is written as "&name=value". Most values are UTF-8 URL-encoded, but
 * channel_id, sn and is_new_user are appended without encoding.
 */
package com.obtatec.ad.sdkbase.common;

import com.obtatec.ad.sdkbase.common.utils.NetworkUtils;
import com.obtatec.ad.sdkbase.common.utils.UIUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public abstract class ParameterInfoProducer {
	
	/**
	 * The result starts with "&", so it is meant to be appended after existing query text. With
	 * the default channel it begins "&channel_id=3&device=".
	 */
	public static String appendCommonParameter()
			throws UnsupportedEncodingException {
		StringBuffer buffer = new StringBuffer();
		buffer.append("&channel_id=");//渠道号 
		buffer.append(Config.SDK_CHANNEL);
		buffer.append("&device=");//手机型号 
		buffer.append(getEncodeValue(Config.DEVICE));
		buffer.append("&cuid=");//用户唯一标识
		buffer.append(getEncodeValue(Config.CUID));
		buffer.append("&client_id=");//唯一标识
		buffer.append(getEncodeValue(Config.CLIENT_ID));
		buffer.append("&device_id=");//唯一标识
		buffer.append(getEncodeValue(Config.DEVICE_ID));
		buffer.append("&os_level=");//安卓版本
		buffer.append(getEncodeValue(Config.OS_VER_INT));			
		buffer.append("&sn=");//广告平台
		buffer.append(Config.SSP_SDK);
		buffer.append("&is_new_user=");//新用户
		buffer.append(UIUtils.getIsNewUser());
		return buffer.toString();
	}
	
	
	
	public static String appendComParamEvolve(String app_id)
			throws UnsupportedEncodingException {
		StringBuffer buffer = new StringBuffer(
				appendCommonParameter());
		buffer.append("&app_id=");//应用唯一标识
		buffer.append(getEncodeValue(app_id));
		buffer.append("&ovr=");//操作系统版本
		buffer.append(getEncodeValue(Config.OS_VER));
		buffer.append("&svr=");//sdk软件版本 
		buffer.append(getEncodeValue(Config.SDK_VERSION));
		buffer.append("&info_ms=");//手机信息
		buffer.append(getEncodeValue(Config.IMEI));
		buffer.append("&os_id=");//操作系统id
		buffer.append(getEncodeValue(Config.ANDROID_ID));
		buffer.append("&net_type=");//联网方式
		// The network type is turned into a string before encoding.
		buffer.append(getEncodeValue(NetworkUtils.getNetworkType()+""));
		return buffer.toString();
	}
	
	/**
	 * URLEncoder turns spaces into "+", so "a b" becomes "a+b". A null value makes the encoder
	 * throw, so every encoded field must be non-null.
	 */
	public static String getEncodeValue(String value) throws UnsupportedEncodingException{
		return URLEncoder.encode(value,"utf-8");
	}
}
