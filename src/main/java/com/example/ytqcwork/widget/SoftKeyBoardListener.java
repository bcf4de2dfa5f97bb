/*
 * Watches global layout passes of the activity's decor view and compares the visible window height
 * with a stored baseline. The first pass only records the baseline. Changes of 200 px or less are
 * ignored and leave the baseline unchanged. Larger changes are reported as show or hide and then
 * become the new baseline.
 */
package com.example.ytqcwork.widget;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

/**
 * Detects the soft keyboard from the visible height of the decor view: a drop of more than 200 px
 * is reported as shown, a rise of more than 200 px as hidden.
 */
public class SoftKeyBoardListener {

    private static final int THRESHOLD = 200;

    private final View rootView;
    private int rootViewVisibleHeight;
    /**
     * The listener may be set at any time after construction. Large changes seen before then still
     * move the baseline but are not reported.
     */
    private OnSoftKeyBoardChangeListener onSoftKeyBoardChangeListener;

    public SoftKeyBoardListener(Activity activity) {
        rootView = activity.getWindow().getDecorView();
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect r = new Rect();
                rootView.getWindowVisibleDisplayFrame(r);
                int visibleHeight = r.height();
                // Zero means no baseline has been recorded yet.
                if (rootViewVisibleHeight == 0) {
                    rootViewVisibleHeight = visibleHeight;
                    return;
                }
                if (rootViewVisibleHeight == visibleHeight) {
                    return;
                }
                // For example, a drop from 1800 to 1000 is 800, which is more than 200, so
                // keyBoardShow(800) is called and the baseline becomes 1000.
                if (rootViewVisibleHeight - visibleHeight > THRESHOLD) {
                    if (onSoftKeyBoardChangeListener != null) {
                        onSoftKeyBoardChangeListener.keyBoardShow(rootViewVisibleHeight - visibleHeight);
                    }
                    rootViewVisibleHeight = visibleHeight;
                    return;
                }
                // A later rise back to 1800 gives keyBoardHide(800) and restores the baseline to
                // 1800.
                if (visibleHeight - rootViewVisibleHeight > THRESHOLD) {
                    if (onSoftKeyBoardChangeListener != null) {
                        onSoftKeyBoardChangeListener.keyBoardHide(visibleHeight - rootViewVisibleHeight);
                    }
                    rootViewVisibleHeight = visibleHeight;
                }
            }
        });
    }

    public void setOnSoftKeyBoardChangeListener(OnSoftKeyBoardChangeListener onSoftKeyBoardChangeListener) {
        this.onSoftKeyBoardChangeListener = onSoftKeyBoardChangeListener;
    }

    public interface OnSoftKeyBoardChangeListener {
        void keyBoardShow(int height);

        void keyBoardHide(int height);
    }
}
