/*
 * A frame layout that, when it is detached from its window, removes each direct WebView child,
 * clears its download listener and destroys it, so the WebView is released together with the
 * container. Only direct children are checked; WebViews nested deeper are left as they are.
 */
package com.obtatec.ad.sdkbase.core.loopweb;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;

/**
 * 装载Webview的容器类，用于在脱层时释放Webview
 */
public class WebviewContainer extends FrameLayout {

    public WebviewContainer(Context context) {
        super(context);
    }

    public WebviewContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WebviewContainer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDetachedFromWindow() {
        int childCount = getChildCount();
        // From the last child back, so removing one does not shift the children still to visit.
        for(int i = childCount - 1; i >= 0; i--) {
            View childView = getChildAt(i);
            if(childView instanceof WebView) {
            	WebView webView = (WebView) childView;
                // The WebView is taken out of the hierarchy before destroy, because a WebView
                // should not be destroyed while still attached.
                removeView(webView);
                webView.setDownloadListener(null);
                webView.destroy();
            }
        }
        super.onDetachedFromWindow();
    }

}
