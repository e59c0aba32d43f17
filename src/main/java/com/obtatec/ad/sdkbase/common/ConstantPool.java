/*
 * Shared constants for the SDK: preference-style string keys, the text of a mobile-data prompt,
 * and int code groups for download start, tracker events, close reasons and errors. The AdType
 * enum pairs each ad format with the number passed to the controller. AbsAd.Ad's timeout setters
 * switch on these same numbers, and AbsAd uses EroType.INVALID_ID for duplicate slot requests.
 */
package com.obtatec.ad.sdkbase.common;

public interface ConstantPool {
    String STATE_OK = "Ok";
    String DEX_UPDATE_SWICH = "dex_update_swich";
    String SILENT_INSTALL = "silent_install";
    /**
     * 新用户首次请求广告缓存时间 id
     **/
    String FIRST_REQUEST_AD_TIME = "first_request_ad_time";
    /**
     * 无广告 id
     **/
    String NO_AD_DAY_DAYS = "no_ad_day_days";
    /**
     * 新用户 id
     **/
    String IS_NEW_USER = "is_new_user";

    interface DialogTextConfig {
        String title = "流量提醒";
        String message = "当前为移动数据网络，可能消耗较多流量，是否继续？";
    }

    interface DownloadType {
        int START_DOWNLOAD_WIF = 0;
        int START_DOWNLOAD_4G = 1;
        int START_DOWNLOAD_ORDER = 2;
    }

    interface TrackerType {
        int DISPALY = 0;
        int CLICK = 1;
        int S_DOWNLOAD = 2;
        int DOWNLOADED = 3;
        int INSTALLED = 4;
        int OPEN = 5;
        int REPORT_SULTE = 6;
        int LAUNCH = 7;

        int S_DOWNLOAD_4G = 8;
        int S_DOWNLOAD_ORDER = 9;

        int DOWNLOADED_4G = 16;
        int DOWNLOADED_ORDER = 17;
    }

    interface CloseType {
        int AUTO = 0;
        int USER = 2;
        int VIEW_DETACH = 3;
        int EORRO = 4;
        int CLICKED = 5;
    }

    enum AdType {
        /**
         * Types are numbered 1 to 5. Type 2 (SPLASH) is the only one given the shorter request
         * timeout in AbsAd.Ad.
         */
        BANNER("横幅广告", 1), SPLASH("开屏广告", 2),INSERT("插屏广告",3),NATIVE("原生广告",4)
        ,API("API广告", 5);
        private String name;
        private int type;

        AdType(String name, int type) {
            this.name = name;
            this.type = type;
        }

        public String getName() {
            return name;
        }

        public int getType() {
            return type;
        }

        /**
         * Linear search over the enum values. An unknown number, such as 6, returns null, so
         * callers must handle null.
         */
        public static AdType getAdTypeByType(int type) {
            for (AdType adType : AdType.values()) {
                if (adType.getType() == type) {
                    return adType;
                }
            }
            return null;
        }
    }

    /**
     * All error codes are negative. INVALID_ID (-1282) is the one requestAd raises for a slot that
     * is already being requested.
     */
    interface EroType {
        int EXCEPTION = -1;
        int LOAD_AD_TIMEOUT = -2;
        int RENDER_AD_TIMEOUT = -3;
        int RENDER_FAILE = -4;
        int AD_SHOW_FAILE = -5;
        int ADTYPE_NOT_SUPPORT = -6;
        int BACK_EMPTY = -7;
        int DOWNLOAD_FAILD=-8;
        int OPEN_APP_FAILD=-9;
        int BAD_TRACK=-10;

        int NEED_REPORT = -1024;
        int WITHOUT_NET = -1280;
        int PARAMS_ERO = -1281;
        int INVALID_ID = -1282;
        int INSTALL_FAILD = -819;
        int START_FAILD = -820;
        int NEW_USER_NO_AD_FAILD = -821;
    }
}
