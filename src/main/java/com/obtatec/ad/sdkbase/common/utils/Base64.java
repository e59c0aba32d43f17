/*
 * Thin wrappers over android.util.Base64 that turn null input into an empty result instead of
 * passing it on.
 */
package com.obtatec.ad.sdkbase.common.utils;

import java.io.UnsupportedEncodingException;

/**
 * Base64 编解码(标准字母表)，交给 android.util.Base64。
 */
public class Base64 {

	/**
	 * 编码为不换行的 Base64 文本，文本按 charset 构造。
	 */
	public static String encode(byte[] data, String charset) throws UnsupportedEncodingException {
		if (data == null) {
			return "";
		}
		// NO_WRAP keeps the output on one line, with no line breaks.
		return new String(android.util.Base64.encode(data, android.util.Base64.NO_WRAP), charset);
	}

	/**
	 * 解码 Base64 文本的字节，忽略换行；格式不对时抛 IllegalArgumentException。
	 */
	public static byte[] decode(byte[] data) {
		if (data == null) {
			return new byte[0];
		}
		return android.util.Base64.decode(data, android.util.Base64.DEFAULT);
	}
}
