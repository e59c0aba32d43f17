/*
 * Draws the orange pill-shaped download button behind the text, and darkens it while pressed. The
 * pill is two circles joined by a rectangle. Its right end is computed from the screen width, not
 * the view width.
 */
package com.obtatec.ad.sdkbase.core.adproxy;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.widget.TextView;

import com.obtatec.ad.sdkbase.common.utils.UIUtils;

/**
 * 下载按钮
 */
public class DownloadView extends TextView {
    private static final int MARGIN_RIGHT = 51;
    private static final int CIRCLE = 24;
    private static final int NOMAL_COLOR = Color.parseColor("#ff9000");
    private static final int PRESS_COLOR = Color.parseColor("#f17D00");
    private int mScreenWidth;
    private Paint mPaint;
    private int mCurrentColor = NOMAL_COLOR;
    private Context mContext;

    public DownloadView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public DownloadView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public DownloadView(Context context) {
        super(context);
        init(context);
    }

    /**
     * Casts the context to `Activity` to read the screen width, so constructing this with a
     * non-Activity context throws `ClassCastException`.
     */
    private void init(Context context) {
        mContext = context;
        DisplayMetrics dm = new DisplayMetrics();
        ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(dm);
        mScreenWidth = dm.widthPixels;
        mPaint = new Paint();
    }

    /**
     * For example, if 24 dp is 72 px and 126 dp is 378 px on a 1080 px screen, the pill spans from
     * x 0 to 774 px, with circle centres at 72 and 702. `super.onDraw` runs last so the text
     * paints over the shape.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        mPaint.setColor(mCurrentColor);
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setAntiAlias(true);

        canvas.drawCircle(UIUtils.dip2px(mContext, CIRCLE), UIUtils.dip2px(mContext, CIRCLE),
                UIUtils.dip2px(mContext, CIRCLE), mPaint);
        canvas.drawRect(new Rect(UIUtils.dip2px(mContext, CIRCLE), 0,
                mScreenWidth - UIUtils.dip2px(mContext, CIRCLE + MARGIN_RIGHT * 2),
                UIUtils.dip2px(mContext, CIRCLE * 2)), mPaint);
        canvas.drawCircle(mScreenWidth - UIUtils.dip2px(mContext, CIRCLE + MARGIN_RIGHT * 2),
                UIUtils.dip2px(mContext, CIRCLE), UIUtils.dip2px(mContext, CIRCLE), mPaint);

        super.onDraw(canvas);
    }

    /**
     * Down sets the pressed colour, and up, cancel or outside restores the normal one. It redraws
     * on every event and returns the super result, so click handling still fires.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mCurrentColor = PRESS_COLOR;
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_OUTSIDE:
            case MotionEvent.ACTION_UP:
                mCurrentColor = NOMAL_COLOR;
                break;
            default:
                break;
        }
        invalidate();
        return super.onTouchEvent(event);
    }
}
