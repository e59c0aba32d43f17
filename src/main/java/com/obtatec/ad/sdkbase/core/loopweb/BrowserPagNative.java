/*
 * Builds a full-screen in-app browser page for an ad. The page has a title bar with a close image
 * and a WebView with an error overlay and a lazily added progress bar. When the ad JSON has a
 * name, it also has a bottom app bar with icon, star rating, download count and a download button.
 * The constructor reads tracker arrays from the ad JSON and then initView assembles the view tree;
 * the host takes it from getWebPage and drives it through loadUrl, reload, onResume, onPause and
 * destroy, while page events go out through BrowserPageStateListener. Downloads start either from
 * the button or from the WebView's download callback, and both routes pass through
 * loadApppPatchNet, which picks an immediate, confirmed or queued download by network type. The
 * shared mDownloadUrls list, trimmed again by MyDownloadStateListener, keeps a URL from being
 * started twice while its download is running.
 */
package com.obtatec.ad.sdkbase.core.loopweb;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.webkit.DownloadListener;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obtatec.ad.sdkbase.common.ConstantPool;
import com.obtatec.ad.sdkbase.common.schedule.MultipleExecutor;
import com.obtatec.ad.sdkbase.common.utils.AdFileUtils;
import com.obtatec.ad.sdkbase.common.utils.AdLogUtils;
import com.obtatec.ad.sdkbase.common.utils.DownloadUtil;
import com.obtatec.ad.sdkbase.common.utils.DrawableUtils;
import com.obtatec.ad.sdkbase.common.utils.NetworkUtils;
import com.obtatec.ad.sdkbase.common.utils.StatusBarUtil;
import com.obtatec.ad.sdkbase.common.utils.StringConstant;
import com.obtatec.ad.sdkbase.common.utils.UIUtils;
import com.obtatec.ad.sdkbase.core.adproxy.FlowTipDialogView;
import com.obtatec.ad.sdkbase.core.downloadapp.AppInfo;
import com.obtatec.ad.sdkbase.core.downloadapp.DownLoadManager;
import com.obtatec.ad.sdkbase.core.downloadapp.DownloadItem;
import com.obtatec.ad.sdkbase.core.downloadapp.SystemDownloadManagerUtil;
import com.obtatec.ad.sdkbase.core.downloadapp.listener.DownloadStateListener;
import com.obtatec.ad.sdkbase.core.imageloader.ImageLoader;
import com.obtatec.ad.sdkbase.core.track.TrackersTask;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONObject;

/**
 * One OnClickListener serves the close image, the error image, the download button and the app bar
 * itself. onClick tells them apart by the String tag each view carries; the app bar has no tag, so
 * its clicks match no branch.
 */
public class BrowserPagNative implements OnClickListener{
    /**关闭图标,图标,下载按钮图标*/
    private final static String[] ICONSNAME = {"close","icon_circle","download"};
    /**加载失败图标*/
    private final static String ERO_IMAG = "hj_error";
    /**评分图标*/
    private final static String[] SCORE_IMAG = {"score_ok","score_no"};
    private static final int TITLE_COLOR = Color.parseColor("#efefef");
    private static final int APP_TITLE_COLOR = Color.parseColor("#cc000000");
    private static final int APP_SLOGAN_COLOR = Color.parseColor("#99000000");
    public static final int APP_ICON_DEFAULT_COLOR = Color.parseColor("#f1f1f1");
    private static final int LINE_COLOR = Color.parseColor("#dadada");
    /**
     * Size in dp shared by the app icon and the circle image, so the circle lies exactly over the
     * icon.
     */
    private static final int ICON_SIZE = 64;
    /**
     * Both heights are in pixels and are fixed in the constructor before initView reads them, e.g.
     * 50 dp at density 2 gives a 100 px title bar.
     */
    private int mTitleBarHeight,mTableBarHeight;
    private BrowserPageStateListener mPageStateListener;
    /**
     * FrameLayout that holds the WebView, the error overlay and the app bar; the progress bar is
     * added to it later, on the first progress callback.
     */
    private ViewGroup mWebPage;
    private Context mContext;
    private LinearLayout mPageLayout;
    private ProgressBar mProgressBar;
    private WebView mWebView;
    /**
     * Overlay over the WebView that onReceivedError shows; onPageFinished hides it again only
     * after a load that reported no error.
     */
    private ViewGroup mEroView;
    /**
     * URLs whose download was started from this page and has not yet stopped, failed, finished or
     * installed. The same list object is handed to every MyDownloadStateListener, which removes
     * entries, so this page and the listeners see one shared state.
     */
    private ArrayList<String> mDownloadUrls = new ArrayList<String>();
    private JSONObject mAdData;
    /**
     * Tracker arrays are null when the JSON field is missing, empty or "[]"; createDownloadItem
     * turns them back into strings with Arrays.toString.
     */
    String[] mClickTrckUrl ;
    /**开始下载广告监播地址*/
    private String[] mStartDownloadTrckUrl;
    /**4g网络开始下载广告监播地址*/
    private String[] mStart4gDownloadTrckUrl;
    /**预约开始下载广告监播地址*/
    private String[] mStartOrderDownloadTrckUrl;
    private String[] mLaunchTrckUrl ;
    /**
     * Created on the thread that builds the page and handed to DownloadUtil.freshButtonText for
     * button text updates; destroy drops any callbacks still queued on it.
     */
    private Handler mHandler = new Handler(); 
    interface BrowserPageStateListener{
        void onWebStartLoad();
        void onWebLoadFinish();
        void onCloseBtnClick();
        void onDownLoadChange(int type,String state);
    }
    
    
    /**
     * The heights are computed before initView, because initView decides from mTableBarHeight
     * whether to add the app bar; the tracker arrays are parsed first as well. An exception from
     * initView is only printed, so getWebPage can then return null or a layout without its
     * content.
     */
    BrowserPagNative(Context context,BrowserPageStateListener pageStateListener ,JSONObject adData){
        mTitleBarHeight = UIUtils.dip2px(context, 50);
        // The bottom app bar exists only when the ad has a non-empty name. mTableBarHeight stays 0
        // otherwise.
        if(adData!=null &&!TextUtils.isEmpty(adData.optString("name"))){//appbar
            mTableBarHeight = UIUtils.dip2px(context, 80);
        }
        mPageStateListener = pageStateListener;
        mAdData = adData;
        mClickTrckUrl = changeToArray(mAdData.optString("clktrackers"));
        mStartDownloadTrckUrl =changeToArray(mAdData.optString("dwnlst"));
        mStart4gDownloadTrckUrl =changeToArray(mAdData.optString("dwnlst_4g"));
        mStartOrderDownloadTrckUrl =changeToArray(mAdData.optString("dwnlst_order"));
        mLaunchTrckUrl = changeToArray(mAdData.optString("launchtrackers"));
        try {
            mContext = context;
            initView();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    private String[] changeToArray(String url) {
        String[] urls = null;
        if(TextUtils.isEmpty(url) || "[]".equals(url)){
            AdLogUtils.d(StringConstant.TRACKER_URL_NULL);
        }else if(url.length()>2){//长度大于2时
            urls = url.replace("[", "").replace("]", "").split(",");
        }
        return urls;
    }
    /**
     * Returns the root vertical layout built by initView, not the inner content frame kept in
     * mWebPage.
     */
    View getWebPage(){
        return mPageLayout;
    }

    /**
     * The title bar sits on top at a fixed height and the content frame fills the rest. Inside the
     * frame, drawing order follows the order of addition: WebView at the bottom, error overlay
     * above it, app bar on top, overlapping the bottom of the page. The status bar is tinted to
     * the title bar color first.
     */
    private void initView() throws Exception {
        StatusBarUtil.setStatusBarColor(mContext, TITLE_COLOR);
       
            mPageLayout = new LinearLayout(mContext);
            mPageLayout.setOrientation(LinearLayout.VERTICAL);
//             titleview
            mPageLayout.addView(createTitleView(), new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, mTitleBarHeight));

//             webview
            FrameLayout contentLayout = new FrameLayout(mContext);
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            layoutParams.setMargins(0, 0, 0, 0);
            contentLayout.addView(createContentView(),layoutParams);
            contentLayout.addView(creatErrorView(), new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            
            if(mTableBarHeight!=0){
                //            ExtraTableBarView
                contentLayout.addView(createTableBar(), new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, mTableBarHeight, Gravity.BOTTOM));
            }
            mPageLayout.addView(contentLayout, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            // Must be assigned here, since the chrome client adds the progress bar to mWebPage on
            // the first progress report.
            mWebPage = contentLayout;
            
    }

    /**
     * 创建titleview
     * @return
     */
    @SuppressWarnings("ResourceType")
    private View createTitleView() {
        // The close image is a square as tall as the bar, placed at the left edge and centered
        // vertically; its tag routes clicks to onCloseBtnClick.
        FrameLayout titleView = new FrameLayout(mContext);
        titleView.setBackgroundColor(TITLE_COLOR);
        titleView.setVisibility(View.VISIBLE);

        ImageView closeImg = new ImageView(mContext);
        setViewBackgroundByFileName(closeImg,ICONSNAME[0]);
        closeImg.setTag(ICONSNAME[0]);
        closeImg.setOnClickListener(this);
        titleView.addView(closeImg, new FrameLayout.LayoutParams(mTitleBarHeight, mTitleBarHeight, Gravity.CENTER_VERTICAL));

        return titleView;
    }
    
    
    
    /**
     * Loads the drawable named by assetsFileName from the assets and sets it as the background. A
     * failure is only printed, and the view keeps no background.
     */
    private void setViewBackgroundByFileName(View view,String assetsFileName) {
        try {
            Drawable drawable = DrawableUtils.decodeDrawableFromAsset(mContext,assetsFileName);
            DrawableUtils.setBackgroundByVersion(view, drawable);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * 创建加载失败图片
     * @return
     */
    @SuppressLint("NewApi")
    private View creatErrorView() {
        // A white overlay covering the whole content area; the image centered in it is tagged so
        // that tapping it reloads the page.
        mEroView = new FrameLayout(mContext);
        mEroView.setBackgroundColor(Color.WHITE);//防止webview有空白
        mEroView.setVisibility(View.INVISIBLE);
        ImageView errorImag = new ImageView(mContext);
        errorImag.setOnClickListener(this);//重新加载
        errorImag.setTag(ERO_IMAG);
        setViewBackgroundByFileName(errorImag,ERO_IMAG);
        // Four times the 80 dp app bar height, with or without the bar: at density 2 the image is
        // 640 px square.
        int errorImageSize = UIUtils.dip2px(mContext, 80)*4;
        mEroView.addView(errorImag,new FrameLayout.LayoutParams(errorImageSize, errorImageSize, Gravity.CENTER));
        return mEroView;
    }
    
    
    @SuppressWarnings("deprecation")
    private View createTableBar() throws IOException {
        // RelativeLayout draws children in the order they are added. The circle image therefore
        // lies over the icon at the same size and position, and the divider line is drawn last
        // along the top edge. The click listener on the bar itself has no matching tag in onClick.
        RelativeLayout tableBar = new RelativeLayout(mContext);
        tableBar.setBackgroundColor(Color.WHITE);
        addIcon(tableBar);
        addIconCircle(tableBar);
        addDownloadBtn(tableBar);
        addButtomContentLayout(tableBar);
        addLine(tableBar);
        tableBar.setOnClickListener(this);
        return tableBar;
    }

    
    
    /**
     * 在extra最上面添加一条分割线
     * @param tableBar  extra的容器
     */
    private void addLine(RelativeLayout tableBar) {
       // A 1 dp divider pinned to the top of the bar.
       LinearLayout line = new LinearLayout(mContext);
       line.setBackgroundColor(LINE_COLOR);
       RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, UIUtils.dip2px(mContext, 1));
       layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
       tableBar.addView(line, layoutParams);
    }

    /**
     * 添加中间的内容
     * @param tableBar
     */
    private void addButtomContentLayout(RelativeLayout tableBar) {
        // The margins keep the text between the icon and the download column. On the left, 20 dp
        // margin plus 64 dp icon is 84 dp, and 94 dp adds a 10 dp gap; on the right, the 80 dp
        // column plus its 20 dp margin is 100 dp, and 110 dp adds the same gap.
        LinearLayout layout = new LinearLayout(mContext);
        layout.setOrientation(LinearLayout.VERTICAL);//设置内容的方向
        RelativeLayout.LayoutParams contentLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, UIUtils.dip2px(mContext, 60));
        contentLayoutParams.leftMargin = UIUtils.dip2px(mContext, 94);//icon图标占用空间
        contentLayoutParams.rightMargin = UIUtils.dip2px(mContext, 110);
        contentLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        // One LayoutParams object, 150 by 20 dp, is shared by all three rows, so a change to it
        // would affect every row.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(UIUtils.dip2px(mContext, 150), UIUtils.dip2px(mContext, 20));
        layout.addView(createTextView(mAdData.optString("name"), 16, APP_TITLE_COLOR), layoutParams);
        layout.addView(createTextView(mAdData.optString("slogan"), 12,APP_SLOGAN_COLOR),layoutParams);
        // score comes from optInt, which gives 0 when the field is missing or not numeric; every
        // star is then drawn empty.
        layout.addView(createCommentAndDownloadsLayout(mAdData.optInt("score"), mAdData.optString("dwnl_cnt"), 10,APP_SLOGAN_COLOR),layoutParams);
        tableBar.addView(layout, contentLayoutParams);
    }

    /**
     * 将评分的View水平布局添加到layout，并添加下载文字数布局
     */
    private View createCommentAndDownloadsLayout(int score,String downloads,int size,int appSloganColor) {
        // Draws five 12 dp stars followed by the download count text. Each star gets its own copy
        // of scoreLayoutParams, so the first copy has no margin, and the 3 dp left margin set on
        // the shared object before the later copies applies to the rest. For example score 3 gives
        // three filled and two empty stars, a score of 5 or more fills all five, and 0 or less
        // fills none.
        LinearLayout layout = new LinearLayout(mContext);
        layout.setOrientation(LinearLayout.HORIZONTAL);

        LinearLayout.LayoutParams scoreLayoutParams = new LinearLayout.LayoutParams(UIUtils.dip2px(mContext, 12), UIUtils.dip2px(mContext, 12));
        scoreLayoutParams.gravity = Gravity.CENTER_VERTICAL;
        for(int i = 0;i<5;i++){
            if(i>0){//第一个不设置间隔
                scoreLayoutParams.leftMargin = UIUtils.dip2px(mContext, 3);
            }
            ImageView imageView = new ImageView(mContext);
            if(i<score){
                setViewBackgroundByFileName(imageView, SCORE_IMAG[0]);
            }else{
                setViewBackgroundByFileName(imageView, SCORE_IMAG[1]);
            }
            layout.addView(imageView,new LinearLayout.LayoutParams(scoreLayoutParams));
        }
        // The download count text is 72 dp wide, the same 12 dp high as a star, with a 10 dp gap
        // after the last star.
        LinearLayout.LayoutParams downloadsLayoutParams = new LinearLayout.LayoutParams(UIUtils.dip2px(mContext, 72), UIUtils.dip2px(mContext, 12));
        downloadsLayoutParams.leftMargin = UIUtils.dip2px(mContext, 10);//间隔
        downloadsLayoutParams.gravity =  Gravity.CENTER_VERTICAL;
        layout.addView(createTextView(downloads, size,appSloganColor),downloadsLayoutParams);
        return layout;
    }

    private TextView createTextView(String text, int size,int color) {
        // An empty text returns a plain TextView with default size, color and line settings, so it
        // still fills its slot in the layout.
        TextView textTv = new TextView(mContext);
        if(TextUtils.isEmpty(text)){
            return textTv;
        }
        textTv.setText(text);
        textTv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, size);
        textTv.setTextColor(color);
        textTv.setGravity(Gravity.CENTER_VERTICAL);
        textTv.setSingleLine();
        textTv.setEllipsize(TextUtils.TruncateAt.END);
        return textTv;
    }

    /**
     * @param tableBar
     */
    private void addIcon(RelativeLayout tableBar) {
        // The gray background is a placeholder shown until ImageLoader puts the icon image in
        // place; CENTER_CROP fills the square without distortion.
        ImageView icon = new ImageView(mContext);
        icon.setBackgroundColor(APP_ICON_DEFAULT_COLOR);
        icon.setScaleType(ImageView.ScaleType.CENTER_CROP);
        ImageLoader.load(icon,mAdData.optString("icon_url"));
        RelativeLayout.LayoutParams iconLayoutParams = new RelativeLayout.LayoutParams(UIUtils.dip2px(mContext, ICON_SIZE), UIUtils.dip2px(mContext, ICON_SIZE));
        iconLayoutParams.leftMargin = UIUtils.dip2px(mContext, 20);
        iconLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        tableBar.addView(icon, iconLayoutParams);
    }

    /**
     * 添加圆圈
     * @param tableBar
     */
    private void addIconCircle(RelativeLayout tableBar) {
        ImageView iconCircle = new ImageView(mContext);
        setViewBackgroundByFileName(iconCircle,ICONSNAME[1]);
        RelativeLayout.LayoutParams iconLayoutParams = new RelativeLayout.LayoutParams(UIUtils.dip2px(mContext, ICON_SIZE),UIUtils.dip2px(mContext, ICON_SIZE));
        iconLayoutParams.leftMargin = UIUtils.dip2px(mContext, 20);
        iconLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        tableBar.addView(iconCircle, iconLayoutParams);
    }

    /**
     * 添加下载按钮到布局中
     * @param tableBar
     */
    @SuppressWarnings("deprecation")
    private void addDownloadBtn(RelativeLayout tableBar) {
        // A vertical column of the 80 by 32 dp button and an 80 by 30 dp note below it, inside an
        // 80 by 62 dp slot, and 32 plus 30 is 62. The button's text doubles as its state, since
        // onClick chooses the action by comparing the text with the StringConstant values.
        LinearLayout layout = new LinearLayout(mContext);
        layout.setOrientation(LinearLayout.VERTICAL);
        Button downloadBtn = new Button(mContext);
        setViewBackgroundByFileName(downloadBtn, ICONSNAME[2]);
        String packageName = mAdData.optString("bundle");
        String downloadUrl = mAdData.optString("dwnl_url");
        String downloadText = getDownloadTextStatus(downloadBtn, packageName, downloadUrl);
        downloadBtn.setText(downloadText);
        downloadBtn.setGravity(Gravity.CENTER);
        downloadBtn.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        downloadBtn.setTextColor(Color.WHITE);
        downloadBtn.setOnClickListener(this);
        downloadBtn.setPadding(0, 0, 0, 0);
        downloadBtn.setTag(ICONSNAME[2]);

        LinearLayout.LayoutParams downloadParams = new LinearLayout.LayoutParams(UIUtils.dip2px(mContext, 80), UIUtils.dip2px(mContext, 32));
        layout.addView(downloadBtn,downloadParams);

        LinearLayout.LayoutParams orderParams = new LinearLayout.LayoutParams(UIUtils.dip2px(mContext, 80), UIUtils.dip2px(mContext, 30));
     
        TextView textView = createTextView(StringConstant.ORDER_WIFI_DOWNLOAD, 10, APP_SLOGAN_COLOR);
        textView.setGravity(Gravity.CENTER);
        layout.addView(textView,orderParams);
        
        // The network type is read once while the bar is built, so the note keeps this visibility
        // after the connection changes.
        int networkType = NetworkUtils.getNetworkType();
        // wifi(2)或无网络(-1)时不显示预约下载
        if(networkType == NetworkUtils.NET_WIFI||networkType==NetworkUtils.NET_NONE){
            textView.setVisibility(View.GONE);
        }
        
        RelativeLayout.LayoutParams downloadLayoutParams = new RelativeLayout.LayoutParams(UIUtils.dip2px(mContext, 80), UIUtils.dip2px(mContext, 62));
        downloadLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        downloadLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        downloadLayoutParams.rightMargin = UIUtils.dip2px(mContext, 20);
        tableBar.addView(layout, downloadLayoutParams);
    }
    /**
     * 获取下载按钮文本
     * @param downloadBtn
     * @param packageName
     * @param downloadUrl
     * @return
     */
    private String getDownloadTextStatus(Button downloadBtn, String packageName,String downloadUrl) {
        // An installed package always shows OPEN. Otherwise the state comes from the SDK's own
        // DownLoadManager, looked up by dwnl_url, or from the system DownloadManager, looked up by
        // a stored download id, depending on UIUtils.isUseSystemDownloadManage. Only in the first
        // case, when an item already exists, is a listener attached, so later state changes of
        // that download update this button.
        String downloadText = "";
        
        if(!(DownLoadManager.getInstance(mContext).isAppInstalled(packageName))){
            if(!UIUtils.isUseSystemDownloadManage()){//不是用系统下载管理器
//                设置显示
                DownloadItem downloadItem = DownLoadManager.getInstance(mContext).getDownloadItem(mAdData.optString("dwnl_url"));
                if (downloadItem == null) {
                    downloadText = StringConstant.CLICK_DOWNLOAD;
                } else {
                    // Only STATE_DOWNLOADING shows as running; any other state shows as resumable.
                    if (downloadItem.getCurrentState() == DownloadItem.STATE_DOWNLOADING) {
                        downloadText = StringConstant.DOWNLOADING;
                    } else {
                        downloadText = StringConstant.CONTINUE_DOWNLOAD;
                    }
                    setListener(downloadBtn, mAdData.optString("dwnl_url"), downloadItem);
                }
            }else{
                long  downloadId = UIUtils.getDownloadId(downloadUrl);
                // An id of 0 means no system download was recorded for this URL.
                if (downloadId == 0) {
                    downloadText = StringConstant.CLICK_DOWNLOAD;
                } else {
                    int[] status = SystemDownloadManagerUtil.getBytesAndStatus(mContext, downloadId);
                    // Index 2 of the returned array holds the DownloadManager status;
                    // STATUS_SUCCESSFUL and any other value fall to the default and show the plain
                    // download text.
                    switch (status[2]) {
                        case DownloadManager.STATUS_RUNNING:
                        case DownloadManager.STATUS_PENDING:
                            downloadText = StringConstant.DOWNLOADING;
                            break;
                        case DownloadManager.STATUS_PAUSED:
                        case DownloadManager.STATUS_FAILED:
                            downloadText = StringConstant.CONTINUE_DOWNLOAD;
                            break;
                        default:
                            downloadText = StringConstant.CLICK_DOWNLOAD;
                            break;
                    }
                }
            }
        }else{
            downloadText = StringConstant.OPEN;
        }
        return downloadText;
    }
   @SuppressWarnings("deprecation")
    private View createContentView() {
        // The WebView is wrapped in a WebviewContainer; the clients defined here connect page
        // events to the error overlay, the progress bar and the state listener.
        WebviewContainer layout = new WebviewContainer(mContext);
        mWebView = new WebView(mContext);
        // 0 leaves the initial scale to WebView's default behaviour, which here works together
        // with the wide viewport and overview mode set in initWebView.
        mWebView.setInitialScale(0);
        WebViewClient webClient = new WebViewClient(){
            // Load status of the current page: reset to 200 when each page starts and overwritten
            // by the code passed to onReceivedError. If an error arrives, the value is no longer
            // 200 when the page finishes, and the overlay stays visible.
            private int eroCode;
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                AdLogUtils.i("shouldOverrideUrlLoading   :   " + url);
                // tel links open the dialer and sms or smsto links open a messaging intent,
                // instead of being loaded into the page.
                if (url.startsWith("tel:")) {
                    Intent tel = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                    if (mContext != null) {     
                        mContext.startActivity(tel);
                    }
                    return true;
                } else if (url.startsWith("smsto:")|| url.startsWith("sms:")) {
                    Intent sms = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    if (mContext != null) {
                        mContext.startActivity(sms);
                    }
                    return true;
                } else if (url.startsWith("http://") || url.startsWith("https://")) {
                    try {
                        WebView.HitTestResult hit = view.getHitTestResult();
                        int hitType = hit.getType();
                        // SRC_ANCHOR_TYPE is a tapped link, which this view loads itself.
                        // UNKNOWN_TYPE comes with a redirect, and returning
                        // false leaves it to the WebView.
                        if (hitType == WebView.HitTestResult.SRC_ANCHOR_TYPE) {
                            AdLogUtils.d("shouldOverrideUrlLoading 超链：" + url);
                            view.loadUrl(url);
                            return true;
                        } else if (hitType == WebView.HitTestResult.UNKNOWN_TYPE) {
                            AdLogUtils.d("shouldOverrideUrlLoading 302:" + url);
                            return false;
                        } else {
                            return false;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        return false;
                    }
                }
                // Any other scheme, such as market: or intent:, is reported as handled and is
                // neither loaded nor passed on.
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                AdLogUtils.d("BrowserPagNative onPageStarted ：   " + url);
                // Each new page starts as a success until onReceivedError says otherwise.
                eroCode = 200;
                if(mPageStateListener!=null){
                    mPageStateListener.onWebStartLoad();
                }
            }
            @Override
            public void onPageFinished(WebView view, String url) {
                AdLogUtils.d("BrowserPagNative onPageFinished："+url);
                if(eroCode==200){//加载成功
                    mEroView.setVisibility(View.INVISIBLE);
                }
                if(mPageStateListener!=null){
                    mPageStateListener.onWebLoadFinish();
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode,String description, String failingUrl) {
                // This is the older int-code error callback; the overlay is shown at once, and the
                // page can be retried by tapping the error image.
                eroCode = errorCode;
                mEroView.setVisibility(View.VISIBLE);
                AdLogUtils.i("onReceivedError() \n errorCode:" + errorCode + "\n description" + description + "\n failingUrl" + failingUrl);
                
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Cancelling stops loading any page whose certificate check fails.
                handler.cancel();
            }
        };
        WebChromeClient chromeClient = new WebChromeClient(){
            // Last progress value pushed to the bar. The bar is updated only when progress has
            // risen by more than 4 points since the last update. For example, from 0 a report of
            // 30 is drawn, 33 is skipped and 36 is drawn.
            private int curProgress;
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                AdLogUtils.i("newProgress:" + newProgress);
                Log.i("gionee_ad", "newProgress:" + newProgress);
                // Only 100 is above 99; the bar is hidden and reset to 0, so the next page starts
                // empty.
                if (newProgress > 99) {
                    if (mProgressBar != null) {
                        mProgressBar.setVisibility(View.INVISIBLE);
                        curProgress = 0;
                        mProgressBar.setProgress(curProgress);
                    }
                }else{
                    if (mProgressBar == null) {
                        mProgressBar = new ProgressBar(mContext, null, android.R.attr.progressBarStyleHorizontal);
                        // The ClipDrawable is clipped from the left, and ProgressBar sets its
                        // level from the progress, so the colored fill grows from left to right.
                        ClipDrawable drawable = new ClipDrawable(new ColorDrawable(Color.parseColor("#ff8800")),Gravity.LEFT, 
                            ClipDrawable.HORIZONTAL);
                        mProgressBar.setProgressDrawable(drawable);
                      // Created on the first callback below 100 without setting progress. mWebPage
                      // is assigned at the end of initView, before any load can report progress.
                      // The height is a fifteenth of the 80 dp app bar height, e.g. 160 px / 15 = 10 px.
                      mWebPage.addView(mProgressBar, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,UIUtils.dip2px(mContext, 80)/15,Gravity.TOP));
                    }else if(newProgress-curProgress>4){
                        mProgressBar.setProgress(curProgress = newProgress);
                        mProgressBar.setVisibility(View.VISIBLE);
                    }
                }
            }
        };
        initWebView(mContext, mWebView, webClient,chromeClient);
        // Runs when the page links to content the WebView cannot show itself, such as an APK.
        // Downloads with no known length, where contentLength is not above 0, are ignored. A URL
        // already recorded that also has an item in DownLoadManager only shows the downloading
        // toast.
        mWebView.setDownloadListener(new DownloadListener() {
            // Remembers the last download started from the WebView, so a second tap on the same
            // URL can open the installed app instead of downloading again.
            AppInfo appInfo ;
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype,
                    long contentLength) {
                if (!TextUtils.isEmpty(url) && (contentLength > 0)) {
                    if (mDownloadUrls.contains(url) && DownLoadManager.getInstance(mContext).getDownloadItem(url) != null) {
                        UIUtils.showToastSafe(StringConstant.DOWNLOADING);
                        return;
                    }
                    String packageName;
                    if(appInfo!=null && url.equals(appInfo.getDownloadUrl())){
                        packageName = appInfo.getPackageName();
                        if (DownLoadManager.getInstance(mContext).isAppInstalled(packageName)) {
                            DownLoadManager.getInstance(mContext).openApp(null, packageName, -1);
                            AdLogUtils.i("WebView 打开 已安装 app:" + packageName);
                            return;
                        }
                    }
                    mDownloadUrls.add(url);
                    appInfo = new AppInfo(url,contentLength);
                    // No button is passed, so this download changes no button text, and
                    // createDownloadItem names the file after the URL.
                    loadApppPatchNet(null, NetworkUtils.getNetworkType(),url);
                }
            }
        });
        layout.addView(mWebView,new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        return layout;
    }
    public DownloadItem createDownloadItem(Button button, String url,int downloadType) {
        // An existing item for the URL is reused, so an interrupted download keeps its state; only
        // a new item gets a name, type and trackers from the ad data. Array trackers go through
        // Arrays.toString, so {"u1","u2"} becomes "[u1, u2]" with a space after the comma, and a
        // null array becomes "null". The other trackers are copied as the raw JSON strings. In
        // every case a new state listener bound to the given button is attached.
        DownloadItem downloadItem = DownLoadManager.getInstance(mContext).getDownloadItem(url);
        if(downloadItem==null){
            downloadItem = new DownloadItem();
            if(button == null){
                downloadItem.setName(AdFileUtils.getFileNameByUrl(url));
            }else{
                String appName = mAdData.optString("name");
                downloadItem.setName(TextUtils.isEmpty(appName) ? AdFileUtils.getFileNameByUrl(url) : appName);
            }
            downloadItem.setStartDownloadType(downloadType);
            downloadItem.setDownLoadUrl(url.trim());
            downloadItem.setClickTracker(Arrays.toString(mClickTrckUrl));
            downloadItem.setDownloadedTracker(mAdData.optString("dwnltrackers"));//全部下载完成
            downloadItem.setDownloaded4gTracker(mAdData.optString("dwnltrackers_4g"));//4g网络下载完成
            downloadItem.setDownloadedOrderTracker(mAdData.optString("dwnltrackers_order"));//预约wifi下载完成
            downloadItem.setStartDownloadTracker(Arrays.toString(mStartDownloadTrckUrl));//开始下载
            downloadItem.setStart4gDownloadTracker(Arrays.toString(mStart4gDownloadTrckUrl));//开始4g网络下载
            downloadItem.setStartOrderDownloadTracker(Arrays.toString(mStartOrderDownloadTrckUrl));//开始预约下载
            downloadItem.setInstalledTracker(mAdData.optString("intltrackers"));
            downloadItem.setLaunchTrackers(Arrays.toString(mLaunchTrckUrl));
            downloadItem.setFileMd5(mAdData.optString("md5"));
            downloadItem.setDeeplink(mAdData.optString("deep_link"));
        }
        setListener(button, url, downloadItem);
        return downloadItem;
    }

    /**
     * 状态监听
     * @param button
     * @param url
     * @param downloadItem
     */
    private void setListener(Button button,String url, DownloadItem downloadItem) {
        // The listener shares mDownloadUrls and mHandler with this page, so its removals and text
        // changes act on this page's state.
        downloadItem.setListener(new MyDownloadStateListener(button, url, mDownloadUrls,mHandler));
    }
    void loadUrl(String url){
        // Clearing history before loading makes the ad page the first entry of the back stack; a
        // null WebView or empty URL is ignored.
        if(mWebView!=null&&!TextUtils.isEmpty(url)){
            mWebView.clearHistory();
            mWebView.loadUrl(url);
        }
    }

    @Override
    public void onClick(View v) {
        // Tags are the only key. The download branch also checks that the view is a Button,
        // because its action depends on the button's current text.
        String vTag = (String) v.getTag();
        if (ICONSNAME[0].equals(vTag)) {
            if (mPageStateListener != null) {
                mPageStateListener.onCloseBtnClick();
            }

        }else if(ERO_IMAG.equals(vTag)){
            reload();
        }else if (ICONSNAME[2].equals(vTag)&&v instanceof Button) {
            Button downloadBtn = (Button) v;
            String text = downloadBtn.getText().toString();
            String downloadUrl;
            switch (text) {
                case StringConstant.CLICK_DOWNLOAD:
                case StringConstant.CONTINUE_DOWNLOAD:
                    downloadUrl = mAdData.optString("dwnl_url");//下载地址
                    // A URL still in mDownloadUrls is already running from this page, so a second
                    // tap does nothing.
                    if(!mDownloadUrls.contains(downloadUrl)){
                        loadApppPatchNet(downloadBtn,NetworkUtils.getNetworkType(),downloadUrl);
                    }
                    break;
                case StringConstant.DOWNLOADING:
                    break;
                case StringConstant.OPEN:
                    String bundle = mAdData.optString("bundle");
                    // The app may have been removed since the bar was built, so installation is
                    // checked again; if it is missing, the tap starts a new download.
                    if(DownLoadManager.getInstance(mContext).isAppInstalled(bundle)){
                        trackerLaucherEvent();
                        AdLogUtils.i("deeplink:" + mAdData.optString("deep_link"));
                        DownLoadManager.getInstance(mContext).openApp(mAdData.optString("deep_link"), bundle, -1);
                    }else{
                        loadApppPatchNet(downloadBtn,NetworkUtils.getNetworkType(), mAdData.optString("dwnl_url"));
                    }
                    break;
                default:
                    break;
                }
        }

    }

    
    
    /**
     * 根据网络加载app
     */
    private void loadApppPatchNet(final Button button,int networkType,final String url){
        // No network (NET_NONE) shows a toast and starts nothing.
        if(networkType == NetworkUtils.NET_NONE){
            UIUtils.showToastSafe(StringConstant.NO_NETWORK_TOAST);
        }else if(networkType == NetworkUtils.NET_WIFI||!UIUtils.getSp().getBoolean("dwlconfirm", true)){
            downLoadApp(button, url,ConstantPool.DownloadType.START_DOWNLOAD_WIF);
        }else{
            if(!(mContext instanceof Activity)){
                return;
            }
            FlowTipDialogView dialogView = new FlowTipDialogView(mContext);
            final AlertDialog alertDialog = UIUtils.createDialog(dialogView,mContext,Gravity.BOTTOM,0,FlowTipDialogView.DIALOG_HEIGHT);
            // createDialog can return null; then no dialog appears and nothing starts.
            if(alertDialog==null){
                return;
            }
            View negativeView = dialogView.getNegativeView();
            if(negativeView!=null){
                // The negative choice queues the download with START_DOWNLOAD_ORDER. The positive one
                // starts it with START_DOWNLOAD_4G through downLoadApp.
                negativeView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // 预约下载
                        DownLoadManager.getInstance(mContext).downloadWithShow(createDownloadItem( button, url,ConstantPool.DownloadType.START_DOWNLOAD_ORDER));
                        alertDialog.dismiss();
                    }
                });
            }
            View positiveView = dialogView.getPositiveView();
            if(positiveView!=null){
                positiveView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        //立即下载
                        downLoadApp(button, url, ConstantPool.DownloadType.START_DOWNLOAD_4G);
                        alertDialog.dismiss();
                    }
                });
            }
        }
    }
    private void downLoadApp(Button button, String url,int downloadType) {
        // Recording the URL first makes both the button and the WebView handlers refuse a second
        // start. The listener removes it on error, stop, completion or install. The WebView handler
        // has recorded it already, and one entry is all the listener removes.
        if (!mDownloadUrls.contains(url)) {
            mDownloadUrls.add(url);
        }
        // The button shows the downloading text at once, before the manager reports any progress.
        DownloadUtil.freshButtonText( button,StringConstant.DOWNLOADING, mHandler);
        DownLoadManager.getInstance(mContext).downloadWithShow(createDownloadItem(button,url,downloadType));
    }
    /**
     * Static, so it keeps no reference to the page itself, only to the button, URL, shared list
     * and handler. Error and stop set the resume text, progress sets the downloading text and
     * install sets the open text. Every terminal event removes the URL, so the button can start it
     * again; ArrayList.remove removes only the first matching entry.
     */
    static class MyDownloadStateListener implements DownloadStateListener{
        Button mButton;
        String mUrl;
        ArrayList<String> mDownloadUrls; 
        Handler mHandler;
        public MyDownloadStateListener(Button button, String url,ArrayList<String> dwnUrls,Handler handler) {
            mButton = button;
            mUrl = url;
            mDownloadUrls = dwnUrls; 
            mHandler = handler;
        }
        @Override
        public void onDownloadState(String name) {}
        @Override
        public void onDownloadError(DownloadItem item,int errorCode ,String errorMsg) {
            mDownloadUrls.remove(mUrl);
            DownloadUtil.freshButtonText(mButton, StringConstant.CONTINUE_DOWNLOAD, mHandler);//设置为继续下载
        }
        @Override
        public void onDownloadStart(DownloadItem item) {}
        @Override
        public void onDownloading(DownloadItem item) {
            DownloadUtil.freshButtonText(mButton, StringConstant.DOWNLOADING, mHandler);
        }
        @Override
        public void onDownloaded(DownloadItem item) {
            // The URL is released after the file arrives, but the button keeps its text until an
            // install or another event changes it.
            mDownloadUrls.remove(mUrl);
        }
        @Override
        public void onInstalled(DownloadItem item) {
            mDownloadUrls.remove(mUrl);
            DownloadUtil.freshButtonText(mButton, StringConstant.OPEN, mHandler);
        }
        @Override
        public void onOpened(DownloadItem item) {}
        @Override
        public void onDownloadStop(DownloadItem item) {
            mDownloadUrls.remove(mUrl);
            DownloadUtil.freshButtonText(mButton, StringConstant.CONTINUE_DOWNLOAD, mHandler);
        }
    }
    /**
     * 上报打开应用事件
     */
    public  void trackerLaucherEvent( ) {
        // Sends the launch tracker URLs, possibly null, to an IO executor, so reporting does not
        // block the click that opens the app.
        MultipleExecutor.executeIOTask(new TrackersTask(ConstantPool.TrackerType.LAUNCH, mLaunchTrckUrl));
    }
    
    
    @SuppressLint("NewApi")
    void reload(){
        if(mWebView!=null){
            // Reloads the current page; the error overlay stays until the next load finishes
            // without error.
            mWebView.reload();
        }
    }
    void onResume() {
        if(mWebView!=null){
            // resumeTimers is global, so it restarts the JavaScript timers of every WebView in the
            // process, while onResume resumes only this view.
            mWebView.resumeTimers();
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB){
                mWebView.onResume();
            }
        }
    }
    void onPause(){
        if (mWebView != null) {
            // pauseTimers stops timers for all WebViews in the process. clearCache(true) also
            // deletes the disk cache, so resources are fetched again on the next load.
            mWebView.pauseTimers();
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB){
                mWebView.onPause();
            }
            mWebView.clearCache(true);
        }
    }
    void destroy() {
        // Closing the page reports through onCloseBtnClick, the same callback as the close image.
        // Pending button text updates on mHandler are then dropped, so none run after the page is
        // gone.
        if (mPageStateListener != null) {
            mPageStateListener.onCloseBtnClick();
        }
        mHandler.removeCallbacksAndMessages(null);
    }
    @SuppressWarnings("deprecation")
    @SuppressLint({ "NewApi", "SetJavaScriptEnabled" })
    public static void initWebView(Context context, WebView wView, WebViewClient webClient,
            WebChromeClient chromeClient) {
        WebSettings webSettings = wView.getSettings();
        webSettings.setSupportZoom(true);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                && (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            // Remote debugging of web content is turned on only for debuggable app builds, and
            // only on KitKat or later, where the call exists.
            WebView.setWebContentsDebuggingEnabled(true);
        }
        // A fixed 100 percent text zoom keeps page text from following the system font size
        // setting.
        webSettings.setTextZoom(100);// 设置文本缩放百分比
        webSettings.setDomStorageEnabled(true);// 开启 DOM storage API 功能
        // 5 * 1024 * 1024 is 5,242,880 bytes, stored under the app's cache directory.
        webSettings.setAppCacheMaxSize(5 * 1024 * 1024);// 缓存5M大小
        String appCachePath = context.getCacheDir().getAbsolutePath(); // 设置缓存路径
        webSettings.setAppCachePath(appCachePath);
        webSettings.setAllowFileAccess(true);
        webSettings.setAppCacheEnabled(true);
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wManager = (WindowManager) wView.getContext().getSystemService(Context.WINDOW_SERVICE);
        wManager.getDefaultDisplay().getMetrics(metrics);
        // Densities are compared exactly, so a device at, for example, 420 dpi matches no branch.
        int density = metrics.densityDpi;//屏幕分辨率
        // XHIGH and TV also get FAR, and any other density keeps the default zoom.
        if (density == DisplayMetrics.DENSITY_HIGH) {
            webSettings.setDefaultZoom(WebSettings.ZoomDensity.FAR);
        } else if (density == DisplayMetrics.DENSITY_MEDIUM) {
            webSettings.setDefaultZoom(WebSettings.ZoomDensity.MEDIUM);
        } else if (density == DisplayMetrics.DENSITY_LOW) {
            webSettings.setDefaultZoom(WebSettings.ZoomDensity.CLOSE);
        } else if (density == DisplayMetrics.DENSITY_XHIGH) {
            webSettings.setDefaultZoom(WebSettings.ZoomDensity.FAR);
        } else if (density == DisplayMetrics.DENSITY_TV) {
            webSettings.setDefaultZoom(WebSettings.ZoomDensity.FAR);
        }
        if(webClient!=null){
            wView.setWebViewClient(webClient);
        }
        if(chromeClient!=null){
            wView.setWebChromeClient(chromeClient);
        }
        wView.setHorizontalScrollBarEnabled(false);// 隐藏横向滚动条
        wView.setVerticalScrollBarEnabled(false);// 隐藏竖向滚动条
        // 注意单独设置同时支持http和https
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Compatibility mode lets an https page load some http content, which Lollipop and
            // later otherwise block by default.
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }
    }
}
