/*
 * A network task that fetches ads for one slot with an HTTP GET and no body or headers. The whole
 * request is carried in the URL built by getUrl.
 */
package com.obtatec.ad.sdkbase.core.request;

import com.obtatec.ad.sdkbase.common.Config;
import com.obtatec.ad.sdkbase.common.ParameterInfoProducer;
import com.obtatec.ad.sdkbase.common.schedule.BaseTask;
import com.obtatec.ad.sdkbase.common.utils.AdLogUtils;
import com.obtatec.ad.sdkbase.core.net.AbsNetTask;
import com.obtatec.ad.sdkbase.core.net.http.HttpHelper;
import com.obtatec.ad.sdkbase.core.net.http.HttpUrlSetting;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;

public class LoadAdTask extends AbsNetTask {
	private static final String TAG = "LoadAdTask";
	private AdParameter mAdParameter;

	/**
	 * The second argument is passed to the base task to choose between a synchronous and an
	 * asynchronous request.
	 */
	public LoadAdTask(AdParameter adParameter, boolean isSyncRequest) {
		super(AbsNetTask.ReqType.GET, isSyncRequest);
		this.mAdParameter = adParameter;
	}

	@Override
	public BaseTask.LaunchMode getLaunchMode() {
		// Tasks are named per slot (slot "123" gives "adTask123"), so this mode applies between
		// requests for the same slot.
		return BaseTask.LaunchMode.REPLACE_OLD;
	}

	@Override
	public String getName() {
		return "adTask" + mAdParameter.getAdslotId();
	}

	@Override
	protected HashMap<String, String> getHeaders() {
		return null;
	}

	@Override
	protected byte[] getEntity() {
		// Empty body because the request is a GET.
		return new byte[0];
	}

	@Override
	protected String getUrl() throws UnsupportedEncodingException {

		String param = AdRequest.getParamse(mAdParameter);

		// The slot parameters are URL-encoded and placed into the REQ_AD template. The shared
		// device parameters and the SDK version follow as extra query parts. Encoding failure is
		// thrown to the caller.
		String url = String.format(HttpUrlSetting.REQ_AD,
				HttpHelper.getEncodeValue(param))
				+ ParameterInfoProducer.appendCommonParameter()
				+ "&svr="
				+ Config.SDK_VERSION;

		AdLogUtils.i(AdLogUtils.NET_TAG + "   getUrl=" + url);
		return url;
	}
	
}
