/*
 * Checks the history list, saving the chart as a PNG, the back key, rotation with the keyboard
 * open, and pinch zoom. The history helper plots x^2 after the start's sin(x) and opens edit mode,
 * so two history rows are shown. Each row holds a mode label, the input in its plot colour and a
 * remove view, at child indexes 0, 1 and 2. Pinch events are built by hand with two pointers and
 * sent to the chart or to MainActivity.distance.
 */
package com.norberen.graphlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.inputmethodservice.Keyboard;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import lecho.lib.hellocharts.gesture.ZoomType;
import lecho.lib.hellocharts.view.LineChartView;

/**
 * Jobs 4 (history), 7 (save the graph), 9 (back key), 10 (rotation) and 11 (pinch zoom).
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenTest {

    /**
     * Plots x^2 after the start's sin(x) and opens edit mode; the history rows are returned.
     */
    private static LinearLayout history(MainActivity activity) throws Exception {
        // x^2 needs a history key different from the start's entry, and keys are the time to the
        // second.
        Plots.nextSecond();
        Plots.plot(activity, "x^2");
        // Tapping the field opens edit mode, which shows the history holder.
        Plots.edit(activity);
        return activity.findViewById(R.id.hist_list);
    }

    private static LinearLayout row(LinearLayout history, int i) {
        return (LinearLayout) history.getChildAt(i);
    }

    @Test
    public void historyListsNewestFirstAndRowsCopyBackAndRemove() throws Exception {
        MainActivity activity = Plots.start();
        LinearLayout history = history(activity);

        assertTrue(activity.findViewById(R.id.hist_holder).isShown());
        // Rows run newest first: x^2 in COLORS[2] above sin(x) in COLORS[1].
        assertEquals(2, history.getChildCount());
        TextView newest = (TextView) row(history, 0).getChildAt(1);
        TextView oldest = (TextView) row(history, 1).getChildAt(1);
        assertEquals(" y(x)=", ((TextView) row(history, 0).getChildAt(0)).getText().toString());
        assertEquals("x^2", newest.getText().toString());
        assertEquals(Utils.COLORS[2], newest.getCurrentTextColor());
        assertEquals("sin(x)", oldest.getText().toString());
        assertEquals(Utils.COLORS[1], oldest.getCurrentTextColor());

        // Tapping a row's input copies that input and its colour back into the field.
        oldest.performClick();
        TextView edit = activity.findViewById(R.id.edit);
        assertEquals("sin(x)", edit.getText().toString());
        assertEquals(Utils.COLORS[1], edit.getCurrentTextColor());

        // The key is read before removal, since removing drops it from the list.
        String key = activity.getHistList()[0];
        // Removing the newest row clears both its input and its data entry, which read back as
        // empty, and leaves only the sin(x) line.
        row(history, 0).getChildAt(2).performClick();
        assertEquals(1, activity.getHistList().length);
        assertEquals("", activity.getHistInput(key));
        assertEquals("", activity.getHistInput("data" + key));
        assertEquals(1, Plots.lines(activity).size());
        assertEquals(Utils.COLORS[1], Plots.newest(activity).getColor());
        // The field keeps sin(x), because it did not hold the removed entry.
        assertEquals("sin(x)", edit.getText().toString());
    }

    @Test
    public void removingTheEntryInTheFieldClearsTheField() throws Exception {
        MainActivity activity = Plots.start();
        LinearLayout history = history(activity);

        // The removed x^2 was the input in the field, so the field is emptied, and sin(x) remains
        // as the only history entry.
        row(history, 0).getChildAt(2).performClick();

        assertEquals("", ((TextView) activity.findViewById(R.id.edit)).getText().toString());
        assertEquals("sin(x)", activity.getHistInput(activity.getHistList()[0]).split("#")[0]);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void saveWritesThePngOfTheChart() throws Exception {
        MainActivity activity = Plots.start();

        activity.findViewById(R.id.save).performClick();

        File[] saved = new File(Environment.getExternalStorageDirectory(), "Pictures/Screenshots").listFiles();
        assertEquals(1, saved.length);
        // The file name is Graph_ followed by 14 digits and .png.
        assertTrue(saved[0].getName().matches("Graph_\\d{14}\\.png"));
        byte[] bytes = Files.readAllBytes(saved[0].toPath());
        Bitmap png = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        View chart = activity.findViewById(R.id.linear);
        // The image has exactly the size of the chart layout.
        assertEquals(chart.getWidth(), png.getWidth());
        assertEquals(chart.getHeight(), png.getHeight());
        // More than 100 pixels in exactly the sin curve's colour show that the curve was drawn
        // into the image.
        int curve = 0;
        for (int x = 0; x < png.getWidth(); x++) {
            for (int y = 0; y < png.getHeight(); y++) {
                if (png.getPixel(x, y) == Utils.COLORS[1]) curve++;
            }
        }
        assertTrue(curve > 100);
        assertEquals("Saved in /Pictures/Screenshots/.", ShadowToast.getTextOfLatestToast());

        File folder = saved[0].getParentFile();
        // A plain file now sits where the folder was, so the next save fails and reports it in a
        // toast.
        assertTrue(saved[0].delete() && folder.delete() && folder.createNewFile());
        activity.findViewById(R.id.save).performClick();
        assertEquals("Error occurred.", ShadowToast.getTextOfLatestToast());
        // saveImage returns null when it is given a null first argument.
        assertNull(activity.saveImage(null, new File(Environment.getExternalStorageDirectory(), "Graph.png")));
    }

    @Test
    public void backClosesTheKeyboardAndPlotsThenShowsTheTopBarThenMovesToTheBack() throws Exception {
        MainActivity activity = Plots.start();
        View keyboard = activity.findViewById(R.id.mykeyboard);
        View topBar = activity.findViewById(R.id.linearinframe);
        Plots.nextSecond();
        Plots.edit(activity);
        Plots.type(activity, "3x");
        // Typing in edit mode keeps the custom keyboard shown.
        assertTrue(keyboard.isShown());

        // The first back closes the keyboard and plots the typed 3x as a new history entry.
        activity.onBackPressed();
        Plots.finish(activity);
        assertFalse(keyboard.isShown());
        assertEquals("3x", activity.getHistInput(activity.getHistList()[0]).split("#")[0]);

        shadowOf(activity).clickMenuItem(R.id.hide_settings);
        assertFalse(topBar.isShown());
        // With the keyboard closed and the bar hidden, the back key is consumed to show the bar
        // again, and the task stays in front.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertTrue(topBar.isShown());
        assertFalse(shadowOf(activity).isTaskMovedToBack());

        // With nothing left to close or show, back moves the task to the back.
        activity.onBackPressed();
        assertTrue(shadowOf(activity).isTaskMovedToBack());
    }

    @Test
    public void rotationRebuildsTheOpenKeyboardInLandscape() throws Exception {
        MainActivity activity = Plots.start();
        Plots.edit(activity);
        CustomKeyboardView keyboard = activity.findViewById(R.id.mykeyboard);
        // The portrait keyboard has 10 keys in its top row.
        assertEquals(10, topRow(keyboard.getKeyboard()));

        RuntimeEnvironment.setQualifiers("+land");
        Plots.controller.configurationChange();
        // The controller keeps the same activity instance, so the activity handles the rotation
        // itself rather than being recreated.
        assertEquals(activity, Plots.controller.get());
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(keyboard.isShown());
        // The open keyboard stays shown and is rebuilt with 13 top-row keys in landscape.
        assertEquals(13, topRow(keyboard.getKeyboard()));
    }

    /**
     * Counts the keys whose top edge is at y 0.
     */
    private static int topRow(Keyboard keyboard) {
        int n = 0;
        for (Keyboard.Key key : keyboard.getKeys()) {
            if (key.y == 0) n++;
        }
        return n;
    }

    private static MotionEvent pinch(int action, float x0, float y0, float x1, float y1) {
        MotionEvent.PointerProperties[] ids = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        ids[1].id = 1;
        MotionEvent.PointerCoords[] at = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        at[0].x = x0;
        at[0].y = y0;
        at[1].x = x1;
        at[1].y = y1;
        long t = SystemClock.uptimeMillis();
        // The action carries pointer index 1 in its index bits, so the event reads as the second
        // finger going down or up.
        return MotionEvent.obtain(t, t, action | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, ids, at, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void aHorizontalPinchZoomsHorizontallyUntilAFingerLifts() throws Exception {
        MainActivity activity = Plots.start();
        LineChartView chart = Plots.chart(activity);

        // The fingers are 200 apart in x and 10 in y, so the pinch is mostly horizontal and zoom
        // is limited to the x axis.
        chart.dispatchTouchEvent(pinch(MotionEvent.ACTION_POINTER_DOWN, 50, 200, 250, 210));
        assertEquals(ZoomType.HORIZONTAL, chart.getZoomType());

        // Lifting a finger restores zoom on both axes.
        chart.dispatchTouchEvent(pinch(MotionEvent.ACTION_POINTER_UP, 40, 200, 260, 210));
        assertEquals(ZoomType.HORIZONTAL_AND_VERTICAL, chart.getZoomType());
    }

    @Test
    public void distanceTellsThePinchDirection() throws Exception {
        MainActivity activity = Plots.start();

        // distance gives −1 for a wide spread (200 by 10), 1 for a tall one (10 by 250), and 0 for
        // an even 200 by 200 diagonal.
        assertEquals(-1, activity.distance(pinch(MotionEvent.ACTION_POINTER_DOWN, 50, 200, 250, 210), 0, 1));
        assertEquals(1, activity.distance(pinch(MotionEvent.ACTION_POINTER_DOWN, 100, 50, 110, 300), 0, 1));
        assertEquals(0, activity.distance(pinch(MotionEvent.ACTION_POINTER_DOWN, 50, 50, 250, 250), 0, 1));
    }
}
