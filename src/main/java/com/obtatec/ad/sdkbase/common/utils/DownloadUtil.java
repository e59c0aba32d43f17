package com.obtatec.ad.sdkbase.common.utils;

import android.os.Handler;
import android.text.TextUtils;
import android.widget.TextView;

import com.obtatec.ad.sdkbase.common.AbsAd;
import com.obtatec.ad.sdkbase.common.ConstantPool;
import com.obtatec.ad.sdkbase.core.downloadapp.DownloadItem;

import java.util.Arrays;

public class DownloadUtil {

	/**
	 * 下载按钮刷新
	 * 
	 * @param textView
	 *            TextView
	 * @param text
	 *            文本内容
	 * @param handler
	 *            UI handler
	 */
	public static void freshButtonText(final TextView textView, final String text, Handler handler) {
		handler.post(new Runnable() {

			public void run() {
				if (textView != null) {
					textView.setText(text);
				}
			}
		});
	}

	public static DownloadItem createDownloadItem(AbsAd.Ad adInfo) {
		DownloadItem dItem = new DownloadItem();
		String downloadUrl = UIUtils.isWebUrl(adInfo.mDownloadUrl) ? adInfo.mDownloadUrl : "";
		// 下载地址无效时改用点击地址
		if (!(UIUtils.isWebUrl(downloadUrl))) {
			downloadUrl = adInfo.mClickUrl.trim();
		}
		String name = TextUtils.isEmpty(adInfo.mAppName) ? AdFileUtils.getFileNameByUrl(downloadUrl) : adInfo.mAppName;
		dItem.setName(name);
		String md5 = adInfo.mGameStoreExtra == null ? "" : adInfo.mGameStoreExtra.md5;
		dItem.setFileMd5(md5);
		dItem.setDownLoadUrl(downloadUrl);

		dItem.setDownloadedTracker(Arrays.toString(adInfo.mTrackerGroup.get(ConstantPool.TrackerType.DOWNLOADED)));
		dItem.setDownloaded4gTracker(Arrays.toString(adInfo.mTrackerGroup.get(ConstantPool.TrackerType.DOWNLOADED_4G)));
		dItem.setDownloadedOrderTracker(Arrays.toString(adInfo.mTrackerGroup.get(ConstantPool.TrackerType.DOWNLOADED_ORDER)));
		dItem.setStartDownloadTracker(Arrays.toString(adInfo.mTrackerGroup.get(ConstantPool.TrackerType.S_DOWNLOAD)));
		dItem.setStart4gDownloadTracker(Arrays.toString(adInfo.mTrackerGroup.get(ConstantPool.TrackerType.S_DOWNLOAD_4G)));
		dItem.setStartOrderDownloadTracker(Arrays.toString(adInfo.mTrackerGroup.get(ConstantPool.TrackerType.S_DOWNLOAD_ORDER)));
		dItem.setInstalledTracker(Arrays.toString(adInfo.mTrackerGroup.get(ConstantPool.TrackerType.INSTALLED)));
		dItem.setOpenTracker(Arrays.toString(adInfo.mTrackerGroup.get(ConstantPool.TrackerType.OPEN)));
		dItem.setLaunchTrackers(Arrays.toString(adInfo.mTrackerGroup.get(ConstantPool.TrackerType.LAUNCH)));
		if(adInfo.mClickTackerSubmmitOpportunity == 4){
			dItem.setClickTracker(Arrays.toString(adInfo.mTrackerGroup.get(ConstantPool.TrackerType.CLICK)));
		} 
		dItem.setDeeplink(adInfo.mDeepLink);
		return dItem ;
	}
}
