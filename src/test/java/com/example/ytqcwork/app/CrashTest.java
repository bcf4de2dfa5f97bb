/*
 * Throws an uncaught exception on a new named thread and checks that the application starts
 * CrashActivity with the exception text, writes one crash_ report naming the thread and the
 * message, and keeps the screen open when back is pressed. The crash screen is destroyed at the
 * end without the clock being moved.
 */
package com.example.ytqcwork.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.widget.TextView;

import com.example.ytqcwork.R;
import com.example.ytqcwork.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** An uncaught exception on a worker thread opens the crash screen, which keeps its report. */
@RunWith(RobolectricTestRunner.class)
public class CrashTest {

    @Test
    public void workerThreadCrashOpensCrashScreenAndSavesTheReport() throws Exception {
        // A fresh device leaves the log folder with no earlier report, so exactly one crash_ file
        // is expected.
        TestSupport.freshDevice();
        Thread worker = new Thread(() -> {
            throw new IllegalStateException("boom on the worker");
        }, "worker");
        worker.start();
        // Joining waits for the thread to end, so the crash has been handled before the started
        // screen is read.
        worker.join();

        // The crash screen is started from the application, not from an activity.
        Intent it = shadowOf(App.getInstance()).getNextStartedActivity();
        assertEquals(CrashActivity.class.getName(), it.getComponent().getClassName());
        // The clock is never advanced here: the countdown's end calls System.exit.
        ActivityController<CrashActivity> c = Robolectric.buildActivity(CrashActivity.class, it).setup();
        CrashActivity a = c.get();
        assertEquals("java.lang.IllegalStateException: boom on the worker",
                ((TextView) a.findViewById(R.id.tv_crash)).getText().toString());

        // Reports are found by the crash_ prefix in the app's files/log folder.
        File[] logs = new File(TestSupport.APP_DIR + "files/log/").listFiles((d, n) -> n.startsWith("crash_"));
        assertEquals(1, logs.length);
        String report = new String(Files.readAllBytes(logs[0].toPath()), StandardCharsets.UTF_8);
        // The report holds the thread name in the form thread:worker and the exception message.
        assertTrue(report, report.contains("thread:worker") && report.contains("boom on the worker"));

        // Back is refused while the countdown runs.
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertFalse(a.isFinishing());
        c.destroy();
    }
}
