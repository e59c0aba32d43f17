/*
 * Holds the key strings for ad-request and ad-response data, grouped into nested static classes by
 * the section of the message each key belongs to. Nothing here runs: every member is a String
 * constant, and NetworkUtils.getNeighboringCellInfo, for example, uses StbifKeys as JSON keys when
 * it writes cell entries. The same key string appears in several groups, which only works while
 * those groups are written to different objects. The suffix on each constant name hints at the
 * value type stored under the key, but nothing in these classes checks it.
 */
package com.obtatec.ad.sdkbase.common.utils;

/**
 * Only nested classes and no instance state. The string values, not the constant names, are what
 * end up in the data, so renaming a constant stays local while changing a value changes the key
 * for every reader and writer.
 */
public class HttpConstants {

    /**
     * Request keys are split by group: MainKeys has one key per group class that follows, and each
     * group class lists the fields inside that group.
     */
    public static final class Request {
        public static final class BaseKeys {
            public static final String CUID_S = "cuid";
            public static final String APILEVEL_S = "apilevel";
            /**
             * Its value "device" is the same as MainKeys.DEVICE_OBJ, so one JSON object cannot
             * hold both without one overwriting the other.
             */
            public static final String DEVICE_S = "device";
            public static final String SVR_S = "svr";
            public static final String DEVICE_ID_S = "device_id";
            public static final String CLIENT_ID_S = "client_id";
            public static final String IS_NEW_USER_I = "is_new_user";
        }

        /**
         * One key each for the app, device, gps, network and adslot groups, plus api_version,
         * which has no group class of its own.
         */
        public static final class MainKeys {
            public static final String APP_OBJ = "app";
            public static final String DEVICE_OBJ = "device";
            public static final String GPS_OBJ = "gps";
            public static final String NETWORK_OBJ = "network";
            public static final String ADSLOT_OBJ = "adslot";
            public static final String API_VERSION_S = "api_version";
        }

        public static final class AppKeys {
            public static final String APP_ID_S = "app_id";
            public static final String PACKAGE_NAME_S = "package_name";
            public static final String APP_VERSION_S = "app_version";
            public static final String CHANNEL_ID_S = "channel_id";
        }

        /**
         * W_I and H_I use the strings "w" and "h", as Response.AdmsKeys does; this works only
         * because the two sets sit in separate objects.
         */
        public static final class DeviceKeys {
            public static final String OS_TYPE_S = "os_type";
            public static final String DEVICE_TYPE_I = "device_type";
            public static final String VENDOR_S = "vendor";
            public static final String MODEL_S = "model";
            public static final String RP_S = "rp";
            public static final String ISROOT_I = "isroot";
            public static final String ANDROID_ID_S = "android_id";
            public static final String OS_VERSION_S = "os_version";
            public static final String IMEI_MD5_S = "imei_md5";
            public static final String MAC_S = "mac";
            public static final String BTMAC_S = "btmac";
            public static final String PDUNID_S = "pdunid";
            public static final String W_I = "w";
            public static final String H_I = "h";
            public static final String POR_I = "por";
            public static final String UA_S = "ua";
            public static final String APP_LIST_S = "app_list";
            /**
             * The constant name and its string differ ("del_app"), so a search for the key string
             * will not turn up this name.
             */
            public static final String UNINSTALL_APP_LIST_S = "del_app";
            public static final String DPI_D = "dpi";
            public static final String CPUTY_S = "cputy";
            public static final String CPUSN_S = "cpusn";
            public static final String LANGUAGE_S = "language";
            public static final String IMSI_S = "imsi";
            public static final String WEB_UA = "web_ua";
        }

        public static final class GpsKeys {
            public static final String LON_D = "lon";
            public static final String LAT_D = "lat";
            public static final String COORDINATE_TYPE_I = "coordinate_type";
            public static final String TIMESTAMP_I = "timestamp";
        }

        /**
         * STBIF_JA names an array whose entries use the StbifKeys fields.
         */
        public static final class NetworkKeys {
            public static final String IP_S = "ip";
            public static final String CONNECT_TYPE_I = "connect_type";
            public static final String CARRIER_I = "carrier";
            public static final String MCC_S = "mcc";
            public static final String CELLULAR_ID_S = "cellular_id";
            public static final String LAC_S = "lac";
            /**
             * The JA suffix matches what getNeighboringCellInfo produces: an array of objects, one
             * per neighbouring cell.
             */
            public static final String STBIF_JA = "stbif";
            public static final String BSS_ID_S = "bss_id";
            public static final String NETWK_ID_S = "netwk_id";
            public static final String SSID_S = "ssid";
            public static final String LKSD_I = "lksd";
            public static final String RSSI_I = "rssi";
            public static final String ROAMING_I = "roaming";
        }

        /**
         * Fields of each object that NetworkUtils.getNeighboringCellInfo writes. cid holds the
         * cell id and bsss holds the signal converted to dBm, and both are written as strings.
         */
        public static final class StbifKeys {
            public static final String CID_S = "cid";
            public static final String BSSS_S = "bsss";
        }

        public static final class AdslotKeys {
            public static final String ADSLOT_ID_S = "adslot_id";
            public static final String ADSLOT_W_I = "adslot_w";
            public static final String ADSLOT_H_I = "adslot_h";
        }

    }

    /**
     * Response keys: BaseKeys holds top-level fields, and the other classes hold fields of nested
     * objects named by keys such as ADMS_JA, NATIV_OBJ, MIX_OBJ, AD_TIME_JO and
     * GAME_STORE_EXTRA_OBJ.
     */
    public static final class Response {
        public static final class BaseKeys {
            public static final String REQUEST_ID_S = "request_id";
            public static final String ERROR_CODE_I = "error_code";
            /**
             * ADS_OBJ ("ads") and ADMS_JA ("adms") differ by one letter and are marked as object
             * and array. Swapping them still compiles but reads the wrong field.
             */
            public static final String ADS_OBJ = "ads";
            public static final String ADMS_JA = "adms";
            public static final String GET_AD_IN_SAME_VIEW_INTERVAL_l = "get_ad_in_same_view_interval";
            public static final String GET_AD_IN_SAME_VIEW_TIMES_I = "get_ad_in_same_view_times";
            public static final String EXPIRATION_TIME_L = "expiration_time";
            public static final String SWICH_I = "swich";
            public static final String DWLCONFIRM_I = "dwlconfirm";
            public static final String LG_SWH_I = "lg_swh";
            public static final String BRKDWN_I = "brkdwn";
            public static final String SILENT_INSTALL_I = "silent_install";
            public static final String NO_AD_DAY_DAYS_I = "no_ad_days";
        }

        /**
         * Fields of each entry in the adms array. Several strings here (imgurl, bundle, ad_cp,
         * ad_time) recur in other groups, so each lookup must be made on the right nested object.
         */
        public static final class AdmsKeys {
            public static final String ADSLOT_ID_S = "adslot_id";
            public static final String AD_TYPE_I = "ad_type";
            public static final String CREATIVE_TYPE_I = "creative_type";
            public static final String INTERACTION_TYPE_I = "interaction_type";
            public static final String BUNDLE_S = "bundle";
            public static final String NATIV_OBJ = "nativ";
            public static final String MIX_OBJ = "mix";
            public static final String IMGURL_S = "imgurl";
            public static final String W_I = "w";
            public static final String H_I = "h";
            public static final String LGSRC_S = "lgsrc";
            public static final String LG_I = "lg";
            public static final String CLKURL_S = "clkurl";
            public static final String GAME_STORE_EXTRA_OBJ = "game_store_extra";
            public static final String IMPTRACKERS_ARR = "imptrackers";
            public static final String CLKTRACKERS_ARR = "clktrackers";
            /**
             * The dwnlst and dwnltrackers keys each come in three separate forms (plain, _4g and
             * _order), and each form must be requested on its own.
             */
            public static final String DWNLST_ARR = "dwnlst";
            public static final String DWNLST_4G_ARR = "dwnlst_4g";
            public static final String DWNLST_ORDER_ARR = "dwnlst_order";
            public static final String DWNLTRACKERS_ARR = "dwnltrackers";
            public static final String DWNLTRACKERS_4G_ARR = "dwnltrackers_4g";
            public static final String DWNLTRACKERS_ORDER_ARR = "dwnltrackers_order";
            public static final String INTLTRACKERS_ARR = "intltrackers";
            public static final String ACTVTRACKERS_ARR = "actvtrackers";
            public static final String LAUNCHTRACKERS_ARR = "launchtrackers";
            public static final String RQTO_D = "rqto";
            public static final String RDTO_I = "rdto";
            public static final String CTOP_I = "ctop";
            public static final String ISPUSH_B = "ispush";
            public static final String AD_CP_I = "ad_cp";
            public static final String DEEP_LINK_S = "deep_link";
            public static final String AD_TIME_JO = "ad_time";
            public static final String H5_URL = "h5_url";
        }

        public static final class ClkUrlKeys {
            public static final class AppStoreKeys {
                public static final String ACTIVITY_S = "activity";
                public static final String PACKAGENAME_S = "packagename";
                public static final String GIONEE_DOWNLOAD_APP_B = "gionee_download_app";
                /**
                 * Same value as ModelUtils.GN_AD, which keeps its own private copy, so changing
                 * one leaves the other as it was.
                 */
                public static final String GN_AD_S = "gn_ad";
            }

            public static final class GameHallKeys {
                public static final String TYPE_S = "type";
                /**
                 * Keys are case-sensitive: this one is "packageName" while
                 * AppStoreKeys.PACKAGENAME_S is "packagename", so the two constants cannot stand
                 * in for each other.
                 */
                public static final String PACKAGENAME_S = "packageName";
                public static final String GAMEID_S = "gameId";
                public static final String ACTION_S = "action";
            }
        }

        public static final class MixKeys {
            public static final String TITLE_S = "title";
            public static final String SUB_TITLE_S = "sub_title";
            public static final String IMGURL_S = "imgurl";
            public static final String ACIMGURL_S = "acimgurl";
            public static final String BG_COLOR_S = "bg_color";
            public static final String TEXT_COLOR_S = "text_color";
        }

        public static final class NativKeys {
            public static final String TITLE_S = "title";
            public static final String TYPE_I = "type";
            public static final String SUB_TITLE_S = "sub_title";
            public static final String SOURCE_S = "source";
            /**
             * The same "imgurl" string that MixKeys and AdmsKeys mark as a single string is marked
             * as an array here, so the shape of the value depends on which object is read.
             */
            public static final String IMGURL_ARR = "imgurl";
            public static final String IMGMD5_ARR = "imgmd5";
            public static final String AD_CP_I = "ad_cp";
            public static final String AD_EXPIRE_S = "ad_expire";
            public static final String AD_TIME_JO = "ad_time";
        }

        /**
         * Fields of the object under AD_TIME_JO, which AdmsKeys and NativKeys both define with the
         * same "ad_time" string.
         */
        public static final class AdTimeKeys {
            public static final String DELAY_I = "delay";
            public static final String EXPOSURE_I = "exposure";
            public static final String FORCE_I = "force";
            public static final String SKIP_S_I = "skip";
        }

        /**
         * Fields of the object under AdmsKeys.GAME_STORE_EXTRA_OBJ. BUNDLE_S, DEEP_LINK_S and
         * SOURCE_S repeat strings used by other response groups.
         */
        public static final class GameStoreExtraKeys {
            public static final String ID_I = "id";
            public static final String APP_ID_S = "app_id";
            public static final String NAME_S = "name";
            public static final String BUNDLE_S = "bundle";
            public static final String SLOGAN_S = "slogan";
            public static final String DESC_S = "desc";
            public static final String SIZE_S = "size";
            public static final String CATEGORY_S = "category";
            public static final String CATEGORY_NAME_S = "category_name";
            public static final String SCORE_I = "score";
            public static final String DWNL_CNT_S = "dwnl_cnt";
            public static final String KEYWORDS_S = "keywords";
            public static final String ICON_URL_S = "icon_url";
            public static final String DEEP_LINK_S = "deep_link";
            public static final String DWNL_URL_S = "dwnl_url";
            public static final String SUB_CATEGORY_S = "sub_category";
            public static final String UPDATE_INFO_S = "update_info";
            public static final String VERSION_S = "version";
            public static final String VERSION_CODE_I = "version_code";
            /**
             * "h5Url" is camel-case here while AdmsKeys.H5_URL is "h5_url"; they are two distinct
             * keys.
             */
            public static final String H5URL_S = "h5Url";
            public static final String SOURCE_S = "source";
            public static final String OPEN_TYPE_I = "open_type";
            public static final String MD5_S = "md5";
        }
    }
}
