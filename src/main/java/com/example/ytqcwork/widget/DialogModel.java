/*
 * Static helpers that build AlertDialogs from custom layouts, connect their buttons to a caller's
 * listener and size each window to three quarters of the screen width. showDialog shows a message
 * with up to two buttons. showDialogByET replaces the message with a text field and passes the
 * typed text to the callbacks. Each method follows the same order: inflate the layout, fill it and
 * attach listeners, create and show the dialog, then adjust its window. getScreenWidth is a
 * separate width lookup that works differently on newer and older Android versions.
 */
package com.example.ytqcwork.widget;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Insets;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.WindowMetrics;
import android.widget.EditText;
import android.widget.TextView;

import com.example.ytqcwork.R;

/**
 * Everything is static. Each call keeps its dialog in a local holder, so a button closes the
 * dialog it belongs to even when another one has been shown since.
 */
@SuppressLint("StaticFieldLeak")
public class DialogModel {

    /**
     * Builds the dialog from custom_alert_dialog. If message is empty, the layout's own text
     * stays. If agree is empty, the positive view keeps its layout text and gets no listener. If
     * no is empty, the negative view and divider keep their layout visibility. clickListener must
     * be non-null whenever a label is given, because the handlers call it without checking.
     */
    public static void showDialog(Context context, CharSequence message, CharSequence agree, CharSequence no, final CustomClickListener clickListener) {

        @SuppressLint("InflateParams") View view = LayoutInflater.from(context).inflate(R.layout.custom_alert_dialog, null);
        final AlertDialog[] shown = new AlertDialog[1];

        TextView tvMessage = view.findViewById(R.id.message);

        if (!TextUtils.isEmpty(message)) tvMessage.setText(message);

        TextView tvNo = view.findViewById(R.id.negative);
        View divider = view.findViewById(R.id.view_m);
        if (!TextUtils.isEmpty(no)) {
            tvNo.setVisibility(View.VISIBLE);
            divider.setVisibility(View.VISIBLE);
            tvNo.setText(no);
            tvNo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The callback runs first and cancel then closes the dialog, so a callback
                    // that throws leaves the dialog open.
                    clickListener.clickNegative();
                    shown[0].cancel();
                }
            });
        }
        TextView tvAgree = view.findViewById(R.id.positive);
        if (!TextUtils.isEmpty(agree)) {
            tvAgree.setText(agree);
            tvAgree.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    clickListener.clickPositive();
                    shown[0].cancel();
                }
            });
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.StyleDialog);
        builder.setView(view);
        builder.setCancelable(true);
        // The holder is set before show, so a button click can only run after it holds this
        // dialog.
        AlertDialog alertDialog = shown[0] = builder.create();
        alertDialog.show();

        // The window is read after show(). A missing window or window service fails with an
        // AssertionError instead of being skipped.
        Window window = alertDialog.getWindow();
        if (window == null) throw new AssertionError();
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

        DisplayMetrics dm = new DisplayMetrics();
        if (windowManager == null) {
            throw new AssertionError();
        }
        windowManager.getDefaultDisplay().getMetrics(dm);
        int screenWidth = dm.widthPixels;

        // The width is divided before it is multiplied. For 1080 px: 1080/4 = 270, times 3 = 810.
        // For 1083 px the result is also 810 because the remainder is dropped. The height follows
        // the content.
        window.setLayout(screenWidth/4*3, ViewGroup.LayoutParams.WRAP_CONTENT);
        // A transparent window background leaves only the inflated layout's own drawing visible.
        window.setBackgroundDrawableResource(android.R.color.transparent);
    }

    /**
     * Follows the same flow as showDialog but uses custom_alert_et_dialog. message becomes the
     * input hint and title the heading. Both callbacks receive the typed text upper-cased with the
     * default locale, so "ab12" arrives as "AB12".
     */
    public static void showDialogByET(Context context, CharSequence title ,CharSequence message, CharSequence agree, CharSequence no, final InputClickListener clickListener) {

        @SuppressLint("InflateParams") View view = LayoutInflater.from(context).inflate(R.layout.custom_alert_et_dialog, null);
        final AlertDialog[] shown = new AlertDialog[1];

        EditText ed_input = view.findViewById(R.id.ed_input);

        if (!TextUtils.isEmpty(message)) ed_input.setHint(message);

        TextView tvTitle = view.findViewById(R.id.title);

        if (!TextUtils.isEmpty(title)) tvTitle.setText(title);

        TextView tvNo = view.findViewById(R.id.negative);
        View divider = view.findViewById(R.id.view_m);
        if (!TextUtils.isEmpty(no)) {
            tvNo.setVisibility(View.VISIBLE);
            divider.setVisibility(View.VISIBLE);
            tvNo.setText(no);
            tvNo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    clickListener.clickNegative(ed_input.getText().toString().toUpperCase());
                    shown[0].cancel();
                }
            });
        }
        TextView tvAgree = view.findViewById(R.id.positive);
        if (!TextUtils.isEmpty(agree)) {
            tvAgree.setText(agree);
            tvAgree.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    clickListener.clickPositive(ed_input.getText().toString().toUpperCase());
                    shown[0].cancel();
                }
            });
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.StyleDialog);
        builder.setView(view);
        builder.setCancelable(true);
        AlertDialog alertDialog = shown[0] = builder.create();
        alertDialog.show();
        Window window = alertDialog.getWindow();

        if (window == null) throw new AssertionError();
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

        DisplayMetrics dm = new DisplayMetrics();
        if (windowManager == null) {
            throw new AssertionError();
        }
        windowManager.getDefaultDisplay().getMetrics(dm);
        int screenWidth = dm.widthPixels;

        window.setLayout(screenWidth/4*3, ViewGroup.LayoutParams.WRAP_CONTENT);
        window.setBackgroundDrawableResource(android.R.color.transparent);

    }

    /**
     * On API 30 and later, returns the current window bounds minus the left and right system bar
     * insets, counted even while the bars are hidden. For example, 2400 px bounds with a 100 px
     * right bar give 2300. Older versions return the default display's widthPixels, which is also
     * the route the dialog methods above use inline.
     */
    public static int getScreenWidth(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowMetrics windowMetrics = activity.getWindowManager().getCurrentWindowMetrics();
            Insets insets = windowMetrics.getWindowInsets().getInsetsIgnoringVisibility(WindowInsets.Type.systemBars());
            return windowMetrics.getBounds().width() - insets.left - insets.right;
        } else {
            DisplayMetrics outMetrics = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
            return outMetrics.widthPixels;
        }
    }

    /**
     * Callbacks for showDialog. Each one runs just before its dialog is cancelled.
     */
    public interface CustomClickListener {
        void clickNegative();

        void clickPositive();
    }

    public interface InputClickListener {
        void clickNegative(String input);

        void clickPositive(String input);
    }

}
