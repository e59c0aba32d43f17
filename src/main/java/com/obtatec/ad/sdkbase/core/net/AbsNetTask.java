/*
 * Base for one HTTP exchange run by run(). Subclasses supply the URL, body and headers, and run
 * sends a GET or POST through HttpHelper and reports the outcome to one INetTaskListener. Codes
 * below 400 go to onDataReceived, higher codes to onErrorReceived, a null result to
 * onNetworkError, and any exception to onErrorReceived with ERROR_NOT_CONNECT. setListenter must
 * be called before run for anything to be reported.
 */
package com.obtatec.ad.sdkbase.core.net;

import android.text.TextUtils;

import com.obtatec.ad.sdkbase.common.schedule.BaseTask;
import com.obtatec.ad.sdkbase.common.utils.AdLogUtils;
import com.obtatec.ad.sdkbase.common.utils.SystemUtils;
import com.obtatec.ad.sdkbase.core.net.http.HttpHelper;
import com.obtatec.ad.sdkbase.core.track.TrackersTask;

import java.util.HashMap;

public abstract class AbsNetTask implements BaseTask {
	public static final int ERROR_DOWMLOAD_FAIL = 0;
	public static final int ERROR_NOT_CONNECT = -1;
	public static final int ERROR_CONNECT_EXCEPTION = -2;
	public static final int ERROR_UNKNOWN_NET_TYPE = -3;
	public static final int ERROR_NET_TYPE_MISMATCH = -4;
	public static final int ERROR_FILE_NOT_FOUND = -5;
	public static final int ERROR_UNKNOWN_HOST = -6;
	private ReqType mReqType;
	private boolean mIsSyncRequest;
	private INetTaskListener mNetListener;

	public enum ReqType {
		GET, POST
	}

	public AbsNetTask(final ReqType reqType, final boolean isSyncRequest) {
		mReqType = reqType;
		mIsSyncRequest = isSyncRequest;
	}

	@Override
	public void run() {
		HttpHelper.HttpResult result = null;
		try {
			// getUrl is called before onStart, so an exception from it skips onStart and ends in
			// onErrorReceived; an empty URL gets onStart and then no further callback.
			String url = getUrl();
			if (mNetListener != null) {
				mNetListener.onStart();
			}
			if (!TextUtils.isEmpty(url)) {
				if (mReqType == ReqType.POST) {
					// POST sends the entity after SystemUtils.gZip and never calls getHeaders; GET
					// sends the headers and no body.
					result = HttpHelper.post(url, SystemUtils.gZip(getEntity()));
				} else if (mReqType == ReqType.GET) {
					result = HttpHelper.get(url,getHeaders());
				}

				if (result != null) {
					int httpCode = result.getCode();
					if (httpCode < 400) {
						if (mNetListener != null) {
							mNetListener.onDataReceived(result, mIsSyncRequest);
							// The tracker cache is flushed only after a successful response while
							// a listener is set; if onDataReceived throws, the catch below reports
							// it as ERROR_NOT_CONNECT instead.
							TrackersTask.reprotTrackerCache();
						}
					} else {
						if (mNetListener != null) {
							mNetListener.onErrorReceived("NetException:"
									+ HttpHelper.HttpResult.getMsgByEorroCode(httpCode),
									httpCode, mIsSyncRequest);
						}
					}
				} else {
					if (mNetListener != null) {
						mNetListener.onNetworkError(mIsSyncRequest);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			if (mNetListener != null) {
				mNetListener.onErrorReceived(AdLogUtils.getThrowable(e), ERROR_NOT_CONNECT,
						mIsSyncRequest);
			}
		} finally {
			if (result != null) {
				result.close();
			}
		}
	}

	protected abstract String getUrl() throws Exception;

	protected abstract byte[] getEntity();
	protected abstract HashMap<String,String> getHeaders();

	public void setListenter(final INetTaskListener listener) {
		mNetListener = listener;
	}

}
