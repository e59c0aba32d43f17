/*
 * Builds the ad-request and report URLs from a host chosen once, when the class loads. The test
 * host is used when a marker file exists in the app's external files folder or Config.isDebug is
 * true. Creating or deleting the marker later does not change URLs already built.
 */
package com.obtatec.ad.sdkbase.core.net.http;

import android.os.Environment;

import com.obtatec.ad.sdkbase.common.Config;
import com.obtatec.ad.sdkbase.common.utils.UIUtils;

import java.io.File;

public class HttpUrlSetting {
    static String get_ad_uri = "v1.1/getad?";
    static String report_ero_uri = "RBI/error?";
    
    private static final String HOST = isTestEnvironment() ? "http://ads-test.example/"
    		: "https://ads.example/";
    public static final String REQ_AD = HOST + get_ad_uri + "reqjson=%s";
    public static final String REPORT_ERO = HOST + report_ero_uri + "error_info=%s";
    //report start up exception
    public static final String REPORT_EXCE_HOST = Config.isJointDebug() ? "http://ads-test.example/RBI/crash"
            : isTestEnvironment() ? "http://ads-test.example/RBI/crash" : "https://ads.example/RBI/crash";
    /**
     * REPORT_EXCE_HOST checks Config.isJointDebug before the marker file, so joint debug alone
     * selects the test crash URL.
     */
    public static final String REPORT_EXCEPTION = REPORT_EXCE_HOST;
  
    /**
	 * Name of the marker file in the app's own external files folder; if it exists, the test
	 * environment is used.
	 */   
    private static final String FILE_PATH_FLAG_TEST = "adtest";
    public static String getExternalStorageDirectory(){
		String rootpath = "";
		 try {
		   	// Any failure, including a missing external files dir, yields an empty prefix; a found
		   	// path always ends in a separator so a file name can be appended directly.
		   	rootpath = UIUtils.getContext().getExternalFilesDir(null).getPath();
			 if(!rootpath.endsWith(File.separator)){
				rootpath += File.separator;
			}
		 } catch (Exception e) {
		  rootpath = "";
		 }
		 return rootpath;
	}
    
    public static boolean isTestEnvironment() {
		if (isFileExit(FILE_PATH_FLAG_TEST)) {
			return true;// 有这个文件(比如："/sdcard/Android/data/<包名>/files/adtest"),就是测试环境;
		} else {
			return Config.isDebug();
		}
	}
    
	public static boolean isFileExit(String fileName) {
		// Without mounted external storage, the marker is never looked for and this returns false.
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			String sdCardDir = getExternalStorageDirectory();
			File f = new File(sdCardDir + fileName);
			if (f.exists()) {
				return true;
			} else {
				return false;
			}
		}
		return false;
	}
}
