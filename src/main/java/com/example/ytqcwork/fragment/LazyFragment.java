package com.example.ytqcwork.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.example.ytqcwork.R;

import java.io.File;

/**
 * Base of the screens hosted by DetailActivity. The view is inflated from getContentViewId, then
 * initView, initData and initEvent run once, as soon as the view exists. DetailActivity shows one
 * fragment at a time with replace, so every fragment that is created also gets its initData, which
 * the subclasses' onPause and onDestroy rely on.
 */
public abstract class LazyFragment extends Fragment {

    /** The host activity, set in onAttach; it builds dialogs, popups and intents. */
    protected Context mContext;
    private TextView tv_title;
    private ProgressDialog mProgressDialog;
    /**
     * The photo a screen's camera is writing. It is kept in the saved state, because the activity
     * may be recreated while the camera is open.
     */
    protected File saveFile;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null && savedInstanceState.containsKey("save_file")) {
            saveFile = new File(savedInstanceState.getString("save_file"));
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        if (saveFile != null) {
            outState.putString("save_file", saveFile.getPath());
        }
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        mContext = getActivity();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(getContentViewId(), container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initView(view);
        initData();
        initEvent();
    }

    /**
     * @return the layout of this screen
     */
    protected abstract int getContentViewId();

    /**
     * Binds the views; the base binds the title bar's tv_title if the layout has one.
     */
    protected void initView(View view) {
        tv_title = view.findViewById(R.id.tv_title);
    }

    /**
     * Loads the screen's data; the views are bound already.
     */
    protected void initData() {
    }

    /**
     * Sets the listeners, after initData.
     */
    protected void initEvent() {
    }

    /**
     * Shows the title in the fragment's own title bar; a null title shows nothing.
     */
    protected void setTitle(String title) {
        if (tv_title != null) {
            tv_title.setText(title);
        }
    }

    /**
     * A single dialog is reused. It is dismissed before showing again so a new message replaces
     * the old one.
     */
    protected void showProgressDialog(String msg) {
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(mContext);
        }

        if (mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }

        mProgressDialog.setMessage(msg);
        mProgressDialog.show();
    }

    protected void hideProgressDialog() {
        // Does nothing if no progress dialog was ever created; safe to call twice.
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }

    @Override
    public void onDestroyView() {
        hideProgressDialog();
        super.onDestroyView();
    }
}
