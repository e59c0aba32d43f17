/*
 * Static helpers for closing and reading streams, the icon cache directory, file names taken from
 * URLs and directory creation. getIconDir finds the context through UIUtils.getContext and builds
 * the directory with createDirs. Every path helper returns an empty string on failure rather than
 * null.
 */
package com.obtatec.ad.sdkbase.common.utils;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;

import com.obtatec.ad.sdkbase.core.SDKInfo;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * 文件与流的工具。
 */
public class AdFileUtils {
	private static final String ICON_DIR = "icon";

	/**
	 * 关闭流，null 或关闭失败都忽略。
	 */
	public static void close(Closeable closeable) {
		if (closeable == null) {
			return;
		}
		try {
			closeable.close();
		} catch (IOException e) {
			AdLogUtils.d("close failed " + e);
		}
	}

	/**
	 * 读完整个流(不关闭它)。流为 null 或读取出错时返回空数组，不返回读了一半的数据。
	 */
	public static byte[] getByteFromStream(InputStream in) {
		if (in == null) {
			return new byte[0];
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Read in 8 KB chunks until read returns -1.
		byte[] buffer = new byte[8 * 1024];
		int len;
		try {
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
		} catch (IOException e) {
			AdLogUtils.w("read stream failed " + e);
			// Partial data is discarded, so callers see either the whole stream or nothing.
			return new byte[0];
		}
		return out.toByteArray();
	}

	/**
	 * 图片磁盘缓存目录：应用缓存目录下的 SDKInfo.TAG/icon，不存在时创建。
	 * 没有 context 或创建不了时返回空串(DiskCache 这时不开缓存)。
	 */
	public static String getIconDir() {
		Context context = UIUtils.getContext();
		if (context == null) {
			return "";
		}
		File cacheDir = context.getCacheDir();
		if (cacheDir == null) {
			return "";
		}
		// Resolves to <app cache dir>/<SDKInfo.TAG>/icon.
		File dir = new File(new File(cacheDir, SDKInfo.TAG), ICON_DIR);
		String path = dir.getAbsolutePath();
		return createDirs(path) ? path : "";
	}

	/**
	 * url 路径的最后一段(去掉 ? 与 # 之后的部分)；取不到时用 url 的 MD5；url 为空时返回空串。
	 */
	public static String getFileNameByUrl(String url) {
		if (TextUtils.isEmpty(url)) {
			return "";
		}
		// For a URL with the path /a/b.png followed by ?x=1#top, the fragment and then the query
		// are cut, and b.png is returned.
		String path = url.trim();
		int cut = path.indexOf('#');
		if (cut >= 0) {
			path = path.substring(0, cut);
		}
		cut = path.indexOf('?');
		if (cut >= 0) {
			path = path.substring(0, cut);
		}
		int schemeEnd = path.indexOf("://");
		if (schemeEnd >= 0) {
			int slash = path.indexOf('/', schemeEnd + 3);
			// 只有主机名、没有路径时没有文件名
			path = slash >= 0 ? path.substring(slash) : "";
		}
		String name = path.substring(path.lastIndexOf('/') + 1);
		if (TextUtils.isEmpty(name)) {
			// The MD5 is taken of the whole original url, so URLs with no path still get distinct
			// names.
			name = KeyUtil.getMD5(url);
		}
		return name;
	}

	/**
	 * 外部存储根目录；没有挂载(或不可写)时返回空串。
	 */
	public static String getExternalStoragePath() {
		try {
			// Any other state, such as read-only or removed, gives an empty string.
			if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
				File dir = Environment.getExternalStorageDirectory();
				if (dir != null) {
					return dir.getAbsolutePath();
				}
			}
		} catch (Exception e) {
			AdLogUtils.w("getExternalStoragePath failed " + e);
		}
		return "";
	}

	/**
	 * 建好 path 目录(含上级目录)；目录已存在或建成时返回 true，路径为空或建不成时返回 false。
	 */
	public static boolean createDirs(String path) {
		if (TextUtils.isEmpty(path)) {
			return false;
		}
		File dir = new File(path);
		// isDirectory is checked again after a false mkdirs, in case the directory appeared in the
		// meantime.
		return dir.isDirectory() || dir.mkdirs() || dir.isDirectory();
	}
}
