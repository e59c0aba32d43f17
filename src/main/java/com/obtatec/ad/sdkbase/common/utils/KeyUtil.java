/*
 * MD5 hex digests, byte-to-hex conversion, and AES/CBC/PKCS5Padding encryption and decryption with
 * the key and IV given as strings. getMD5 and bytesToHexString share toHex and differ only in
 * lowercase versus uppercase digits. encrypt and decrypt share aes and differ only in the cipher
 * mode.
 */
package com.obtatec.ad.sdkbase.common.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * 摘要、十六进制和 AES 加解密。
 */
public class KeyUtil {
	private static final String AES_TRANSFORMATION = "AES/CBC/PKCS5Padding";
	private static final char[] HEX_LOWER = "0123456789abcdef".toCharArray();
	private static final char[] HEX_UPPER = "0123456789ABCDEF".toCharArray();

	/**
	 * 字符串 UTF-8 字节的 MD5，32 位小写十六进制；null 按空串计算。
	 */
	public static String getMD5(String str) {
		if (str == null) {
			str = "";
		}
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			// MD5 always yields 16 bytes, so the result is always 32 characters.
			return toHex(md.digest(str.getBytes(StandardCharsets.UTF_8)), HEX_LOWER);
		} catch (NoSuchAlgorithmException e) {
			// 每个 Java 平台都必须提供 MD5
			throw new IllegalStateException(e);
		}
	}

	/**
	 * 字节的大写十六进制，如 GIF 文件头 "GIF8" 得 "47494638"；null 得空串。
	 */
	public static String bytesToHexString(byte[] src) {
		if (src == null) {
			return "";
		}
		return toHex(src, HEX_UPPER);
	}

	private static String toHex(byte[] bytes, char[] digits) {
		char[] out = new char[bytes.length * 2];
		for (int i = 0; i < bytes.length; i++) {
			int v = bytes[i] & 0xff;
			// High nibble first, so the byte 0x3F becomes 3F with uppercase digits or 3f with
			// lowercase.
			out[i * 2] = digits[v >>> 4];
			out[i * 2 + 1] = digits[v & 0x0f];
		}
		return new String(out);
	}

	/**
	 * AES/CBC/PKCS5Padding 加密。key 与 iv 取 UTF-8 字节，key 须为 16/24/32 字节，iv 须为 16 字节。
	 */
	public static byte[] encrypt(String key, String iv, byte[] data) throws Exception {
		return aes(Cipher.ENCRYPT_MODE, key, iv, data);
	}

	/**
	 * encrypt 的逆过程；密钥不对或数据损坏时抛异常。
	 */
	public static byte[] decrypt(String key, String iv, byte[] data) throws Exception {
		return aes(Cipher.DECRYPT_MODE, key, iv, data);
	}

	private static byte[] aes(int mode, String key, String iv, byte[] data) throws Exception {
		// The key's length in UTF-8 bytes, not characters, picks AES-128, 192 or 256; a non-ASCII
		// character adds several bytes. A wrong key or IV length makes init throw.
		SecretKeySpec keySpec = new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES");
		IvParameterSpec ivSpec = new IvParameterSpec(iv.getBytes(StandardCharsets.UTF_8));
		// A new Cipher is made on each call, so calls share no cipher state.
		Cipher cipher = Cipher.getInstance(AES_TRANSFORMATION);
		cipher.init(mode, keySpec, ivSpec);
		// Encryption pads to whole 16-byte blocks, so 20 input bytes give 32. Decrypting with the
		// wrong key or damaged data usually fails the padding check and throws.
		return cipher.doFinal(data);
	}
}
