/*
 * Builds, entirely in code, a vertical dialog body: a title, a message block, a thin divider and a
 * bottom row of two tappable text buttons split by a vertical divider. Every constructor funnels
 * into init, which sets the layout and background and then adds the children in top-to-bottom
 * order. Sizes are written as dp-style constants and converted by getPx. Text comes from
 * ConstantPool.DialogTextConfig and StringConstant. The two buttons are kept in fields so outside
 * code can fetch them through getNegativeView and getPositiveView.
 */
package com.obtatec.ad.sdkbase.core.adproxy;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obtatec.ad.sdkbase.common.ConstantPool;
import com.obtatec.ad.sdkbase.common.utils.DrawableUtils;
import com.obtatec.ad.sdkbase.common.utils.StringConstant;
import com.obtatec.ad.sdkbase.common.utils.UIUtils;

public class FlowTipDialogView extends LinearLayout {
    /**
     * Set first in init; getPx, createLine and createTextView all read it, so nothing may build
     * children before it is assigned.
     */
    private Context mContext;

    private static final int TEXT_TITLE_SIZE = 18;
    private static final int TEXT_MESSAGE_OR_BUTTOM_SIZE = 15;

    /**
     * Overall height in dp and public, unlike the other sizes. The children add up to 48 + 100 +
     * 0.67 + 52 = 200.67 dp, which leaves about 9 dp spare.
     */
    public static final int DIALOG_HEIGHT = 210;
    private static final int TITLE_HEIGHT = 48;
    private static final int TITLE_PADDING_LEFT = 30;
    private static final int TITLE_PADDING_TOP = 26;
    private static final int TITLE_PADDING_RIGHT = 0;
    private static final int TITLE_PADDING_BUTTOM = 0;
    private static final int MESSAGE_HEIGHT = 100;
    private static final int MESSAGE_PADDING_LEFT = 30;
    private static final int MESSAGE_PADDING_TOP = 10;
    private static final int MESSAGE_PADDING_RIGHT = 30;
    private static final int MESSAGE_PADDING_BUTTOM = 0;
    private static final int NOMAL_PADDING = 0;
    private static final int BUTTOM_HEIGHT = 52;
    private static final int TITLE_COLOR = Color.parseColor("#ff9000");
    private static final int MESSAGE_COLOR = Color.parseColor("#cc000000");
    private static final String DIALOG_BACKGROUND_NAME = "dialog.9";
    /**
     * Divider thickness in dp, used as the height of the horizontal divider and as the width of
     * the vertical one. It is fractional, which is why getPx takes a float.
     */
    private static final float LINE_HEIGHT_OR_WIDTH = 0.67f;
    private static final int LINE_COLOR = Color.parseColor("#33828282");
    private TextView mNegativeView;
    private TextView mPositiveView;

    public FlowTipDialogView(Context context) {
        super(context);
        init(context);
    }

    public FlowTipDialogView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    @SuppressLint("NewApi")
    public FlowTipDialogView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        mContext = context;
        setOrientation(LinearLayout.VERTICAL);
        setLayoutParams(new LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, getPx(DIALOG_HEIGHT)));
        setBackground();
        // TITLE_PADDING_RIGHT is passed without conversion; it is 0, so the dp-to-pixel step would
        // change nothing.
        TextView titleTextView = createTextView(ConstantPool.DialogTextConfig.title, TITLE_COLOR, TEXT_TITLE_SIZE, new LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, getPx(TITLE_HEIGHT)), getPx(TITLE_PADDING_LEFT), getPx(TITLE_PADDING_TOP), TITLE_PADDING_RIGHT, getPx(TITLE_PADDING_BUTTOM));
        TextView messageTextView = createTextView(ConstantPool.DialogTextConfig.message, MESSAGE_COLOR, TEXT_MESSAGE_OR_BUTTOM_SIZE, new LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, getPx(MESSAGE_HEIGHT)), getPx(MESSAGE_PADDING_LEFT), getPx(MESSAGE_PADDING_TOP), getPx(MESSAGE_PADDING_RIGHT), NOMAL_PADDING);
        // In this vertical layout the add order is the on-screen order: title, message, divider,
        // buttons.
        addView(titleTextView);
        addView(messageTextView);
        addView(createLine(new LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, getPx(LINE_HEIGHT_OR_WIDTH))));
        addView(createButtomLayout());
    }

    private View createLine(LayoutParams layoutParams) {
        LinearLayout line = new LinearLayout(mContext);
        line.setLayoutParams(layoutParams);
        line.setBackgroundColor(LINE_COLOR);
        return line;
    }

    private void setBackground() {
        try {
            // Any failure while loading the asset is printed and swallowed, so the view still
            // builds, just without the custom background.
            DrawableUtils.setBackgroundByVersion(this, DrawableUtils.decodeDrawableFromAsset(mContext, DIALOG_BACKGROUND_NAME));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private LinearLayout createButtomLayout() {
        LinearLayout buttomLayout = new LinearLayout(mContext);
        buttomLayout.setOrientation(LinearLayout.HORIZONTAL);
        LayoutParams params = new LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, getPx(BUTTOM_HEIGHT));
        // The same params object is given to both buttons, so each gets weight 1.0 and the full
        // row height. The divider between them has a fixed width.
        params.weight = 1.0f;
        mNegativeView = createTextView(StringConstant.ORDER_WIFI_DOWNLOAD, MESSAGE_COLOR, TEXT_MESSAGE_OR_BUTTOM_SIZE, params, NOMAL_PADDING, NOMAL_PADDING, NOMAL_PADDING, NOMAL_PADDING);
        mNegativeView.setGravity(Gravity.CENTER);
        mPositiveView = createTextView(StringConstant.CLICK_DOWNLOAD, TITLE_COLOR, TEXT_MESSAGE_OR_BUTTOM_SIZE, params, NOMAL_PADDING, NOMAL_PADDING, NOMAL_PADDING, NOMAL_PADDING);
        mPositiveView.setGravity(Gravity.CENTER);
        buttomLayout.addView(mNegativeView);
        LayoutParams lineParams = new LayoutParams(getPx(LINE_HEIGHT_OR_WIDTH), android.view.ViewGroup.LayoutParams.MATCH_PARENT);
        buttomLayout.addView(createLine(lineParams));
        buttomLayout.addView(mPositiveView);
        return buttomLayout;
    }

    private TextView createTextView(String title, int textColor, int textSize,
                                    LayoutParams layoutParams, int paddingLeft, int paddingTop, int paddingRight, int paddingBottom) {
        TextView textView = new TextView(mContext);
        textView.setText(title);
        textView.setTextColor(textColor);
        // Sizes are set in dip, not sp, so the system font scale setting does not enlarge this
        // text.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
        textView.setLayoutParams(layoutParams);
        textView.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
        return textView;
    }

    /**
     * Returns the left button made in createButtomLayout; it is non-null once any constructor has
     * finished.
     */
    public View getNegativeView() {
        return mNegativeView;
    }

    public View getPositiveView() {
        return mPositiveView;
    }

    /**
     * Converts a dp size to whole pixels through UIUtils.dip2px, using the context saved in init.
     */
    private int getPx(float dip) {
        return UIUtils.dip2px(mContext, dip);
    }
}
