package com.norberen.graphlite;

import static org.robolectric.Shadows.shadowOf;

import android.inputmethodservice.Keyboard;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import lecho.lib.hellocharts.model.Line;
import lecho.lib.hellocharts.model.PointValue;
import lecho.lib.hellocharts.view.LineChartView;

/**
 * Drives MainActivity as a user would: starts it, taps views and keyboard keys, and waits for
 * calOperation, which computes on a real background thread.
 */
class Plots {

    static ActivityController<MainActivity> controller;

    /**
     * A new process: MainActivity keeps its state in static fields, which outlive one test.
     */
    static MainActivity start() throws InterruptedException {
        MainActivity.input = "";
        MainActivity.mode = 0;
        MainActivity.color_num = 0;
        MainActivity.SIZE_PER_SIDE_X = 300;
        MainActivity.MIN_POSITION = -5f;
        MainActivity.POSITION_RANGE = 10f;
        MainActivity.val_min = 0;
        MainActivity.val_max = 0;
        MainActivity.lines = null;
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        finish(activity);
        return activity;
    }

    /**
     * Idles the main looper until onPostExecute has hidden the progress bar again.
     */
    static void finish(MainActivity activity) throws InterruptedException {
        View progress = activity.findViewById(R.id.progressBar);
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (progress.getVisibility() != View.VISIBLE) return;
            Thread.sleep(10);
        }
        throw new AssertionError("the plot did not finish");
    }

    /**
     * History keys are the time to the second: a new entry needs a new second.
     */
    static void nextSecond() throws InterruptedException {
        Thread.sleep(1001 - System.currentTimeMillis() % 1000);
    }

    static void tap(View view, float x, float y) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x, y, 0));
        SystemClock.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Taps the input field, which opens edit mode, and selects its text so typing replaces it.
     */
    static CustomEditText edit(MainActivity activity) {
        CustomEditText edit = activity.findViewById(R.id.edit);
        tap(edit, 5, 5);
        edit.selectAll();
        return edit;
    }

    /**
     * Taps the keys of the on-screen keyboard; θ stands for its key.
     */
    static void type(MainActivity activity, String keys) {
        for (char c : keys.toCharArray()) {
            press(activity, c == 'θ' ? -500 : c);
        }
    }

    static void press(MainActivity activity, int code) {
        CustomKeyboardView keyView = activity.findViewById(R.id.mykeyboard);
        for (Keyboard.Key key : keyView.getKeyboard().getKeys()) {
            if (key.codes[0] == code) {
                tap(keyView, key.x + key.width / 2f, key.y + key.height / 2f);
                return;
            }
        }
        throw new AssertionError("no key " + code);
    }

    /**
     * Types the input and presses Done, which plots it.
     */
    static void plot(MainActivity activity, String keys) throws InterruptedException {
        edit(activity);
        type(activity, keys);
        press(activity, Keyboard.KEYCODE_DONE);
        finish(activity);
    }

    /**
     * Picks a mode in the mode dialog of the mode label, then types the input and plots it.
     */
    static List<PointValue> plotIn(MainActivity activity, int choice, String keys) throws InterruptedException {
        activity.findViewById(R.id.coordbutt).performClick();
        ShadowDialog.getLatestDialog().findViewById(choice).performClick();
        plot(activity, keys);
        return newest(activity).getValues();
    }

    /**
     * Moves a seek bar to the progress and lets go of it.
     */
    static void drag(SeekBar bar, int progress) {
        bar.setProgress(progress);
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
    }

    static LineChartView chart(MainActivity activity) {
        return (LineChartView) ((LinearLayout) activity.findViewById(R.id.linear)).getChildAt(0);
    }

    /**
     * The chart's lines, oldest history entry first: the newest is the last.
     */
    static List<Line> lines(MainActivity activity) {
        return chart(activity).getLineChartData().getLines();
    }

    static Line newest(MainActivity activity) {
        List<Line> lines = lines(activity);
        return lines.get(lines.size() - 1);
    }
}
