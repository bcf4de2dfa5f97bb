/*
 * Shows a part-check list titled from the fragment arguments, and writes each edit a user makes on
 * a row back through PartCheckData. Loading runs on a background HandlerThread, where messages 11,
 * 0x16 and 0x0C all lead to getMainList. getMainList builds the adapter off the main thread and
 * posts it to the list view. A main-looper handler turns codes 0x3d, 0x3e and 0x5a into showing
 * the progress dialog, hiding it and showing a long toast. The arguments bundle is shared by both
 * threads and reused as the key carrier for every PartCheckData update.
 */
package com.example.ytqcwork.demo;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.example.ytqcwork.R;
import com.example.ytqcwork.adapter.CheckBoxAdapter;
import com.example.ytqcwork.adapter.PartCheckAdapter;
import com.example.ytqcwork.data.PartCheckData;
import com.example.ytqcwork.entity.CheckItemEntity;
import com.example.ytqcwork.entity.CheckedEntity;
import com.example.ytqcwork.fragment.LazyFragment;
import com.example.ytqcwork.models.BitmapModel;
import com.example.ytqcwork.models.LogModel;
import com.example.ytqcwork.models.PopupWindowModel;
import com.example.ytqcwork.models.ToastModel;

import java.io.File;
import java.util.List;

public class Test111Fragment extends LazyFragment {
    private static final String TAG = "YT**Test111Fragment";

    /**
     * Starts as the fragment arguments and is then filled with keys such as first_judge,
     * duty_grade, data_value and photo_code before each PartCheckData call, so earlier keys stay
     * in it for later calls. It is written on the main thread and read on the worker thread.
     */
    private Bundle mBundle;
    private TextView tv_title;
    private ListView lv_show;

    /**
     * Created and started in initThread and quit in onDestroy; childHandler runs its messages one
     * at a time on this thread's looper.
     */
    private HandlerThread handlerThread;
    private Handler childHandler;

    /**
     * Its path is compressed and stored as save_path when request 0x10 returns RESULT_OK.
     */
    private File saveFile;

    @Override
    protected int getContentViewId() {
        return R.layout.fragment_pcb;
    }

    @Override
    protected void initView(View view) {
        super.initView(view);
        // tv_title is read by initData and lv_show by getMainList, so both must be looked up
        // before those run.
        lv_show = view.findViewById(R.id.lv_show);
        tv_title = view.findViewById(R.id.tv_title);
    }

    @Override
    protected void initData() {
        super.initData();
        mBundle = getArguments();
        // The arguments must be present and carry a title, which fills the header.
        assert mBundle != null;
        tv_title.setText(mBundle.getString("title"));
        // The worker thread must be started before any message is sent; message 11 then triggers
        // the first list load off the main thread.
        initThread();
        childHandler.sendMessage(childHandler.obtainMessage(11));
    }

    private void initThread() {
        handlerThread = new HandlerThread("part");
        handlerThread.start();
        // The Callback returns false for every code, so Handler.handleMessage also runs; it is not
        // overridden here and does nothing.
        childHandler = new Handler(handlerThread.getLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message message) {
                // Once the activity is gone or finishing, queued work is dropped rather than
                // reloading data for a dead screen.
                if (getActivity() == null || getActivity().isFinishing()) {
                    return false;
                }
                switch (message.what) {
                    case 0x0C:
                        // The first judge picked in the popup is stored (changeList updates the
                        // rows) before the list is read again.
                        try {
                            PartCheckData.changeList(mContext, mBundle);
                        } catch (Exception e) {
                            LogModel.printLog(TAG, e);
                            // On a save failure the error is shown as a toast, and the list is
                            // still reloaded.
                            handler.sendMessage(handler.obtainMessage(0x5a, e.toString()));
                        }
                        getMainList();
                        break;
                    // 11 is the first load from initData; 0x16 comes from onActivityResult after
                    // request 0x100 succeeds.
                    case 11:
                    case 0x16:
                        getMainList();
                        break;
                    default:
                        break;
                }
                return false;
            }
        });
    }

    /**
     * Synchronized, so two loads never overlap. It shows the progress dialog, reads the rows and
     * builds the adapter on the calling thread, then posts setAdapter to the main thread. It
     * sleeps for a time that grows with the row count, then hides the dialog.
     */
    private synchronized void getMainList() {
        try {
            handler.sendMessage(handler.obtainMessage(0x3d));
            Context context = getActivity();
            List<CheckItemEntity> listMain = PartCheckData.getListMain(context, mBundle);
            LogModel.i(TAG,"childEntityList1:"+listMain.size());
            PartCheckAdapter adapter = new PartCheckAdapter(getActivity(), mBundle, listMain);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    LogModel.i(TAG,"getMainList");
                    lv_show.setAdapter(adapter);
                    disposeAdapter(adapter);
                }
            });
            // For 9 rows, i is 10 and the worker sleeps 1300 ms before hiding the dialog. Any
            // other worker messages wait behind this sleep.
            int i = listMain.size() + 1;
            Thread.sleep(i * 130);
            handler.sendMessage(handler.obtainMessage(0x3e));
        } catch (Exception e) {
            LogModel.printLog(TAG, e);
            handler.sendMessage(handler.obtainMessage(0x5a, e.toString()));
        } finally {
            // Runs on every path, so 0x3e is sent a second time after success and also after an
            // exception.
            handler.sendMessage(handler.obtainMessage(0x3e));
        }
    }

    /**
     * The callback gets the clicked view and that row's own bundle. It copies the needed row
     * values into mBundle and calls the PartCheckData update that matches the view id.
     */
    private void disposeAdapter(PartCheckAdapter adapter) {
        LogModel.i(TAG, "0002");
        adapter.setOnClickCallBack(new PartCheckAdapter.OnClickCallBack() {
            @Override
            public void onClick(View view, Bundle bundle) {
                switch (view.getId()) {
                    case R.id.first_judge:
                        // The value saved is whatever text the button shows when the popup closes.
                        PopupWindow popupWindow = PopupWindowModel.setPopupJudge(mContext, (Button) view);
                        final String main_item = bundle.getString("main_item");
                        LogModel.i(TAG, "main_item:" + main_item);
                        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                            @Override
                            public void onDismiss() {
                                LogModel.i(TAG, "first_judge");
                                String first_judge = ((Button) view).getText().toString();
                                mBundle.putString("first_item", main_item);
                                mBundle.putString("first_judge", first_judge);
                                LogModel.i(TAG, main_item + "," + first_judge);
                                // Unlike the other edits, the first judgement is saved on the
                                // worker thread, where case 0x0C also reloads the whole list.
                                childHandler.sendMessage(childHandler.obtainMessage(0x0C, mBundle));
                            }
                        });
                        break;
                    case R.id.duty_unit:
                        setPopupUtils((Button) view, mBundle);
                        break;
                    case R.id.second_judge:
                        PopupWindow popupWindowG = PopupWindowModel.setPopupJudge(mContext, (Button) view);
                        final String bad_code0 = bundle.getString("bad_coder");
                        LogModel.i(TAG, "bad_coder:" + bad_code0);
                        popupWindowG.setOnDismissListener(new PopupWindow.OnDismissListener() {
                            @Override
                            public void onDismiss() {
                                LogModel.i(TAG, "second_judge");
                                String second_value = ((Button) view).getText().toString();
                                LogModel.i(TAG, "second_value:" + second_value);
                                mBundle.putString("second_value", second_value);
                                // Saved directly on the main thread. Only an "N" answer refreshes
                                // the row, at the position the row put in second_position.
                                PartCheckData.upSecondJudge(mContext,mBundle);
                                if("N".equals(second_value)){
                                    int position = bundle.getInt("second_position");
                                    adapter.notifyPositionChange(lv_show,position);
                                }
                            }
                        });
                        break;
                    case R.id.duty_grade:
                        PopupWindow popupWindowB = PopupWindowModel.setPopupGrade(mContext, (Button) view);
                        popupWindowB.setOnDismissListener(new PopupWindow.OnDismissListener() {
                            @Override
                            public void onDismiss() {
                                LogModel.i(TAG, "duty_grade");
                                String duty_grade = ((Button) view).getText().toString();
                                LogModel.i(TAG, "duty_grade:" + duty_grade);
                                mBundle.putString("duty_grade", duty_grade);
                                // The grade is saved without refreshing the list.
                                PartCheckData.upDutyGrade(mContext, mBundle);
                            }
                        });
                        break;
                    case R.id.et_data:
                        // The row bundle supplies both the coder and the value; they are copied
                        // under the same keys before saving.
                        mBundle.putString("data_coder", bundle.getString("data_coder"));
                        mBundle.putString("data_value", bundle.getString("data_value"));
                        PartCheckData.upData(mContext, mBundle);
                        break;
                    case R.id.et_remark:
                        mBundle.putString("remark_coder", bundle.getString("remark_coder"));
                        mBundle.putString("remark_value", bundle.getString("remark_value"));
                        PartCheckData.upRemark(mContext, mBundle);
                        break;
                    case R.id.bt_photo2:
                        final String bad_coder = bundle.getString("bad_coder");
                        LogModel.i(TAG, "bad_coder:" + bad_coder);
                        mBundle.putString("photo_code", bad_coder);
                        // photo_position tells the two photo buttons apart: "02" here and "01" for
                        // bt_photo1.
                        mBundle.putString("photo_position", "02");
                        takePhoto(mContext, mBundle);
                        Button bt_photo2 = (Button) view;
                        // The label changes as soon as takePhoto returns, before any activity
                        // result arrives.
                        bt_photo2.setText(getString(R.string.photo_completed));
                        break;
                    case R.id.bt_photo1:
                        final String bad_coder1 = bundle.getString("bad_coder");
                        LogModel.i(TAG, "bad_coder:" + bad_coder1);
                        mBundle.putString("photo_code", bad_coder1);
                        mBundle.putString("photo_position", "01");
                        takePhoto(mContext, mBundle);
                        Button bt_photo1 = (Button) view;
                        bt_photo1.setText(getString(R.string.photo_completed));
                        break;
                    default:
                        break;
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Quitting the looper drops messages still queued for the worker thread.
        handlerThread.quit();
    }

    private void takePhoto(Context context, Bundle bundle) {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // resultCode -1 is Activity.RESULT_OK; any other result is ignored for both request codes.
        switch (requestCode) {
            case 0x100:
                if (resultCode == -1) {
                    LogModel.i(TAG, "0x100");
                    childHandler.sendMessage(childHandler.obtainMessage(0x16));
                }
                break;
            case 0x10:
                if (resultCode == -1) {
                    LogModel.i(TAG, "0x10");
                    try {
                        // A compression failure is only logged; the path is still stored and
                        // uploaded below.
                        BitmapModel.compressBitmap(saveFile.getPath());
                    } catch (Exception e) {
                        LogModel.printLog(TAG, e);
                    }
                    mBundle.putString("save_path", saveFile.getPath());
                    LogModel.i(TAG, "getBundle:" + mBundle.toString());
                    PartCheckData.upPhoto(mContext, mBundle);
                }
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Lists the choices from PopupWindowModel.getList(bundle) as check boxes in an 800-pixel-wide
     * popup. The popup is anchored 100 pixels above the button's lower edge. On dismiss the
     * checked entries become the duty unit.
     */
    private void setPopupUtils(Button button, final Bundle bundle) {
        View myView = LayoutInflater.from(mContext).inflate(R.layout.layout_popup_utils, null);
        ListView lv_popup = myView.findViewById(R.id.lv_popup);
        List<CheckedEntity> list = PopupWindowModel.getList(bundle);
        final CheckBoxAdapter boxAdapter = new CheckBoxAdapter(mContext, list);
        lv_popup.setAdapter(boxAdapter);
        PopupWindow mPopWindow = new PopupWindow(myView, 800, ViewGroup.LayoutParams.WRAP_CONTENT);
        mPopWindow.setFocusable(true);
        mPopWindow.setTouchable(true);
        mPopWindow.setOutsideTouchable(true);
        // Alpha is 0x00, so the background is fully transparent.
        mPopWindow.setBackgroundDrawable(new ColorDrawable(0x003F51B5));
        mPopWindow.showAsDropDown(button, 0, -100);
        mPopWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                try {
                    List<String> checkBoxIDList = boxAdapter.getCheckBoxIDList();
                    // Only the first two characters of each checked id are kept. For example,
                    // "01ab" and "03cd" give "01,03," and then "01,03" once the last comma is cut
                    // off.
                    StringBuilder sb = new StringBuilder();
                    for (String idList : checkBoxIDList) {
                        LogModel.i(TAG, idList);
                        sb.append(idList.substring(0, 2)).append(",");
                    }
                    String s = sb.toString();
                    // With nothing checked, s is empty and substring(0, -1) throws, as does an id
                    // shorter than two characters. The catch below only logs it, so the button
                    // text and stored duty unit stay as they were.
                    String temp = s.substring(0, (s.length() - 1));
                    LogModel.i(TAG, "PopupUtil：" + s);
                    button.setText(temp);
                    LogModel.i(TAG, "duty_unit");
                    String duty_unit = button.getText().toString();
                    LogModel.i(TAG, "duty_unit:" + duty_unit);
                    bundle.putString("duty_unit", duty_unit);
                    PartCheckData.upDutyUnit(mContext, bundle);
                } catch (Exception e) {
                    LogModel.printLog(TAG, e);
                }
            }
        });
    }

    /**
     * Bound to the main looper so that worker-thread code can drive the dialog and toasts through
     * message codes.
     */
    final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Messages that arrive after the activity is finishing are ignored, so no dialog or
            // toast is shown on a closing screen.
            if (getActivity() == null || getActivity().isFinishing()) {
                return;
            }
            switch (msg.what) {
                case 0x3d:
                    showProgressDialog("请等待");
                    break;
                case 0x3e:
                    hideProgressDialog();
                    break;
                case 0x5a:
                    // The toast text comes from the message, which for 0x5a carries the
                    // exception's string.
                    ToastModel.makeLong(mContext, LogModel.getMsg(msg)).show();
                    break;
                default:
                    break;
            }
        }
    };

}
