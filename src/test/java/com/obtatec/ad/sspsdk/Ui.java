package com.obtatec.ad.sspsdk;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.obtatec.ad.stub.AdServerStub;

import java.time.Duration;

/** What a person does and sees: the views on screen, a tap, the time going by. */
final class Ui {
    private Ui() {
    }

    static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Draws the view as the screen would; returns the colour at (x, y). */
    static int draw(View view, int x, int y) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap.getPixel(x, y);
    }

    static void tap(View view, int x, int y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper's clock on to the given time (SystemClock.uptimeMillis). */
    static void advanceTo(long uptime) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(0, uptime - SystemClock.uptimeMillis())));
    }

    /** How many ad requests for the slot the stand-in got. */
    static int getads(String slot) {
        int n = 0;
        synchronized (AdServerStub.received) {
            for (String line : AdServerStub.received) {
                if (line.startsWith("GET /v1.1/getad") && line.contains("\"adslot_id\":\"" + slot + "\"")) {
                    n++;
                }
            }
        }
        return n;
    }
}
