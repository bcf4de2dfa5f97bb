/*
 * Screen for working through quality-check plans. A sliding side menu picks a plan kind. A
 * background HandlerThread then loads the matching check-plan rows into an expandable list,
 * filters them from the search fields, and downloads or uploads the rows the user has checked. The
 * side menu can also start a full data download or a photo upload. Two handlers split the work:
 * `childHandler` runs codes 1–5, 100, 106 and 107 on the worker thread, and `handler` on the main
 * looper shows dialogs, progress (61/62) and error toasts (90). Fields such as `kind`, `qc_plan`,
 * `adapter`, `bundleList` and `mfgList` are written by one side and read by the other.
 */
package com.example.ytqcwork.activity;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.example.ytqcwork.R;
import com.example.ytqcwork.adapter.ElCheckPlanAdapter;
import com.example.ytqcwork.adapter.ElPrimaryPlanAdapter;
import com.example.ytqcwork.app.YTConstants;
import com.example.ytqcwork.data.CheckPlanData;
import com.example.ytqcwork.data.PrimaryData;
import com.example.ytqcwork.entity.CheckPlanParentEntity;
import com.example.ytqcwork.entity.PrimaryChildEntity;
import com.example.ytqcwork.entity.PrimaryParentEntity;
import com.example.ytqcwork.https.DownApi;
import com.example.ytqcwork.https.DownFile;
import com.example.ytqcwork.https.DownItem;
import com.example.ytqcwork.https.UpLoadApi;
import com.example.ytqcwork.https.UploadFile;
import com.example.ytqcwork.models.LogModel;
import com.example.ytqcwork.models.ToastModel;
import com.example.ytqcwork.models.UserModel;
import com.example.ytqcwork.widget.DialogModel;
import com.slidingmenu.lib.SlidingMenu;

import java.util.ArrayList;
import java.util.List;

public class PrimaryActivity extends AppCompatActivity {

  /**
   * Prefix passed to every LogModel call in this class.
   */
  private static final String TAG = "YT**PrimaryActivity";
  /**
   * Worker thread that backs `childHandler`; it is started in initThread and quit in onDestroy.
   */
  private HandlerThread thread;
  private Handler childHandler;
  /**
   * `kind` is set when a side-menu child is clicked and `qc_plan` is chosen from that child's
   * group. `user` is read once in initThread. All three go into the bundles used for loading and
   * for detail screens.
   */
  private String kind, qc_plan, user;
  /**
   * `bundleList` holds the rows checked at the last download request. `mfgList` holds the subset
   * that DownItem.checkItem reports as already present. Both must survive the code-11 confirmation
   * dialog so that code 5 (downItem) can reuse them.
   */
  private List<Bundle> bundleList, mfgList;
  private SlidingMenu menu;
  private TextView tv_title;

  /**
   * Distinct mfg and customer values from the last load, fed to the two autocomplete fields.
   */
  private ArrayList<String> arrayMfg;
  private ArrayList<String> arrayCustomer;
  AutoCompleteTextView tv_mfg, tv_customer;
  private EditText et_start, et_end;
  /**
   * One dialog instance, created lazily and reused for every progress message.
   */
  private ProgressDialog mProgressDialog;
  private ExpandableListView lv_plan;
  /**
   * Full list from the last disposeElv load. Searches build a separate adapter for display and
   * leave this one untouched, so getCheckedList and later searches read this full list.
   */
  private ElCheckPlanAdapter adapter;

  /**
   * Runs on the main looper, so every case here may touch views and show dialogs.
   */
  @SuppressLint("HandlerLeak")
  final Handler handler = new Handler(Looper.getMainLooper()) {
    @Override
    public void handleMessage(Message msg) {
      super.handleMessage(msg);
      // Activity已经关闭，不做后续操作
      if (isFinishing()) {
        return;
      }
      try {
        Bundle bundle;
        switch (msg.what) {
          // Joins the already-downloaded mfg values into one prompt, e.g. bundles with "A" and "B"
          // give "A,B 已下载资料，是否继续". Choosing yes queues code 5 on the worker, which deletes those
          // items and re-downloads the whole checked list.
          case 11:
            // 下载确认
            LogModel.i(TAG, mfgList.toString());
            StringBuilder sb = new StringBuilder();
            for (int m = 0; m < mfgList.size(); m++) {
              sb.append(mfgList.get(m).get("mfg"));
              // Adds a separator between values but not after the last one.
              if (m < mfgList.size() - 1) {
                sb.append(",");
              }
            }
            DialogModel.showDialog(PrimaryActivity.this,
                sb.toString() + " 已下载资料，是否继续",
                "是", "否",
                new DialogModel.CustomClickListener() {
                  @Override
                  public void clickPositive() {
                    childHandler.sendMessage(childHandler.obtainMessage(5));
                  }

                  @Override
                  public void clickNegative() {

                  }
                }
            );
            break;
          // b1:选择框判断
          case 21:
            bundle = (Bundle) msg.obj;
            dispose21(bundle);
            break;
          // b1:选择框判断结果
          case 22:
            Bundle bundle1 = (Bundle) msg.obj;
            String show = "不合格";
            if (bundle1.getBoolean("isChecked", false)) {
              show = "合格";
              bundle1.putString("result", "Y");
            } else {
              show = "不合格";
              bundle1.putString("result", "N");
            }
            // Effectively-final copy so the click listener can read the chosen label.
            final String s = show;
            new AlertDialog.Builder(PrimaryActivity.this, android.app.AlertDialog.THEME_HOLO_LIGHT)
                .setMessage("检查结果是否判定 " + show)
                .setNegativeButton("否", new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int which) { }
                })
                .setPositiveButton("是", new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int which) {
                    // `button` was set to the clicked toggle in the R.id.tb callback just before
                    // message 22 was sent.
                    button.setText(s);
                    CheckPlanData.saveResult(PrimaryActivity.this, bundle1);
                  }
                })
                .show();
            break;
          // Progress show and hide come in pairs from each worker task; a 61 with a new text
          // replaces the current message.
          case 61:
            showProgressDialog(LogModel.getMsg(msg));
            break;
          case 62:
            hideProgressDialog();
            break;
          case 90:
            ToastModel.makeLong(PrimaryActivity.this, LogModel.getMsg(msg)).show();
            break;
        }
      } catch (Exception e) {
        LogModel.printLog(TAG, e);
        handler.sendMessage(handler.obtainMessage(90, e.toString()));
      }
    }
  };
  /**
   * Last toggle view clicked in the plan list, kept for the code-22 confirmation.
   */
  Button button;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // initSlidingMenu must come before initView because initView opens the menu. initThread
    // creates `childHandler`, which the button listeners and onResume use.
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_primary);
    initSlidingMenu();
    initView();
    initThread();
    initSelectItem();
  }

  /**
   * Binds the search fields. The three buttons only queue work on the worker thread, so none of
   * them block the UI.
   */
  private void initSelectItem() {
    tv_mfg = findViewById(R.id.tv_mfg);
    tv_customer = findViewById(R.id.tv_customer);

    et_start = findViewById(R.id.et_start);
    et_end = findViewById(R.id.et_end);

    Button bt_search = findViewById(R.id.bt_search);
    bt_search.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Code 2 runs disposeSearch, code 4 runs disposeDown and code 3 runs disposeUpload.
        childHandler.sendMessage(childHandler.obtainMessage(2));
      }
    });
    Button bt_download = findViewById(R.id.bt_download);
    bt_download.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        childHandler.sendMessage(childHandler.obtainMessage(4));
      }
    });
    Button bt_upload = findViewById(R.id.bt_upload);
    bt_upload.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        childHandler.sendMessage(childHandler.obtainMessage(3));
      }
    });
    CheckBox cb_all = findViewById(R.id.cb_all);
    cb_all.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Works on the adapter currently shown, which may be a search result rather than the full
        // list. Before the first load there is none, so the change is ignored.
        ElCheckPlanAdapter shown = (ElCheckPlanAdapter) lv_plan.getExpandableListAdapter();
        if (shown == null) {
          return;
        }
        for (int i = 0; i < shown.getGroupCount(); i++) {
          ((CheckPlanParentEntity) shown.getGroup(i)).setCheck(isChecked ? "Y" : "N");
        }
        shown.notifyDataSetChanged();
      }
    });
  }

  /**
   * Second half of a download that needed confirmation. It first removes stored data for the mfg
   * values in `mfgList`, then fetches a token and downloads every row in `bundleList`. Errors are
   * caught here and shown as a toast, and the progress dialog is always closed.
   */
  private void downItem() throws Exception {
    handler.sendMessage(handler.obtainMessage(61, "下载中"));
    try {
      DownItem.deleteItem(this, mfgList);

      String token = DownApi.getToken(this);
      DownItem.getItem(this, token, bundleList);
    } catch (Exception e) {
      LogModel.printLog(TAG, e);
      handler.sendMessage(handler.obtainMessage(90, e.toString()));

    } finally {
      handler.sendMessage(handler.obtainMessage(62));
    }
  }

  /**
   * Collects the checked rows; with none it throws so the catch shows the message as a toast. If
   * any row was already downloaded, it hands over to code 11 for confirmation; otherwise it
   * downloads straight away. The finally closes the progress dialog even on the confirmation path,
   * and downItem opens it again.
   */
  private void disposeDown() {
    handler.sendMessage(handler.obtainMessage(61, "下载中"));
    try {
      bundleList = getCheckedList();
      if (bundleList.size() == 0) {
        throw new Exception("请选择下载作番后重试");
      }

      mfgList = DownItem.checkItem(this, bundleList);
      // 确认下载
      if (mfgList.size() > 0) {
        handler.sendMessage(handler.obtainMessage(11));
      } else {
        String token = DownApi.getToken(this);
        DownItem.getItem(this, token, bundleList);
      }
    } catch (Exception e) {
      LogModel.printLog(TAG, e);
      handler.sendMessage(handler.obtainMessage(90, e.toString()));

    } finally {
      handler.sendMessage(handler.obtainMessage(62));
    }
  }

  /**
   * Uploads the checked rows after CheckPlanData.checkItem has seen them, then uploads photos.
   * Code 1 is queued on this same single worker thread, so the list reload runs only after this
   * method returns, photos included.
   */
  private void disposeUpload() {
    handler.sendMessage(handler.obtainMessage(61, "上传中"));
    try {
      List<Bundle> list = getCheckedList();
      if (list.size() == 0) {
        throw new Exception("请选择上传作番后重试");
      }

      CheckPlanData.checkItem(this, list);

      UpLoadApi upLoadApi = new UpLoadApi(this);
      upLoadApi.uploadData(list);

      childHandler.sendMessage(childHandler.obtainMessage(1));

      UploadFile uploadFile = new UploadFile(this);
      uploadFile.upPhoto();
    } catch (Exception e) {
      LogModel.printLog(TAG, e);
      handler.sendMessage(handler.obtainMessage(90, e.toString()));

    } finally {
      handler.sendMessage(handler.obtainMessage(62));
    }
  }

  /**
   * Builds one Bundle for each row of the full `adapter` list whose check flag is "Y". `el_type`
   * and `machine_type` are joined with "", so a null value becomes the text "null".
   */
  private List<Bundle> getCheckedList() {
    List<Bundle> bundleList = new ArrayList<>();
    if (adapter.getGroupCount() > 0) {
      for (int i = 0; i < adapter.getGroupCount(); i++) {
        CheckPlanParentEntity checkPlanParentEntity = (CheckPlanParentEntity) adapter.getGroup(i);
        if ("Y".equals(checkPlanParentEntity.getCheck())) {
          LogModel.i(TAG, checkPlanParentEntity.getMfg());
          Bundle bundle = new Bundle();
          bundle.putString("mfg", checkPlanParentEntity.getMfg());
          bundle.putString("pre_date", checkPlanParentEntity.getPre_date());
          bundle.putString("kind", checkPlanParentEntity.getKind());
          bundle.putString("el_type", checkPlanParentEntity.getEl_type() + "");
          bundle.putString("machine_type", checkPlanParentEntity.getMachine_type() + "");

          bundleList.add(bundle);
        }
      }
    }
    return bundleList;
  }

  /**
   * Filters the full list against four optional criteria that must all match; an empty field
   * matches everything. With every field empty it reloads the unfiltered list through code 1
   * instead.
   */
  private void disposeSearch() {
    String mfg = tv_mfg.getText().toString();
    String customer = tv_customer.getText().toString();
    String start_date = et_start.getText().toString();
    String end_date = et_end.getText().toString();

    if (mfg.isEmpty() && start_date.isEmpty() && end_date.isEmpty() && customer.isEmpty()) {
      childHandler.sendMessage(childHandler.obtainMessage(1));
      return;
    }
    // An empty full list leaves the current display as it is.
    if (adapter.getGroupCount() <= 0) {
      return;
    }
    List<CheckPlanParentEntity> list = new ArrayList<>();
    for (int i = 0; i < adapter.getGroupCount(); i++) {
      boolean isMfg = false;
      boolean isCustomer = false;
      boolean isStart = false;
      boolean isEnd = false;
      CheckPlanParentEntity checkPlanParentEntity = (CheckPlanParentEntity) adapter.getGroup(i);
      // The query is uppercased before the substring test, while the stored mfg and name values
      // are compared as they are.
      if (mfg.isEmpty() || checkPlanParentEntity.getMfg().contains(mfg.toUpperCase())) {
        isMfg = true;
      }
      // Dates are compared as strings with compareTo, and both bounds are inclusive.
      if (start_date.isEmpty() || checkPlanParentEntity.getPre_date().compareTo(start_date) >= 0) {
        isStart = true;
      }
      if (end_date.isEmpty() || checkPlanParentEntity.getPre_date().compareTo(end_date) <= 0) {
        isEnd = true;
      }
      if (customer.isEmpty() || checkPlanParentEntity.getName().contains(customer.toUpperCase())) {
        isCustomer = true;
      }
      if (isMfg && isCustomer && isStart && isEnd) {
        list.add(checkPlanParentEntity);
      }
    }
    // Local adapter for display only; the field keeps the full list for later searches.
    final ElCheckPlanAdapter adapter = new ElCheckPlanAdapter(this, list);
    // View updates must run on the main thread, so the adapter swap is posted there.
    this.handler.post(new Runnable() {
      @Override
      public void run() {
        disposeAdapter(adapter);
      }
    });
  }

  /**
   * Opens the side menu at start so a plan kind is picked before any list is loaded.
   */
  private void initView() {
    lv_plan = findViewById(R.id.lv_plan);
    tv_title = findViewById(R.id.tv_title);
    menu.showMenu();
  }

  private void initSlidingMenu() {
    // 配置滑动menu
    menu = new SlidingMenu(this);
    menu.setMode(SlidingMenu.LEFT);
    // 设置阴影宽度
    menu.setShadowWidthRes(R.dimen.shadow_width);
    // 设置主页占据宽度
    menu.setBehindOffsetRes(R.dimen.sliding_menu_offset);
    // Fixed pixel width for the menu.
    menu.setBehindWidth(800);
    // 菜单淡入淡出效果
    menu.setFadeDegree(0.35f);

    // 设置空白区域可触摸的范围  SlidingMenu#TOUCHMODE_MARGIN：左滑菜单时菜单可跟随主页滑动  SlidingMenu#TOUCHMODE_FULLSCREEN：全屏滑动切换菜单  SlidingMenu#TOUCHMODE_NONE：主页点击无反应
    menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);

    // 设置菜单视图跟随主页滑动  0：主页不动
    menu.setBehindScrollScale(0.0f);

    SlidingMenu.CanvasTransformer mTransformer = new SlidingMenu.CanvasTransformer() {
      @Override
      public void transformCanvas(Canvas canvas, float percentOpen) {
        // Scales the menu canvas about its centre from 0.75 when closed to 1.0 when fully open; at
        // half open, 0.5 × 0.25 + 0.75 = 0.875.
        float scale = (float) (percentOpen * 0.25 + 0.75);
        canvas.scale(scale, scale, canvas.getWidth() / 2, canvas.getHeight() / 2);
      }
    };

    // 设置侧滑菜单out效果
    menu.setBehindCanvasTransformer(mTransformer);

    // 绑定到Activity上，使用SLIDING_WINDOW:它会在Activity的顶层添加一层菜单界面,SLIDING_CONTENT：它会依附在窗口最后一层
    menu.attachToActivity(this, SlidingMenu.SLIDING_CONTENT);

    // 设置左侧视图页面及事件
    View view = LayoutInflater.from(this).inflate(R.layout.menu_plan, null);
    menu.setMenu(view);

    // 设置左侧视图事件（ExpandableListView）
    final ExpandableListView listView = findViewById(R.id.elv_plan);
    listView.setGroupIndicator(null);
    final List<PrimaryParentEntity> groupList = PrimaryData.getPlanParent();
    final ArrayList<List<PrimaryChildEntity>> childList = PrimaryData.getPlanChild();

    final ElPrimaryPlanAdapter adapter = new ElPrimaryPlanAdapter(this, groupList, childList);

    listView.setAdapter(adapter);
    // 设置分组项的展开事件监听
    listView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
      // 展开一个分组会关闭之前打开的分组.
      @Override
      public void onGroupExpand(int groupPosition) {
        // Collapses every other group, so at most one group stays open.
        for (int i = 0; i < adapter.getGroupCount(); i++) {
          if (groupPosition != i) {
            listView.collapseGroup(i);
          }
        }
        listView.setSelectedGroup(groupPosition);
      }
    });
    // 设置单个分组项的点击事件
    listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
      @Override
      public boolean onGroupClick(ExpandableListView parent, View v,
                                  int groupPosition, long id) {
        LogModel.i(TAG, "groupPosition:" + groupPosition);
        try {
          // Groups 6 to 8 act on click: 6 queues a data download (106), 7 a photo upload (107),
          // and 8 opens DetectWebActivity. Other groups only expand.
          switch (groupPosition) {
            case 6:
              childHandler.sendMessage(childHandler.obtainMessage(106, "资料下载"));
              break;
            case 7:
              childHandler.sendMessage(childHandler.obtainMessage(107, "照片上传"));
              break;
            case 8:
              DetectWebActivity.jump(PrimaryActivity.this);
              break;
            default:
              break;
          }
        } catch (Exception e) {
          LogModel.printLog(TAG, e);
        }

        // Returning false keeps the list's default expand and collapse behaviour.
        return false;
      }
    });
    // 设置子项的单击事件
    listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
      @Override
      public boolean onChildClick(ExpandableListView parent, View v,
                                  int groupPosition, int childPosition, long id) {
        // Group 0 maps to PLAN_GS and groups 1 and 2 to PLAN_MT. A child in any other group keeps
        // the previous `qc_plan`. The child's kind then becomes the current kind, and the list is
        // reloaded through code 1.
        int count = adapter.getChildrenCount(groupPosition);
        if (count > 0) {
          switch (groupPosition) {
            case 0:
              qc_plan = YTConstants.PLAN_GS;
              break;
            case 1:
            case 2:
              qc_plan = YTConstants.PLAN_MT;
              break;
            default:
          }
          List<PrimaryChildEntity> primaryChildEntities = childList.get(groupPosition);
          PrimaryChildEntity primaryChildEntity = primaryChildEntities.get(childPosition);
          LogModel.i(TAG, primaryChildEntity.getKind());
          menu.toggle();
          kind = primaryChildEntity.getKind();
          tv_title.setText("检查计划" + kind);
          childHandler.sendMessage(childHandler.obtainMessage(1));
        }
        return false;
      }
    });
  }

  /**
   * When `is_first` is missing or "0", the machine type must be confirmed before the detail screen
   * opens; any other value goes straight to DetailActivity. A missing, empty or "null" machine
   * type offers only ChooseTypeWindow. A known type lets the user accept it (DetailActivity) or
   * pick another (ChooseTypeWindow).
   */
  private void dispose21(Bundle bundle) {
    String is_first = bundle.getString("is_first");
    if (is_first == null || is_first.equals("0")) {
      String machine_type = bundle.getString("machine_type");
      LogModel.i(TAG, "machine_type:" + machine_type);
      if (machine_type == null || machine_type.length() == 0 || machine_type.equals("null")) {
        String show = "未找到对应机型，请自行选择 ";
        new AlertDialog.Builder(this, android.app.AlertDialog.THEME_HOLO_LIGHT)
            .setMessage(Html.fromHtml(show))
            .setPositiveButton("选择机型", new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(PrimaryActivity.this, ChooseTypeWindow.class);
                intent.putExtra("bundle", bundle);
                PrimaryActivity.this.startActivity(intent);
              }
            })
            .show();
      } else {
        // Html.fromHtml renders the machine type in red inside the message.
        String show = "当前机型 <font color=\"#E53333\">" + machine_type + "</font>";
        new AlertDialog.Builder(this, android.app.AlertDialog.THEME_HOLO_LIGHT)
            .setMessage(Html.fromHtml(show))
            .setNegativeButton("否", new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(PrimaryActivity.this, ChooseTypeWindow.class);
                intent.putExtra("bundle", bundle);
                PrimaryActivity.this.startActivity(intent);
              }
            })
            .setPositiveButton("是", new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(PrimaryActivity.this, DetailActivity.class);
                intent.putExtra("bundle", bundle);
                PrimaryActivity.this.startActivity(intent);
              }
            })
            .show();
      }
    } else {
      Intent intent = new Intent(this, DetailActivity.class);
      intent.putExtra("bundle", bundle);
      this.startActivity(intent);
    }
  }

  /**
   * The thread must be started before getLooper, which returns null for a thread that is not
   * running. All worker codes run one at a time on this single looper, in the order they were
   * queued.
   */
  private void initThread() {
    user = UserModel.getUser(this);
    LogModel.i(TAG, "user:" + user);

    thread = new HandlerThread("thread");
    // 启动一个子线程
    thread.start();
    // 构造子线程的looper
    childHandler = new Handler(thread.getLooper(), new Handler.Callback() {
      // 子线程中的handleMessage
      // 由于这里没有Looper.getMainLooper(),所以此处运行在子线程
      @Override
      public boolean handleMessage(Message msg) {
        // Activity已经关闭，不做后续操作
        if (isFinishing()) {
          return false;
        }
        try {
          switch (msg.what) {
            case 1:
              disposeElv();
              break;
            case 2:
              disposeSearch();
              break;
            case 3:
              disposeUpload();
              break;
            case 4:
              disposeDown();
              break;
            case 5:
              downItem();
              break;
            // Waits msg.what × 2 = 200 steps of 100 ms, about 20 seconds, before posting to the
            // main handler.
            case 100:
              LogModel.i(TAG, "w1:" + msg.what * 2);
              for (int i = 0; i < msg.what * 2; i++) {
                try {
                  Thread.sleep(100);
                } catch (InterruptedException e) {
                  e.printStackTrace();
                }
              }
              LogModel.i(TAG, "w2:" + msg.what * 2);
              handler.sendMessage(handler.obtainMessage(1, System.currentTimeMillis() + " ms"));
              break;
            case 106:
              // 下载资料
              downData();
              break;
            case 107:
              // 上传照片
              uploadPhoto();
              break;
            default:
              break;
          }
        } catch (Exception e) {
          LogModel.printLog(TAG, e);
        }
        return false;
      }
    });
  }


  /**
   * Full data download from the side menu: token, then data, then attachments, then savePlan.
   * DownFile is given the main-thread handler. Failures become a toast, and the progress dialog is
   * always closed.
   */
  private void downData() {
    handler.sendMessage(handler.obtainMessage(61, "资料下载中"));
    try {
      String token = DownApi.getToken(this);
      DownApi.getData(this, token);


      // 下载附件
      DownFile.downByUrl(this, handler);

      CheckPlanData.savePlan(this);
    } catch (Exception e) {
      LogModel.printLog(TAG, e);
      handler.sendMessage(handler.obtainMessage(90, e.toString()));

    } finally {
      handler.sendMessage(handler.obtainMessage(62));
    }
  }

  /**
   * Photo-only upload from the side menu, with the same progress and error handling as downData.
   */
  private void uploadPhoto() {
    handler.sendMessage(handler.obtainMessage(61, "照片上传中"));
    try {
      UploadFile uploadFile = new UploadFile(this);
      uploadFile.upPhoto();
    } catch (Exception e) {
      LogModel.printLog(TAG, e);
      handler.sendMessage(handler.obtainMessage(90, e.toString()));

    } finally {
      handler.sendMessage(handler.obtainMessage(62));
    }
  }

  /**
   * Quitting stops the worker looper.
   */
  @Override
  protected void onDestroy() {
    super.onDestroy();
    // 关闭异步线程
    thread.quit();
  }

  /**
   * Loads the rows for the current `kind` and `qc_plan`, replaces the full-list adapter, and
   * gathers distinct mfg and customer values for autocomplete. The runnable is posted twice, so
   * the views update two passes of the main queue later.
   */
  private void disposeElv() {
    try {
      Bundle b = new Bundle();
      b.putString("kind", kind);
      b.putString(YTConstants.QC_PLAN, qc_plan);

      List<CheckPlanParentEntity> list = CheckPlanData.getElvData(this, b);
      adapter = new ElCheckPlanAdapter(this, list);

      arrayMfg = new ArrayList<>();
      arrayCustomer = new ArrayList<>();
      for (int i = 0; i < list.size(); i++) {
        CheckPlanParentEntity checkPlanParentEntity = list.get(i);
        // Keeps first-seen order without repeats, e.g. mfg values A, B, A give [A, B].
        if (!arrayMfg.contains(checkPlanParentEntity.getMfg())) {
          arrayMfg.add(checkPlanParentEntity.getMfg());
        }
        if (!arrayCustomer.contains(checkPlanParentEntity.getName())) {
          arrayCustomer.add(checkPlanParentEntity.getName());
        }
      }
      this.handler.post(new Runnable() {
        @Override
        public void run() {
          PrimaryActivity.this.handler.post(new Runnable() {
            @Override
            public void run() {
              disposeAdapter(adapter);
              ArrayAdapter<String> mfgAdapter =
                  new ArrayAdapter<>(PrimaryActivity.this,
                      android.R.layout.simple_dropdown_item_1line, arrayMfg);
              tv_mfg.setAdapter(mfgAdapter);

              ArrayAdapter<String> customerAdapter =
                  new ArrayAdapter<>(PrimaryActivity.this,
                      android.R.layout.simple_dropdown_item_1line, arrayCustomer);
              tv_customer.setAdapter(customerAdapter);
            }
          });
        }
      });
    } catch (Exception e) {
      LogModel.printLog(TAG, e);
      handler.sendMessage(handler.obtainMessage(90, e.toString()));
    }
  }

  /**
   * Runs on the main thread. Each call installs the given adapter and fresh listeners on the plan
   * list. A toggle click loads the mfg data, adds the plan, user and checked state, and sends code
   * 22. A next-arrow click sends code 21.
   */
  private void disposeAdapter(final ElCheckPlanAdapter adapter) {
    lv_plan.setAdapter(adapter);
    // 设置分组项的展开事件监听
    lv_plan.setGroupIndicator(null);
    lv_plan.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
      // 展开一个分组会关闭之前打开的分组.
      @Override
      public void onGroupExpand(int groupPosition) {
        LogModel.i(TAG, "groupPosition1:" + groupPosition);

        for (int i = 0; i < adapter.getGroupCount(); i++) {
          if (groupPosition != i) {
            lv_plan.collapseGroup(i);
          }
        }
        lv_plan.setSelectedGroup(groupPosition);
      }
    });
    // 设置单个分组项的点击事件
    lv_plan.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
      @Override
      public boolean onGroupClick(ExpandableListView parent, View v,
                                  int groupPosition, long id) {
        LogModel.i(TAG, "groupPosition2:" + groupPosition);

        return false;
      }
    });
    // 设置子项的单击事件
    lv_plan.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
      @Override
      public boolean onChildClick(ExpandableListView parent, View v,
                                  int groupPosition, int childPosition, long id) {
        LogModel.i(TAG, "groupPosition3:" + groupPosition);
        return false;
      }
    });
    // Both branches add `qc_plan` and `user` so the dialogs and detail screens get the current
    // selection.
    adapter.setClickCallBack(new ElCheckPlanAdapter.ClickCallBack() {
      @Override
      public void onItemClick(View view, Bundle backBundle) {
        switch (view.getId()) {
          case R.id.tb:
            // 选择框的点击事件
            Bundle bundle1 = CheckPlanData.getMfgData(PrimaryActivity.this, backBundle);
            bundle1.putString(YTConstants.QC_PLAN, qc_plan);
            bundle1.putString("user", user);
            boolean isChecked = backBundle.getBoolean("isChecked", false);
            bundle1.putBoolean("isChecked", isChecked);
            // Remembered so the code-22 confirmation can relabel this exact toggle.
            button = (Button) view;
            handler.sendMessage(handler.obtainMessage(22, bundle1));
            break;
          case R.id.iv_next:
            Bundle bundle = CheckPlanData.getMfgData(PrimaryActivity.this, backBundle);
            bundle.putString(YTConstants.QC_PLAN, qc_plan);
            bundle.putString("user", user);
            handler.sendMessage(handler.obtainMessage(21, bundle));
            break;
          default:

        }
      }
    });


  }

  @Override
  protected void onResume() {
    super.onResume();
    LogModel.i(TAG, "kind:" + kind);
    // Reloads when returning from detail or type screens. On the first resume no kind is chosen
    // yet, so nothing is queued.
    if (kind != null) {
      childHandler.sendMessage(childHandler.obtainMessage(1));
    }
  }

  /**
   * Any visible dialog is dismissed first, then shown again with the new text.
   */
  void showProgressDialog(String msg) {
    if (mProgressDialog == null) {
      mProgressDialog = new ProgressDialog(this);
    }

    if (mProgressDialog.isShowing()) {
      mProgressDialog.dismiss();
    }

    mProgressDialog.setMessage(msg);
    mProgressDialog.show();
  }

  /**
   * Safe to call before the dialog exists; the null check makes it a no-op then.
   */
  void hideProgressDialog() {
    if (mProgressDialog != null) {
      mProgressDialog.dismiss();
    }
  }

}
