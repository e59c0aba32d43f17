/*
 * Colours an Activity's status bar and, when the colour is light, requests dark status-bar icons.
 * toGrey and isLightTheme decide lightness by comparing a weighted grey value with a fixed
 * threshold.
 */
package com.obtatec.ad.sdkbase.common.utils;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import java.lang.reflect.Method;

public class StatusBarUtil {
    private static final int LIGHT_THEME_GREY_THRESHOLD = 204;

    /**
     * Does nothing unless context is an Activity. The colour is applied through reflection, so a
     * Window without setStatusBarColor only prints the exception. setSystemUiVisibility replaces
     * the whole flag set, so for a dark colour the earlier VISIBLE call leaves the light-bar flag
     * off.
     */
    public static void setStatusBarColor(Context context, int color) {
        if (context instanceof Activity) {
            Window window = ((Activity) context).getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            // 设置系统状态栏处于可见状态
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
            
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            // 设置状态栏的颜色
            try {
                Method method = window.getClass().getMethod(
                        "setStatusBarColor", int.class);
                if (method != null) {
                    method.invoke(window, color);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (isLightTheme(color)) {
                window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            }
        }
    }

    /**
     * The weights 38, 75 and 15 add to 128, so the shift by 7 divides by 128 and keeps the result
     * in 0..255; alpha is ignored. For example, 0xFFCCCCCC gives (204*128)>>7 = 204, which
     * isLightTheme does not count as light because it needs more than 204.
     */
    private static int toGrey(int rgbValues) {
        int blue = (rgbValues & 0x000000FF) >> 0;
        int green = (rgbValues & 0x0000FF00) >> 8;
        int red = (rgbValues & 0x00FF0000) >> 16;
        return (red * 38 + green * 75 + blue * 15) >> 7;
    }

    private static boolean isLightTheme(int color) {
        return toGrey(color) > LIGHT_THEME_GREY_THRESHOLD;
    }
}
