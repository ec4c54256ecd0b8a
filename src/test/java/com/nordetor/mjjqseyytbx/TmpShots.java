package com.nordetor.mjjqseyytbx;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;

import com.nordetor.mjjqseyytbx.application.MainApp;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import standin.ContentServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class TmpShots {
    @Test
    public void shots() throws Exception {
        ContentServer server = AppRun.serve();
        AppRun.microphone(true);
        MainActivity activity = AppRun.start(126);
        if (ShadowDialog.getLatestDialog() != null) ShadowDialog.getLatestDialog().dismiss();
        AppRun.waitFor(() -> MainApp.currentBook.units != null);
        ((GridView) activity.findViewById(R.id.gvFunctions)).performItemClick(null, 0, 0);
        AppRun.idle();
        AppRun.screenshot(activity, "w_unit");
        ((ListView) activity.findViewById(R.id.lvUnits)).performItemClick(null, 0, 0);
        AppRun.idle();
        ListView words = activity.findViewById(R.id.lvWords);
        AppRun.waitFor(() -> words.getAdapter() != null);
        AppRun.idle();
        AppRun.screenshot(activity, "w_list");
        words.performItemClick(null, 0, 0);
        AppRun.idle();
        AppRun.screenshot(activity, "w_main");
        activity.findViewById(R.id.btExercise).performClick();
        AppRun.idle();
        ViewGroup row = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.llQuestions)).getChildAt(0);
        long now = SystemClock.uptimeMillis();
        row.getChildAt(0).dispatchTouchEvent(MotionEvent.obtain(now, now, 0, 10, 10, 0));
        row.getChildAt(0).dispatchTouchEvent(MotionEvent.obtain(now, now, 1, 10, 10, 0));
        AppRun.idle();
        AppRun.screenshot(activity, "w_exercise");
        activity.findViewById(R.id.btNxt).performClick();
        AppRun.idle();
        activity.findViewById(R.id.btRead).performClick();
        AppRun.idle();
        activity.findViewById(R.id.rlRecord).performClick();
        Thread.sleep(1500);
        AppRun.waitFor(() -> ((com.nordetor.mjjqseyytbx.columns.word.WordRead) activity.viewHolder).answered);
        AppRun.idle();
        AppRun.screenshot(activity, "w_read");
        activity.findViewById(R.id.btNxt).performClick(); AppRun.idle();
        activity.findViewById(R.id.btNxt).performClick(); AppRun.idle();
        activity.findViewById(R.id.btNxt).performClick(); AppRun.idle();
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        AppRun.screenshot(activity, "w_finish");
        server.stop();
    }
}
