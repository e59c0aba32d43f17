/*
 * Shows a BrowserPagNative page in a full-screen AlertDialog, optionally as a system alert window,
 * and reports the page's state to an optional ClickAdStateChangListener. The constructor builds
 * the page and the dialog, load shows them for a URL, and any dismissal destroys the page. The
 * listener hears STATE_WEB_OPEN on show, load start and load finish from the page, and
 * STATE_WEB_CLOASE on dismissal. The back key is swallowed, so the dialog closes through the
 * page's close button or through a dismissal made elsewhere.
 */
package com.obtatec.ad.sdkbase.core.loopweb;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.obtatec.ad.sdkbase.common.listeners.ClickAdStateChangListener;

@TargetApi(16)
public class BrowserDialog implements BrowserPagNative.BrowserPageStateListener, DialogInterface.OnKeyListener,
        DialogInterface.OnDismissListener, DialogInterface.OnShowListener {

    /**
     * Created once per dialog and destroyed in onDismiss.
     */
    private BrowserPagNative pagNative;
    private AlertDialog dialog;
    private ClickAdStateChangListener listener;
    private Context mCx;

    public BrowserDialog(Context cx) {
        this.mCx = cx;
        init();
    }

    /**
     * If creation throws, dialog stays null and load does nothing.
     */
    private void init() {
        try {
            pagNative = new BrowserPagNative(mCx, this, null);
            dialog = new AlertDialog.Builder(mCx).create();
            dialog.setOnKeyListener(this);
            dialog.setOnShowListener(this);
            dialog.setOnDismissListener(this);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    public void load(String click_url, boolean isSys) {
        // A dialog cannot be shown for an activity that is finishing, so the call is ignored.
        if (mCx != null && mCx instanceof Activity) {
            if (((Activity) mCx).isFinishing()) {
                return;
            }
        }
        if (dialog != null && !dialog.isShowing()) {
            Window dialogWindow = dialog.getWindow();
            if (isSys) {
                // Must be set before show; this window type also needs the system alert window
                // permission.
                dialogWindow.setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
            }

            if (dialog != null && !dialog.isShowing()) {
                dialog.show();
                dialogWindow = dialog.getWindow();
                // Size is set after show so that the full-screen width and height apply to the
                // window the dialog actually uses.
                WindowManager.LayoutParams lp = dialogWindow.getAttributes();
                lp.width = WindowManager.LayoutParams.FILL_PARENT;
                lp.height = WindowManager.LayoutParams.FILL_PARENT;
                dialogWindow.setAttributes(lp);
                // Dismissing here still triggers onDismiss, so the listener gets the close state
                // and the page is destroyed.
                if (pagNative.getWebPage() == null) {
                    dialog.dismiss();
                    return;
                }
                dialog.setContentView(pagNative.getWebPage(), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
                        ViewGroup.LayoutParams.FILL_PARENT));
                // allow the web page to receive focus and show the soft keyboard
                dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
                // Asks for the soft keyboard to be visible when the dialog window takes focus.
                dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                pagNative.loadUrl(click_url);
            }
        }
    }

    public void setWebPagLisener(ClickAdStateChangListener listener) {
        this.listener = listener;
    }

    @Override
    public void onShow(DialogInterface dialog) {
        if (listener != null) {
            listener.onClickAdStateChang(ClickAdStateChangListener.STATE_WEB_OPEN);
        }
    }

    @Override
    public void onDownLoadChange(int dState, String pkg) {

    }

    @Override
    public void onWebStartLoad() {
        if (listener != null) {
            listener.onClickAdStateChang(ClickAdStateChangListener.STATE_WEB_START_LOAD);
        }
    }

    @Override
    public void onWebLoadFinish() {
        if (listener != null) {
            listener.onClickAdStateChang(ClickAdStateChangListener.STATE_WEB_LOAD_FINISH);
        }
    }

    @Override
    public void onCloseBtnClick() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        if (listener != null) {
            listener.onClickAdStateChang(ClickAdStateChangListener.STATE_WEB_CLOASE);
        }
        // Runs on every dismissal, including the early one in load when there is no page.
        pagNative.destroy();
    }

    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        // Consumes only the key-up of back, so the dialog's default cancel-on-back never runs; the
        // key-down and other keys go on to normal handling.
        return keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP;
    }
}
