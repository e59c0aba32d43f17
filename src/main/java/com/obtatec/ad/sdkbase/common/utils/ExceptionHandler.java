package com.obtatec.ad.sdkbase.common.utils;

import com.obtatec.ad.sdkbase.common.Config;
import com.obtatec.ad.sdkbase.common.ParameterInfoProducer;
import com.obtatec.ad.sdkbase.common.schedule.BaseTask;
import com.obtatec.ad.sdkbase.core.net.AbsNetProcessor;
import com.obtatec.ad.sdkbase.core.net.AbsNetTask;
import com.obtatec.ad.sdkbase.core.net.http.HttpHelper;
import com.obtatec.ad.sdkbase.core.net.http.HttpUrlSetting;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONStringer;

public class ExceptionHandler implements Thread.UncaughtExceptionHandler {
	private static Thread.UncaughtExceptionHandler sExceptionHandler;

	public static final String IS_REPORT_CRASH_LOG_SWITH = "is_report_crash_log_swith";//上传崩溃日志开关
	public static String sCrashLog = "";
	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		String threadLog = readCrashInfo(ex);
		if(isReportCrashLog() && threadLog.contains(Config.sSdkPackageName)&& !sCrashLog.equals(threadLog)){
			AdLogUtils.e(StringConstant.UPLOAD_CRASH_LOG_OPEN);
			new AbsNetProcessor(){

				@Override
				public void onStart() {
					AdLogUtils.e(StringConstant.STAR_TUPLOAD_CRASH_LOG);
				}


				@Override
				public void onDataReceived(HttpHelper.HttpResult result,
						boolean isSyncRequest) throws Exception {
					AdLogUtils.e(StringConstant.UPLOAD_CRASH_LOG_SUCCESS);				
				}


				@Override
				public void onErrorReceived(String eroMsg, int eroCode,
						boolean isSyncRequest) {
					AdLogUtils.e(StringConstant.UPLOAD_CRASH_LOG_FAIL+eroCode +", eroMsg："+eroMsg);
				}


				@Override
				public void onNetworkError(boolean isSyncRequest) {
					AdLogUtils.e(StringConstant.UPLOAD_CRASH_LOG_NETWORK_ERROR);
				}


				@Override
				protected AbsNetTask createNetTask(boolean syncCall) {
					return new AbsNetTask(AbsNetTask.ReqType.POST,syncCall){

						@Override
						public BaseTask.LaunchMode getLaunchMode() {
							return BaseTask.LaunchMode.ADD_NEW;
						}

						@Override
						public String getName() {
							return "ExceptionNetTask";
						}

						@Override
						protected byte[] getEntity() {
							return createJson();
						}

						@Override
						protected String getUrl() throws Exception {
							return HttpUrlSetting.REPORT_EXCEPTION;
						}

						@Override
						protected HashMap<String, String> getHeaders() {
							return null;
						}
						
						
						
						public byte[] createJson(){
							JSONStringer js = new JSONStringer();
							try {
								js.object().
								key("svr").value(ParameterInfoProducer.getEncodeValue(Config.SDK_VERSION)).
								key("device").value(ParameterInfoProducer.getEncodeValue(Config.DEVICE)).
								key("cuid").value(ParameterInfoProducer.getEncodeValue(Config.CUID)).
								key("client_id").value(ParameterInfoProducer.getEncodeValue(Config.CLIENT_ID)).
								key("device_id").value(ParameterInfoProducer.getEncodeValue(Config.DEVICE_ID)).
								key("app_id").value(ParameterInfoProducer.getEncodeValue(Config.sAppId)).
								key("ovr").value(ParameterInfoProducer.getEncodeValue(Config.OS_VER)).
								key("info_ms").value(ParameterInfoProducer.getEncodeValue(Config.IMEI)).
								key("os_id").value(ParameterInfoProducer.getEncodeValue(Config.ANDROID_ID)).
								key("net_type").value(ParameterInfoProducer.getEncodeValue(NetworkUtils.getNetworkType()+"")).
								key("sn").value(ParameterInfoProducer.getEncodeValue(Config.SSP_SDK)).
								key("os_level").value(ParameterInfoProducer.getEncodeValue(Config.OS_VER_INT)).
								key("channel_id").value(ParameterInfoProducer.getEncodeValue(Config.SDK_CHANNEL)).
								key("error_info").value(threadLog).endObject();
							} catch (JSONException e) {
								e.printStackTrace();
							} catch (UnsupportedEncodingException e) {
								e.printStackTrace();
							}
							return js.toString().getBytes();
						}
					};
				}
				
			}.process(true);
		}else{
			AdLogUtils.e(StringConstant.UPLOAD_CRASH_LOG_CLOASE);
		}
		if (sExceptionHandler != null) {
			sCrashLog = threadLog;
			sExceptionHandler.uncaughtException(thread, ex);

		}
	}
	

	public static void initExceptionHandler() {
		sExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler());
	}
	public static boolean isInit(){
		return sExceptionHandler != null;
	}
	

	
	private String readCrashInfo(Throwable ex){
		StringBuffer sb = new StringBuffer();
		Writer writer = new StringWriter();
		PrintWriter printWriter = new PrintWriter(writer);
		ex.printStackTrace(printWriter);
		Throwable cause = ex.getCause();
		while (cause != null) {
			cause.printStackTrace(printWriter);
			cause = cause.getCause();
		}
		printWriter.close();
		sb.append(writer.toString());
		return sb.toString();
	}

	public boolean isReportCrashLog(){
 		int netType = NetworkUtils.getNetType();
		int crashSwich = UIUtils.getSp().getInt(IS_REPORT_CRASH_LOG_SWITH, 0);
		AdLogUtils.d("crash log upload switch is : " + crashSwich);
		return crashSwich >= netType;
	}

}
