/*
 * Builds, in code, the body of a download dialog for one ad's app from the ad's game-store extra:
 * a top bar with a close image and a "look more" label, then icon, name and slogan, then a
 * five-image score row with download count and size, then the main download button and a
 * reserve-download row. The button label is worked out from install state, any existing download
 * item and the network type. A click acts on that label: it starts or resumes a download or opens
 * the app. A listener on the download item keeps the label in step with progress. Every click ends
 * in `mDialog.dismiss()`, so `setAlertDialog` must be called before the view can be clicked.
 */
package com.obtatec.ad.sdkbase.core.adproxy;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obtatec.ad.sdkbase.common.AbsAd;
import com.obtatec.ad.sdkbase.common.ConstantPool;
import com.obtatec.ad.sdkbase.common.utils.DownloadUtil;
import com.obtatec.ad.sdkbase.common.utils.DrawableUtils;
import com.obtatec.ad.sdkbase.common.utils.NetworkUtils;
import com.obtatec.ad.sdkbase.common.utils.StringConstant;
import com.obtatec.ad.sdkbase.common.utils.UIUtils;
import com.obtatec.ad.sdkbase.core.downloadapp.DownLoadManager;
import com.obtatec.ad.sdkbase.core.downloadapp.DownloadItem;
import com.obtatec.ad.sdkbase.core.downloadapp.database.DownloadDBHelper;
import com.obtatec.ad.sdkbase.core.downloadapp.listener.DownloadStateListener;
import com.obtatec.ad.sdkbase.core.imageloader.ImageLoader;
import com.obtatec.ad.sdkbase.core.loopweb.BrowserPagNative;

/**
 * 码上下载对话框
 */
public class CartDialogView extends LinearLayout implements View.OnClickListener {
    /**
     * Height of the whole body in dp. The rows plus their margins take 252 dp of it: 40 + 72 + (20
     * + 15) + (20 + 48 + 16) + 21.
     */
    public static final int DIALOG_HEIGHT = 280;
    private static final int TOP_LAYOUT_HEIGHT = 40;
    /**
     * Asset names read by position: 0 close, 1 forward arrow, 2 icon ring, 3 filled score and 4
     * empty score. Reordering this array changes which image each view gets.
     */
    private static final String[] CART_IMAGS = new String[]{"close", "forward", "icon_circle", "score_ok", "score_no",
            "cart_download_bg"};
    private static final int CLOSE_IMG_WIDTH = 40;
    private static final int CLOSE_IMG_LEFT_MARGIN = 10;
    private static final String DIALOG_BACKGROUND_NAME = "dialog.9";

    private static final int LOOK_MORE_COLOR = Color.parseColor("#80000000");
    private static final int LOOK_MORE_IMG_WIDTH = 16;
    private static final int TEXT_LOOK_MORE_SIZE = 12;
    /**
     * Keeps the label clear of the forward arrow to its right. The arrow takes 18 dp margin plus
     * 16 dp width, which is 34 dp, leaving a 4 dp gap before the 38 dp edge of the label.
     */
    private static final int TEXT_LOOK_MORE_RIGHT_MARGIN = 38;
    private static final int CONTENT_HEIGHT = 72;
    private static final int NORMAL_MARGIN_LEFT_OR_RIGHT = 18;
    private static final int CONTENT_MARGIN_BUTTOM = 20;
    private static final int ICON_SIZE = 72;
    private static final int APP_TITLE_COLOR = Color.parseColor("#cc000000");
    private static final int APP_SLOGAN_COLOR = Color.parseColor("#99000000");
    private static final int TITLE_MARGIN_TOP = 2;
    /**
     * Clears the icon column: 18 dp left margin, plus the 72 dp icon, plus a 12 dp gap, gives 102.
     */
    private static final int TITLE_MARGIN_LEFT = 102;
    /**
     * Puts the slogan below the title line, which starts 2 dp from the top of the 72 dp content
     * row.
     */
    private static final int SLOGAN_MARGIN_TOP = 32;
    private static final int SLOGAN_MARGIN_LEFT = 102;
    private static final int SCORE_LAYOUT_HEIGHT = 15;
    private static final int SCORE_LAYOUT_CHILD_HEIGHT = 12;
    private static final int DOWNLOAD_HEIGHT = 48;
    private static final int DOWNLOAD_MARGIN_BUTTOM = 16;
    private static final int ORDER_DOWNLOAD_HEIGHT = 21;
    private static final String TAG_DOWNLOAD = "download";
    private static final String TAG_ORDER_DOWNLOAD = "order_download";
    /**
     * `new Handler()` binds to the Looper of the thread that constructs this view, and download
     * listeners pass it on to `DownloadUtil.freshButtonText`.
     */
    private Handler mHandler = new Handler();
    AbsAd.Ad mAd;
    private AbsAd.Ad.GameStoreExtra mGameExtra;
    private Context mContext;
    private DownloadView mDownloadView;
    private TextView mOrderDownloadTv;
    private TextView mLookMoreTextView;
    private AlertDialog mDialog;

    /**
     * This is the only constructor that builds content. `ad.mGameStoreExtra` is read throughout
     * `init`, so it must not be null.
     */
    public CartDialogView(Context context, AbsAd.Ad ad) {
        super(context);
        mAd = ad;
        mGameExtra = mAd.mGameStoreExtra;
        init(context);
    }

    /**
     * Builds no children and leaves `mAd`, `mGameExtra` and `mContext` null, so any later click or
     * `refresh` would have nothing to work on.
     */
    public CartDialogView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @SuppressLint("NewApi")
    public CartDialogView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

    }

    /**
     * The view sets no listener on this label itself. Callers get it here to attach their own
     * behaviour. It is null if `init` never ran.
     */
    public TextView getLookMoreTextView() {
        return mLookMoreTextView;
    }

    /**
     * Must be set before any click, because `onClick` calls `mDialog.dismiss()` unconditionally.
     */
    public void setAlertDialog(AlertDialog dialog) {
        mDialog = dialog;
    }

    /**
     * The `addView` order fixes the vertical order of the rows. The download row must be created
     * before the order row, because the order row's visibility reads the button text.
     */
    private void init(Context context) {
        mContext = context;
        setOrientation(LinearLayout.VERTICAL);
        LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, getPx(DIALOG_HEIGHT));
        setLayoutParams(layoutParams);
        setViewBackgroundByFileName(CartDialogView.this, DIALOG_BACKGROUND_NAME);
        addView(createTopRelativeLayout());
        addView(createContentLayout());
        addView(createScoreLayout());
        addView(createDownloadLayout());
        addView(createOrderDownloadLayout());
    }

    /*left-topImg-textView-iconForward*/
    private RelativeLayout createTopRelativeLayout() {
        RelativeLayout relativeLayout = new RelativeLayout(mContext);
        LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, getPx(TOP_LAYOUT_HEIGHT));
        relativeLayout.setLayoutParams(layoutParams);
        // The close image has no tag. In `onClick` it skips the tag switch and only reaches
        // `dismiss`, which is how it closes the dialog.
        ImageView closeImg = new ImageView(mContext);
        closeImg.setOnClickListener(this);
        setViewBackgroundByFileName(closeImg, CART_IMAGS[0]);
        RelativeLayout.LayoutParams closeImgLayoutParams = new RelativeLayout.LayoutParams(getPx(CLOSE_IMG_WIDTH),
                getPx(CLOSE_IMG_WIDTH));
        closeImgLayoutParams.leftMargin = getPx(CLOSE_IMG_LEFT_MARGIN);
        closeImgLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        closeImg.setLayoutParams(closeImgLayoutParams);
        relativeLayout.addView(closeImg);

        //创建里面有更多的TextView
        RelativeLayout.LayoutParams lookMoreLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        lookMoreLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        lookMoreLayoutParams.rightMargin = getPx(TEXT_LOOK_MORE_RIGHT_MARGIN);
        lookMoreLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        // Pinned to the right edge and centred vertically, with no click handler here.
        mLookMoreTextView = createTextView(StringConstant.LOOK_MORE, LOOK_MORE_COLOR, TEXT_LOOK_MORE_SIZE);
        mLookMoreTextView.setLayoutParams(lookMoreLayoutParams);
        relativeLayout.addView(mLookMoreTextView);

        // Uses the same vertical centring and right alignment as the label, so the two read as one
        // "look more" control.
        ImageView forwardImg = new ImageView(mContext);
        setViewBackgroundByFileName(forwardImg, CART_IMAGS[1]);
        RelativeLayout.LayoutParams forwardImgLayoutParams = new RelativeLayout.LayoutParams(getPx(LOOK_MORE_IMG_WIDTH),
                getPx(LOOK_MORE_IMG_WIDTH));
        forwardImgLayoutParams.rightMargin = getPx(NORMAL_MARGIN_LEFT_OR_RIGHT);
        forwardImgLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        forwardImgLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        forwardImg.setLayoutParams(forwardImgLayoutParams);
        relativeLayout.addView(forwardImg);
        return relativeLayout;
    }

    /*左图标-右名字-图标描画-描述*/
    private RelativeLayout createContentLayout() {
        RelativeLayout layout = new RelativeLayout(mContext);
        RelativeLayout.LayoutParams contentLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                getPx(CONTENT_HEIGHT));
        layout.setLayoutParams(contentLayoutParams);
        addIcon(layout);

        // App name at 20 dp. Like every text built by `createTextView`, it wraps to two lines at
        // most and is ellipsized at the end.
        TextView titleTv = createTextView(mGameExtra.name, APP_TITLE_COLOR, 20);
        RelativeLayout.LayoutParams titleParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT);
        titleParams.setMargins(getPx(TITLE_MARGIN_LEFT), getPx(TITLE_MARGIN_TOP),
                getPx(NORMAL_MARGIN_LEFT_OR_RIGHT), 0);
        titleTv.setLayoutParams(titleParams);
        layout.addView(titleTv);

        TextView sloganTv = createTextView(mGameExtra.slogan, APP_SLOGAN_COLOR, 14);
        RelativeLayout.LayoutParams sloganParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT);
        sloganParams.setMargins(getPx(SLOGAN_MARGIN_LEFT), getPx(SLOGAN_MARGIN_TOP),
                getPx(NORMAL_MARGIN_LEFT_OR_RIGHT), 0);
        sloganTv.setLayoutParams(sloganParams);
        layout.addView(sloganTv);

        return layout;
    }

    /*icon创建成带圈圈的*/
    private void addIcon(RelativeLayout layout) {
        ImageView icon = new ImageView(mContext);
        // This fill colour shows behind the image until `ImageLoader` supplies one, and stays if
        // loading fails.
        icon.setBackgroundColor(BrowserPagNative.APP_ICON_DEFAULT_COLOR);
        icon.setScaleType(ImageView.ScaleType.CENTER_CROP);
        ImageLoader.load(icon, mGameExtra.iconUrl);
        RelativeLayout.LayoutParams iconLayoutParams = new RelativeLayout.LayoutParams(
                UIUtils.dip2px(mContext, ICON_SIZE), UIUtils.dip2px(mContext, ICON_SIZE));
        iconLayoutParams.leftMargin = getPx(NORMAL_MARGIN_LEFT_OR_RIGHT);
        iconLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        layout.addView(icon, iconLayoutParams);
        // Shares `iconLayoutParams` with the icon, so the ring covers it exactly. It is added
        // second, so it draws on top.
        ImageView iconCircle = new ImageView(mContext);
        setViewBackgroundByFileName(iconCircle, CART_IMAGS[2]);
        iconCircle.setLayoutParams(iconLayoutParams);
        layout.addView(iconCircle);
    }

    /*创建评分*/
    private LinearLayout createScoreLayout() {
        // Row with a fixed 15 dp height, set 20 dp below the content row and inset 18 dp on each
        // side.
        LinearLayout layout = new LinearLayout(mContext);
        LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, UIUtils.dip2px(mContext,
                SCORE_LAYOUT_HEIGHT));
        layoutParams.leftMargin = getPx(NORMAL_MARGIN_LEFT_OR_RIGHT);
        layoutParams.rightMargin = getPx(NORMAL_MARGIN_LEFT_OR_RIGHT);
        layoutParams.topMargin = getPx(20);
        layoutParams.gravity = Gravity.CENTER_VERTICAL;

        layout.setLayoutParams(layoutParams);
        LinearLayout scoreLayout = new LinearLayout(mContext);
        // One params object with weight 1 is shared by the score group, the download count and the
        // size. Each gets an equal third of the width.
        LayoutParams childLayoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, UIUtils.dip2px(mContext,
                SCORE_LAYOUT_HEIGHT), 1);
        LayoutParams scoreParams = new LayoutParams(UIUtils.dip2px(mContext, SCORE_LAYOUT_CHILD_HEIGHT),
                UIUtils.dip2px(mContext, SCORE_LAYOUT_CHILD_HEIGHT));
        scoreParams.gravity = Gravity.CENTER_VERTICAL;
        // Always draws five images. With a score of 3, images 0 to 2 get the filled asset and 3
        // and 4 the empty one. A score of 0 or less makes all of them empty, and 5 or more makes
        // all of them filled.
        for (int i = 0; i < 5; i++) {
            if (i > 0) {
                // Mutates the shared template from the second image onward, so only the first
                // image has no left gap.
                scoreParams.leftMargin = UIUtils.dip2px(mContext, 3);
            }
            ImageView imageView = new ImageView(mContext);
            if (i < mGameExtra.score) {
                setViewBackgroundByFileName(imageView, CART_IMAGS[3]);
            } else {
                setViewBackgroundByFileName(imageView, CART_IMAGS[4]);
            }
            // Each image gets its own copy of the template. Without the copy, all five would share
            // one object, and the 3 dp margin set at i = 1 would also shift the first image.
            scoreLayout.addView(imageView, new LayoutParams(scoreParams));
        }
        scoreLayout.setLayoutParams(childLayoutParams);
        layout.addView(scoreLayout);

        TextView downloadsTv = createTextView(mGameExtra.dwnlCnt, APP_SLOGAN_COLOR, 12);
        downloadsTv.setGravity(Gravity.CENTER);
        // This sets gravity on the same object already given to `scoreLayout`, so the score group
        // is centred vertically too.
        childLayoutParams.gravity = Gravity.CENTER_VERTICAL;
        downloadsTv.setLayoutParams(childLayoutParams);
        layout.addView(downloadsTv);

        TextView appSizeTv = createTextView(mGameExtra.size, APP_SLOGAN_COLOR, 12);
        appSizeTv.setGravity(Gravity.RIGHT);
        appSizeTv.setLayoutParams(childLayoutParams);
        layout.addView(appSizeTv);
        return layout;
    }

    /*创建立即下载*/
    private View createDownloadLayout() {
        // The tag is what `onClick` switches on to tell this button from the reserve row.
        mDownloadView = new DownloadView(mContext);
        mDownloadView.setTag(TAG_DOWNLOAD);
        mDownloadView.setOnClickListener(this);
        // Must come after `mDownloadView` is assigned, since it writes the label there and may
        // bind a listener to it.
        setDownloadText();
        mDownloadView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        mDownloadView.setGravity(Gravity.CENTER);
        mDownloadView.setTextColor(Color.WHITE);
        LinearLayout.LayoutParams downloadParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                getPx(DOWNLOAD_HEIGHT));
        downloadParams.setMargins(getPx(NORMAL_MARGIN_LEFT_OR_RIGHT), getPx(CONTENT_MARGIN_BUTTOM),
                getPx(NORMAL_MARGIN_LEFT_OR_RIGHT), getPx(DOWNLOAD_MARGIN_BUTTOM));
        mDownloadView.setLayoutParams(downloadParams);
        return mDownloadView;
    }

    /**
     * Priority is: installed app, then existing item, then network. For example, an app that is
     * not installed, with an item in a stopped state, reads 继续下载 and gets a progress listener. An
     * app that is not installed, with no item, on a mobile network reads the 4G label.
     */
    private void setDownloadText() {
        String downloadTextStr = StringConstant.CLICK_DOWNLOAD;
        String packageName = mGameExtra.bundle;
        if (!DownLoadManager.getInstance(mContext).isAppInstalled(packageName)) {
            DownloadItem downloadItem = DownLoadManager.getInstance(mContext).getDownloadItem(mGameExtra.dwnlUrl);
            if (downloadItem == null) {
                int networkType = NetworkUtils.getNetworkType();
                // With no existing item and a network other than wifi or none, the (4G) suffix is
                // added. Both labels start a download in onClick.
                if (networkType != NetworkUtils.NET_WIFI && networkType != NetworkUtils.NET_NONE) {
                    downloadTextStr = StringConstant.DOWNLOAD_4G;
                }
            } else {
                if (downloadItem.getCurrentState() == DownloadItem.STATE_DOWNLOADING) {
                    downloadTextStr = StringConstant.DOWNLOADING;
                } else {
                    downloadTextStr = StringConstant.CONTINUE_DOWNLOAD;
                }
                // Only an existing item gets a listener here. New items get one in
                // `createDownloadItem`.
                setListener(downloadItem);
            }
        } else {
            downloadTextStr = StringConstant.OPEN;
        }
        mDownloadView.setText(downloadTextStr);
    }

    /*创建预约下载*/
    private View createOrderDownloadLayout() {
        mOrderDownloadTv = createTextView(StringConstant.ORDER_WIFI_DOWNLOAD, APP_TITLE_COLOR, 14);
        mOrderDownloadTv.setOnClickListener(this);
        mOrderDownloadTv.setTag(TAG_ORDER_DOWNLOAD);
        mOrderDownloadTv.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams orderDownloadParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                getPx(ORDER_DOWNLOAD_HEIGHT));
        mOrderDownloadTv.setLayoutParams(orderDownloadParams);
        // Depends on `setDownloadText` having already run from `createDownloadLayout`, which
        // `init` calls earlier.
        setOrderDownloadIsVisible();
        return mOrderDownloadTv;
    }

    /**
     * Depends on setDownloadText having already run. It hides the row when the button reads 立即打开
     * or the network is wifi or none.
     */
    private void setOrderDownloadIsVisible() {
        int networkType = NetworkUtils.getNetworkType();
        if (!mDownloadView.getText().equals(StringConstant.OPEN) && networkType != NetworkUtils.NET_WIFI && networkType != NetworkUtils.NET_NONE) {
            mOrderDownloadTv.setVisibility(VISIBLE);
        } else {
            mOrderDownloadTv.setVisibility(View.GONE);
        }
    }

    /**
     * Recomputes the label first, then the order row, because the row's visibility is derived from
     * the new label.
     */
    public void refresh() {
        setDownloadText();
        setOrderDownloadIsVisible();
    }

    /**
     * It is static, so it holds only the button and the handler, not the dialog view. Only error,
     * stop, progress and install change the label. The other callbacks do nothing.
     */
    static class MyDownloadStateListener implements DownloadStateListener {
        TextView mDownloadTextView;
        Handler mHandler;

        public MyDownloadStateListener (TextView downloadTextView, Handler handler){
            mDownloadTextView = downloadTextView;
            mHandler = handler;
        }

        @Override
        public void onDownloadState(String trackType) {

        }

        @Override
        public void onDownloadError(DownloadItem downloadItem, int error, String desc) {
            // A failed download falls back to the resume label, so the next click in `onClick`
            // restarts it through the `CONTINUE_DOWNLOAD` case.
            DownloadUtil.freshButtonText(mDownloadTextView, StringConstant.CONTINUE_DOWNLOAD, mHandler);
        }

        @Override
        public void onDownloadStart(DownloadItem di) {

        }

        @Override
        public void onDownloading(DownloadItem di) {
            DownloadUtil.freshButtonText(mDownloadTextView, StringConstant.DOWNLOADING, mHandler);
        }

        @Override
        public void onDownloaded(DownloadItem di) {

        }

        @Override
        public void onInstalled(DownloadItem downloadItem) {
            // After install the label becomes `OPEN`, which routes the next click to the launch
            // branch.
            DownloadUtil.freshButtonText(mDownloadTextView, StringConstant.OPEN, mHandler);
        }

        @Override
        public void onOpened(DownloadItem downloadItem) {

        }

        @Override
        public void onDownloadStop(DownloadItem downloadItem) {
            DownloadUtil.freshButtonText(mDownloadTextView, StringConstant.CONTINUE_DOWNLOAD, mHandler);
        }
    }

    private void setListener(DownloadItem downloadItem) {
        // Binds progress updates to `mDownloadView`, replacing any listener the item held through
        // `setListener`.
        downloadItem.setListener(new MyDownloadStateListener(mDownloadView, mHandler));
    }

    @Override
    public void onClick(View view) {
        // Views without a String tag, such as the close image, skip all download handling but
        // still dismiss.
        if (view.getTag() instanceof String) {
            String tag = (String) view.getTag();
            DownloadItem downloadItem = null;
            switch (tag) {
                case TAG_DOWNLOAD:
                    // The action is chosen from the visible label, so the label must stay one of
                    // the `StringConstant` values. The `DOWNLOADING` label matches no case, so a
                    // click during download only dismisses the dialog.
                    String textStr = mDownloadView.getText().toString();
                    int networkType = NetworkUtils.getNetworkType();
                    // Start type is START_DOWNLOAD_WIF on wifi and START_DOWNLOAD_4G on any other network,
                    // including none. The order row always uses START_DOWNLOAD_ORDER.
                    int downloadType = ConstantPool.DownloadType.START_DOWNLOAD_WIF;
                    if (networkType != NetworkUtils.NET_WIFI) {
                        downloadType = ConstantPool.DownloadType.START_DOWNLOAD_4G;
                    }
                    switch (textStr) {
                        case StringConstant.CLICK_DOWNLOAD:
                        case StringConstant.DOWNLOAD_4G:
                        case StringConstant.CONTINUE_DOWNLOAD:
                            downloadItem = createDownloadItem(downloadType);
                            // The label switches to downloading before the manager is called, so a
                            // second tap in the same frame falls through to no action.
                            DownloadUtil.freshButtonText(mDownloadView, StringConstant.DOWNLOADING, mHandler);
                            DownLoadManager.getInstance(mContext).downloadWithShow(downloadItem);
                            break;
                        case StringConstant.OPEN:
                            if (downloadItem == null) {
                                downloadItem = createDownloadItem(downloadType);
                            }
                            String bundle = mGameExtra.bundle;
                            // Install state is checked again at click time. The app may have been
                            // removed since the label read `OPEN`, and in that case the download
                            // is started instead.
                            if (DownLoadManager.getInstance(mContext).isAppInstalled(bundle)) {
                                // Records a launch event for the item before opening the app
                                // through its deeplink and package name.
                                DownLoadManager.getInstance(mContext).onDownloadState(downloadItem,
                                        DownloadDBHelper.LAUNCH_TRACKER);
                                DownLoadManager.getInstance(mContext).openApp(downloadItem.getDeeplink(), bundle, -1);
                            } else {
                                DownLoadManager.getInstance(mContext).downloadWithShow(downloadItem);
                            }
                            break;
                    }
                    break;
                // The reserve row always uses the order start type, whatever the current network.
                case TAG_ORDER_DOWNLOAD:
                    downloadItem = createDownloadItem(ConstantPool.DownloadType.START_DOWNLOAD_ORDER);
                    DownLoadManager.getInstance(mContext).downloadWithShow(downloadItem);
                    break;
            }
        }
        // Runs for every click, tagged or not, so each click closes the dialog.
        mDialog.dismiss();
    }

    /**
     * Each call builds a fresh item from `mAd` and binds it to this button's listener, so the
     * label follows that item's progress.
     */
    public DownloadItem createDownloadItem(int downloadType) {
        DownloadItem downloadItem = DownloadUtil.createDownloadItem(mAd);
        downloadItem.setStartDownloadType(downloadType);
        setListener(downloadItem);
        return downloadItem;
    }

    /**
     * Any decode or set failure is printed and swallowed, leaving the view without a background
     * rather than aborting layout.
     */
    private void setViewBackgroundByFileName(View view, String fileName) {
        try {
            DrawableUtils.setBackgroundByVersion(view, DrawableUtils.decodeDrawableFromAsset(mContext, fileName));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Text size uses the `COMPLEX_UNIT_DIP` unit, so it does not follow the user's font scale as
     * sp would.
     */
    private TextView createTextView(String title, int textColor, int textSize) {
        TextView textView = new TextView(mContext);
        textView.setText(title);
        textView.setTextColor(textColor);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
        textView.setMaxLines(2);
        textView.setEllipsize(TextUtils.TruncateAt.END);
        return textView;
    }

    /**
     * All dp dimensions in this class pass through here, resolved against `mContext`.
     */
    private int getPx(float dip) {
        return UIUtils.dip2px(mContext, dip);
    }
}
