/*
 * Fixed text for the ad SDK: log and error messages, download and install button labels, and
 * package names. Each member is a public static final String set from a literal, so it is a
 * compile-time constant copied into every class that reads it. A changed value only reaches those
 * classes once they are recompiled as well. Messages that end in a colon are labels meant to have
 * a value written after them.
 */
package com.obtatec.ad.sdkbase.common.utils;

/**
 * No instances or methods; members are read through the class name.
 */
public class StringConstant {

	public static final String ONE_ADSOLT_SUPPORT = "一个adslot id 只支持一个广告位";
	/**
	 * Ends with a space and a full-width colon, so a timeout appended directly, such as 3000,
	 * reads after the label.
	 */
	public static final String AD_RENDER_TIME_OUT = "广告渲染超时,超时时间 ：";
	public static final String AD_DISPLAY_FAIL = "广告没有展现成功";
	public static final String AD_DISPLAY_FAIL_LOG = "广告没有展现成功 可能被遮挡";
	public static final String AD_RENDER_FAIL = "广告渲染失败";
	/**
	 * The literal 0 in the text refers to an ad response whose data set holds no ads.
	 */
	public static final String AD_NO_CONTENT = "广告返回0，广告数据集没有广告数据";
	public static final String AD_REQUEST_TIME_OUT = "广告请求超时";
	/**
	 * This label, and AD_ERROR, AD_SHOW and AD_REQUEST, end in an ASCII colon with no space, so
	 * appended text sits right after it.
	 */
	public static final String AD_RETURN = "广告返回时间:";
	public static final String AD_NO_NETWORK = "无网络";
	public static final String NO_AD = "无广告";
	public static final String AD_NETWORK_EXCEPTION = "网络异常";
	public static final String AD_ERROR = "广告错误:";

	public static final String AD_SHOW = "广告展示:";

	public static final String NO_NETWORK_TOAST = "当前无网络";
	public static final String NO_AD_NEW_USER = "新用户无广告";
	public static final String AD_REQUEST = "广告开始请求时间:";

	// --------------------------------------------------------
	// click tracker
	public static final String WEB_LOAD_START_SEND = "web页开始加载,发送点击监播";
	/**
	 * Pairs with the message above: that one describes sending the click tracker as the web page
	 * starts loading, this one as it finishes.
	 */
	public static final String WEB_LOAD_END_SEND = "web页加载完毕,发送点击监播";
	public static final String OPPEN_APP = "打开已安装app:";
	/**
	 * Describes sending the click tracker at once, as opposed to the two web-load cases above.
	 */
	public static final String SEND_CLICK_TRACKER = "立即发送点击监播";

	public static final String AD_ID_NULL = "广告id为空";
	public static final String NO_SUPPORT_DISPLAY = "不支持展示";

	// ------------------------------------------------------
	// button click event
	/** 点击暂停下载 */
	public static final String CLICK_PAUSE_DOWNLOAD = "点击暂停下载";

	/** 正在下载 */
	public static final String DOWNLOADING = "正在下载";

	/** 点击继续下载 */
	public static final String CLICK_CONTINUE_DOWNLOAD = "点击继续下载";

	/** 暂停下载 */
	public static final String PAUSE_DOWNLOAD = "暂停下载";

	/** 点击安装 */
	public static final String CLICK_INSTALL = "点击安装";

	/** 下载完成 */
	public static final String DOWNLOADED = "下载完成";

	/** 等待下载中 */
	public static final String WAITING = "等待下载中";

	/** 点击打开应用 */
	public static final String CLICK_OPEN_APK = "点击打开应用";

	/** 应用安装完成 */
	public static final String APK_INSTALLED = "应用安装完成";

	/** 点击开始下载 */
	public static final String CLICK_START_DOWNLOAD = "点击开始下载";

	/** 准备开始下载 */
	public static final String READY_DOWNLOAD = "准备开始下载";

	/** 开始下载 */
	public static final String START_DOWNLOAD = "开始下载";

	/** 继续下载 */
	public static final String CONTINUE_DOWNLOAD = "继续下载";

	/** 立即下载 */
	public static final String CLICK_DOWNLOAD = "立即下载";

	/** 立即打开 */
	public static final String OPEN = "立即打开";

	/** 安装失败，请重新下载 */
	public static final String INSTALL_ERROR = "安装失败，请重新下载";

	/** File Size Cannot Match ! */
	public static final String FILE_DOWNLOAD_ERROR = "File Size Cannot Match !";

	/** 正在安装 */
	public static final String INSTALLING = "正在安装";
	/** 查看更多 */
	public static final String LOOK_MORE = "查看更多";

	/** 立即下载(4G) */
	public static final String DOWNLOAD_4G = "立即下载(4G)";

	/** 预约wifi下载 */
	public static final String ORDER_WIFI_DOWNLOAD = "预约wifi下载";

	/** 预约成功 */
	public static final String ORDER_WIFI_SUCCESS = "预约成功";

	/** 监播地址为空 */
	public static final String TRACKER_URL_NULL = "监播地址为空";

	/** 上传崩溃日志开关开启 */
	public static final String UPLOAD_CRASH_LOG_OPEN = "上传崩溃日志开关开启";
	/** 开始上传崩溃日志 */
	public static final String STAR_TUPLOAD_CRASH_LOG = "开始上传崩溃日志";
	/** 上传崩溃日志成功 */
	public static final String UPLOAD_CRASH_LOG_SUCCESS = "上传崩溃日志成功";
	/** 上传崩溃日志失败 eroCode : */
	public static final String UPLOAD_CRASH_LOG_FAIL = "上传崩溃日志失败 eroCode :";

	/** 上传崩溃日志,网络错误 */
	public static final String UPLOAD_CRASH_LOG_NETWORK_ERROR = "上传崩溃日志,网络错误";
	/** 上传崩溃日志开关关闭或非SDK内部崩溃 */
	public static final String UPLOAD_CRASH_LOG_CLOASE = "上传崩溃日志开关关闭或非SDK内部崩溃";
	/** 重定向: */
	public static final String REDIRECT = "重定向:";
	/** 客户端错误: */
	public static final String CLIENT_WRONG = "客户端错误:";
	/** 服务器错误: */
	public static final String SERVER_WRONG = "服务器错误:";

	/** 没有错误缓存！ */
	public static final String NO_FAIL_CACHE = "没有错误缓存！";
	/** 距离上次发送错误缓存的时间不足30分钟，上次时间： */
	public static final String SEND_ERRPR_TIME_INTERVAL_HINT = "距离上次发送错误缓存的时间不足30分钟，上次时间：";

	/**
	 * The width and height labels end in a letter, not a separator, so any value appended joins
	 * them with nothing between.
	 */
	public static final String GIF_PIC_WIDTH = "Gif图片w";
	public static final String GIF_PIC_HEIGHT = "Gif图片h";
	public static final String GIF_PIC = "Gif图片";
	/**
	 * Counterpart to GIF_PIC for ordinary images.
	 */
	public static final String COMMON_PIC = "常规图片";

	public static final String DISPLAY_LOGO = "显示logo";
	public static final String DISPLAY_LOCAL_LOGO = "显示本地logo";

	public static final String COLOR_FORMATTER_ERROR = "服务器给的图文中，颜色字段格式不对";

	public static final String LAUNCH_INSTALL_FAIL = "自动调起安装界面失败";

	/**
	 * Android package names, not display text. Any comparison against them needs an exact match.
	 */
	public static final String APP_STORE_PACKAGE_NAME = "com.obtatec.aora.market";
	/**
	 * Of the three package names, only APP_STORE_PACKAGE_NAME is read in UIUtils, by
	 * isAppStoreAddedDownloadTracker.
	 */
	public static final String YOUR_PAGE_PACKAGE_NAME = "com.obtatec.amisystem.yourpage";
	public static final String KEYGUARD_PACKAGE_NAME = "com.amigo.keyguard";
}
