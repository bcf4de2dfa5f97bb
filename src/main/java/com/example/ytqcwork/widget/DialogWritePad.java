/*
 * Shows a signature pad in a dialog sized to three quarters of the screen and stores the drawing
 * when OK is tapped. Storing writes the bitmap as a JPEG into the picture directory and replaces
 * the item's sig row in otheritem with that file path. It then marks the matching up_check_item
 * row as checked and posts a toast through the given Handler. The Bundle passed in must carry mfg,
 * pre_date, kind, user and title; these name the file and select the database rows. PaintView
 * builds each stroke as a Path and commits it to an off-screen bitmap when the finger lifts.
 */
package com.example.ytqcwork.widget;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;

import com.example.ytqcwork.R;
import com.example.ytqcwork.app.YTConstants;
import com.example.ytqcwork.db.UpDbHelper;
import com.example.ytqcwork.models.FormatModel;
import com.example.ytqcwork.models.LogModel;
import com.example.ytqcwork.models.ToastModel;

import java.io.File;
import java.io.FileOutputStream;

public class DialogWritePad extends Dialog {
    private static final String TAG = "YT**DialogWritePad";

    private Context context;
    /**
     * Used only to post the saved-file toast to its thread.
     */
    private Handler mHandler;
    /**
     * Held by reference and read only when OK is tapped.
     */
    private Bundle  bundle;
    private PaintView paintView;
    /**
     * Set in onCreate before PaintView is built, because PaintView.init sizes its bitmap from it.
     */
    private WindowManager.LayoutParams params;

    static final int BACKGROUND_COLOR = Color.WHITE;
    static final int BRUSH_COLOR = Color.BLACK;

    public DialogWritePad(Context context, Handler mHandler, Bundle bundle) {
        super(context);
        this.context = context;
        this.mHandler= mHandler;
        this.bundle=bundle;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Both window features are requested before setContentView, which Android requires.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        requestWindowFeature(Window.FEATURE_PROGRESS);

        setContentView(R.layout.activity_check_signature);
        Window window = getWindow();
        if (window == null) throw new AssertionError();
        params = window.getAttributes();
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // For example, a 1080 x 1920 display gives an 810 x 1440 window.
        params.height = (int) (dm.heightPixels * 0.75);
        params.width = (int) (dm.widthPixels * 0.75);
        window.setAttributes(params);

        //设置一个画图区域供用户写字
        paintView = new PaintView(context);
        FrameLayout frameLayout = findViewById(R.id.tablet_view);
        frameLayout.addView(paintView);
        paintView.requestFocus();

        Button btnClear = findViewById(R.id.tablet_clear);
        btnClear.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                paintView.clear();
            }
        });
        Button btnOk = findViewById(R.id.tablet_ok);
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // createFile logs and rethrows its exceptions, so a signature that was not saved
                // skips setResult and dismiss, and the dialog stays open.
                try {
                    createFile(paintView.getCacheBitmap());
                    DialogWritePad.setResult(context, bundle);
                    dismiss();
                } catch (Exception e) {
                    LogModel.printLog(TAG, e);
                }
            }
        });
        Button btnCancel = findViewById(R.id.tablet_cancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                cancel();
            }

        });
    }

    /**
     * Creates the picture directory if needed and replaces any file of the same name. It then
     * compresses the bitmap as JPEG at quality 100. Within one open/close of the helper's link, it
     * deletes the old sig row for mfg, pre_date and kind and inserts a new one.
     */
    private void createFile(Bitmap cacheBitmap) throws Exception {
        String mfg = bundle.getString("mfg");
        String pre_date = bundle.getString("pre_date");
        String kind = bundle.getString("kind");
        String user = bundle.getString("user");

        // 创建文件
        try { // 保存bitmap文件
            final File dir = new File(YTConstants.FILE_PICTURE);
            if (!dir.exists() || !dir.isDirectory()) {//判断文件目录是否存在
                dir.mkdirs();
            }
            // For example, user U1 and mfg M9 give U1_04_99_M9_00_ followed by the formatted date
            // string and .jpg. Saving again with the same date string overwrites the earlier file.
            final String filename = user +"_04_99_" + mfg + "_00_" + FormatModel.dataFormat(10) + ".jpg";
            File file = new File(dir, filename);
            if (file.exists()) {
                //noinspection ResultOfMethodCallIgnored
                file.delete();
            }
            FileOutputStream fos = new FileOutputStream(file);
            if (cacheBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos)) {
                fos.flush();
                fos.close();
            }
            // 更新文件到数据库
            try {
                SQLiteDatabase sqlite = UpDbHelper.getDBHelper(context).openLink();
                // Deleting first leaves exactly one row from this path for the mfg, pre_date and
                // kind triple. The new row points at the file, has ckresult Y and has upload_flag
                // 0.
                String sql = "delete from'otheritem'where mfg=?  and pre_date=? and kind =? ";
                sqlite.execSQL(sql, new String[]{mfg, pre_date, kind});
                ContentValues cv = new ContentValues();
                cv.put("mfg", mfg);
                cv.put("pre_date", pre_date);
                cv.put("kind", kind);
                cv.put("item_name", "sig");
                LogModel.i(TAG , "file:" + file.getPath());
                cv.put("item_value", file.getPath());
                cv.put("ckresult", "Y");
                cv.put("ckdate", FormatModel.dataFormat(0));
                cv.put("remark", "");
                cv.put("cktype", "sig");
                cv.put("upload_flag", "0");

                sqlite.insertOrThrow("otheritem", null, cv);
            }finally {
                // The link is closed in finally, so an insert error still releases it before the
                // error is rethrown.
                UpDbHelper.getDBHelper(context).closeLink();
            }
            // The dialog closes here. The toast is posted through the Handler and runs on that
            // Handler's thread.
            cancel();
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    ToastModel.makeLong(context, "签名文件" + filename + "已保存").show();
                }
            });
        } catch (Exception e) {
            LogModel.printLog(TAG ,e);
            throw e;
        }
    }

    // 在up_check_item中标记该项已点检
    public static void setResult(Context context, Bundle bundle) {
        String mfg = bundle.getString("mfg");
        String pre_date = bundle.getString("pre_date");
        String kind = bundle.getString("kind");
        String title = bundle.getString("title");
        try {
            SQLiteDatabase sqlite = UpDbHelper.getDBHelper(context).openLink();
            String sql=  "update up_check_item  set is_check=? where  mfg =? and pre_date=? and kind =? and check_item=?";
            sqlite.execSQL(sql, new Object[] { "Y", mfg, pre_date, kind, title });
        } finally {
            UpDbHelper.getDBHelper(context).closeLink();
        }

    }

    /**
     * An inner class so that init can read the outer params, which is why it must be built after
     * onCreate sets them.
     */
    class PaintView extends View {
        // 更新View中的bitmap, 需要画什么, 都画到(填充bitmap)中
        private Bitmap cacheBitmap;
        // 地布画布, 用以绘制bitmap到View中
        private Canvas cacheCanvas;
        private Path path;
        private Paint paint;

        private float cur_x, cur_y;

        public Bitmap getCacheBitmap() {
            return cacheBitmap;
        }

        public PaintView(Context context) {
            super(context);
            init();
        }

        // 初始化
        private void init() {
            paint = new Paint();
            paint.setAntiAlias(true);
            paint.setStrokeWidth(3);
            paint.setStyle(Paint.Style.STROKE);//非填充

            paint.setColor(BRUSH_COLOR);
            path = new Path();
            // The bitmap is the window width by 80% of the window height, for example 810 x 1152
            // for an 810 x 1440 window. It is filled white before any stroke.
            cacheBitmap = Bitmap.createBitmap(params.width, (int) (params.height * 0.8), Bitmap.Config.ARGB_8888);

            cacheCanvas = new Canvas(cacheBitmap);
            cacheCanvas.drawColor(BACKGROUND_COLOR);

            invalidate();

        }

        // 清屏
        public void clear() {
            // Refills the bitmap with the background color, wiping every committed stroke.
            if (cacheCanvas != null) {
                paint.setColor(BRUSH_COLOR);
                cacheCanvas.drawColor(BACKGROUND_COLOR);
                invalidate();
            }
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // 将cacheBitmap绘制到该view中
            canvas.drawBitmap(cacheBitmap, 0, 0, null);
            // The stroke in progress is drawn on top of the committed bitmap on every frame.
            canvas.drawPath(path, paint);
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            int curW = cacheBitmap != null ? cacheBitmap.getWidth() : 0;
            int curH = cacheBitmap != null ? cacheBitmap.getHeight() : 0;
            // 创建一个新的bitmap
            if (curW >= w && curH >= h) {// 不需要创建Bitmap
                return;
            }
            if (curW < w)
                curW = w;
            if (curH < h)
                curH = h;
            Bitmap newBitmap = Bitmap.createBitmap(curW, curH, Bitmap.Config.ARGB_8888);

            Canvas newCanvas = new Canvas();
            newCanvas.setBitmap(newBitmap);
            newCanvas.drawColor(BACKGROUND_COLOR);
            if (cacheBitmap != null) {
                newCanvas.drawBitmap(cacheBitmap, 0, 0, null);
            }
            cacheBitmap = newBitmap;
            cacheCanvas = newCanvas;
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            float xPoint = event.getX();
            float yPoint = event.getY();
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    cur_x = xPoint;
                    cur_y = yPoint;
                    path.moveTo(cur_x, cur_y);
                    break;
                case MotionEvent.ACTION_MOVE:
                    // Each move adds a quadratic segment whose control point is the previous touch
                    // point and whose end point is the current one.
                    path.quadTo(cur_x, cur_y, xPoint, yPoint);
                    cur_x = xPoint;
                    cur_y = yPoint;
                    break;
                case MotionEvent.ACTION_UP:
                    // 绘制到cacheBitmap, 再更新到view
                    cacheCanvas.drawPath(path, paint);
                    // The path is emptied after it is committed, so onDraw does not draw the
                    // stroke twice.
                    path.reset();
                    break;
            }
            invalidate();
            // Returning true claims the gesture, so the view keeps receiving the move and up
            // events.
            return true;
        }
    }

}
