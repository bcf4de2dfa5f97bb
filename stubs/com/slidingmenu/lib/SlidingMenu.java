/*
 * Stand-in for the SlidingMenu library (package com.slidingmenu.lib). No package registry serves
 * that library, so this file provides the members the app calls (see PrimaryActivity), with the
 * library's names and constants. It is a real ViewGroup: attachToActivity moves the activity's
 * content into it, setMenu adds the menu beside the content, and showMenu/showContent/toggle switch
 * between them. Gestures, shadows, fading, scroll scaling and canvas transforms only change the
 * animation in the library; here they are stored and not applied.
 */
package com.slidingmenu.lib;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {

    /** Menu on the left of the content (the only mode this stand-in supports). */
    public static final int LEFT = 0;

    /** Swipe anywhere on the content opens the menu (stored only). */
    public static final int TOUCHMODE_FULLSCREEN = 1;

    /** attachToActivity: wrap the whole window (title bar included). */
    public static final int SLIDING_WINDOW = 0;
    /** attachToActivity: wrap only the activity's content view. */
    public static final int SLIDING_CONTENT = 1;

    /**
     * Draws the menu while it opens; percentOpen goes from 0 (closed) to 1 (open).
     */
    public interface CanvasTransformer {
        void transformCanvas(Canvas canvas, float percentOpen);
    }

    /** Holds the menu view; drawn under the content, which moves aside while the menu shows. */
    private final FrameLayout mViewBehind;
    /** Holds the activity's former content. */
    private final FrameLayout mViewAbove;

    private int mMode = LEFT;
    /** Width of the menu in pixels; -1 until set, then the screen width minus the offset. */
    private int mBehindWidth = -1;
    private boolean mMenuShowing = false;

    // Animation-only settings, kept so that callers can set them.
    private int mShadowWidth;
    private float mFadeDegree;
    private int mTouchModeAbove;
    private float mBehindScrollScale;
    private CanvasTransformer mTransformer;

    public SlidingMenu(Context context) {
        super(context);
        mViewBehind = new FrameLayout(context);
        mViewAbove = new FrameLayout(context);
        // The menu is added first so that it lies under the content.
        addView(mViewBehind, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT,
                Gravity.START));
        addView(mViewAbove, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        mViewBehind.setVisibility(View.GONE);
    }

    public void setMode(int mode) {
        if (mode != LEFT) {
            throw new IllegalStateException("This SlidingMenu stand-in supports only LEFT");
        }
        mMode = mode;
    }

    public void setShadowWidthRes(int resId) {
        mShadowWidth = getResources().getDimensionPixelSize(resId);
    }

    /**
     * The content keeps this much of the screen while the menu shows, so the menu width is the
     * screen width minus the offset.
     */
    public void setBehindOffsetRes(int resId) {
        int offset = getResources().getDimensionPixelSize(resId);
        setBehindWidth(getResources().getDisplayMetrics().widthPixels - offset);
    }

    public void setBehindWidth(int width) {
        mBehindWidth = width;
        LayoutParams lp = (LayoutParams) mViewBehind.getLayoutParams();
        lp.width = width;
        mViewBehind.setLayoutParams(lp);
        updatePosition();
    }

    public void setFadeDegree(float degree) {
        mFadeDegree = degree;
    }

    public void setTouchModeAbove(int mode) {
        mTouchModeAbove = mode;
    }

    public void setBehindScrollScale(float scale) {
        mBehindScrollScale = scale;
    }

    public void setBehindCanvasTransformer(CanvasTransformer transformer) {
        mTransformer = transformer;
    }

    /**
     * Moves the activity's content (SLIDING_CONTENT) or the whole window's view
     * (SLIDING_WINDOW) into this view and puts this view in its place. Views of both the content
     * and the menu are then found through Activity.findViewById.
     */
    public void attachToActivity(Activity activity, int slideStyle) {
        if (slideStyle != SLIDING_WINDOW && slideStyle != SLIDING_CONTENT) {
            throw new IllegalArgumentException("slideStyle must be SLIDING_WINDOW or SLIDING_CONTENT");
        }
        if (getParent() != null) {
            throw new IllegalStateException("This SlidingMenu is already attached");
        }
        ViewGroup host;
        if (slideStyle == SLIDING_WINDOW) {
            host = (ViewGroup) activity.getWindow().getDecorView();
        } else {
            host = activity.findViewById(android.R.id.content);
        }
        while (host.getChildCount() > 0) {
            View child = host.getChildAt(0);
            host.removeViewAt(0);
            mViewAbove.addView(child);
        }
        host.addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /** Sets the view shown as the menu, replacing any earlier one. */
    public void setMenu(View view) {
        mViewBehind.removeAllViews();
        mViewBehind.addView(view, new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT));
    }

    /** Shows the menu; the content moves aside by the menu width. */
    public void showMenu() {
        mMenuShowing = true;
        updatePosition();
    }

    /** Hides the menu; the content fills the view again. */
    public void showContent() {
        mMenuShowing = false;
        updatePosition();
    }

    public void toggle() {
        if (mMenuShowing) {
            showContent();
        } else {
            showMenu();
        }
    }

    public boolean isMenuShowing() {
        return mMenuShowing;
    }

    private void updatePosition() {
        if (mMenuShowing) {
            mViewBehind.setVisibility(View.VISIBLE);
            int width = mBehindWidth >= 0 ? mBehindWidth
                    : getResources().getDisplayMetrics().widthPixels;
            mViewAbove.setTranslationX(width);
        } else {
            mViewBehind.setVisibility(View.GONE);
            mViewAbove.setTranslationX(0);
        }
    }
}
