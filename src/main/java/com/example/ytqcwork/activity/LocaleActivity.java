package com.example.ytqcwork.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import com.example.ytqcwork.widget.DialogModel;

/**
 * Base of the app's screens: sets the layout from getContentViewId, then runs initView, initData
 * and initEvent in that order. Subclasses override the hooks and call super.
 */
public abstract class LocaleActivity extends AppCompatActivity {

    protected Context mContext;
    private ProgressDialog mProgressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getContentViewId());
        // Set before initView, because some subclasses skip super.initView.
        mContext = this;
        initView();
        initData();
        initEvent();
    }

    /**
     * @return the layout of this screen
     */
    protected abstract int getContentViewId();

    /**
     * Binds the views of the layout.
     */
    protected void initView() {
    }

    /**
     * Loads the screen's data; the views are bound already.
     */
    protected void initData() {
    }

    /**
     * Sets the listeners; may be called again to reload.
     */
    protected void initEvent() {
    }

    /**
     * For the dialog-like windows: width = screen width x widthRatio.
     */
    protected void setWindow(float widthRatio) {
        Window window = getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        params.width = (int) (DialogModel.getScreenWidth(this) * widthRatio);
        window.setAttributes(params);
    }

    /**
     * A single dialog is reused. It is dismissed before showing again so a new message replaces
     * the old one.
     */
    protected void showProgressDialog(String msg) {
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(this);
        }

        if (mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }

        mProgressDialog.setMessage(msg);
        mProgressDialog.show();
    }

    protected void hideProgressDialog() {
        // Does nothing if no progress dialog was ever created.
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
    }
}
