/*
 * Checks the start plot, typing on the custom keyboard, the state that a new start restores, and
 * how evalFunc handles juxtaposition, division by zero and malformed input. The evalFunc tests
 * call it directly on a three-sample grid over [−1, 1], at x = −1, 0 and 1, and read val_matrix.
 */
package com.norberen.graphlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import lecho.lib.hellocharts.model.PointValue;

/**
 * Jobs 1 (start and first plot), 2 (type a function and plot it) and 12 (saved state), and the
 * rules of evalFunc that they rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class PlotTest {

    @Test
    public void startPlotsTheDefaultInput() throws Exception {
        // Plots.start sets 300 samples over [−5, 5], so the default sin(x) is sampled from −5 to 5
        // inclusive.
        MainActivity activity = Plots.start();

        assertEquals(" y(x)", ((TextView) activity.findViewById(R.id.coordbutt)).getText().toString());
        assertEquals("sin(x)", ((TextView) activity.findViewById(R.id.edit)).getText().toString());
        List<PointValue> values = Plots.newest(activity).getValues();
        assertEquals(300, values.size());
        assertEquals(-5f, values.get(0).getX(), 1e-5);
        assertEquals(5f, values.get(299).getX(), 1e-5);
        for (PointValue p : values) {
            assertEquals(Math.sin(p.getX()), p.getY(), 1e-5);
        }
    }

    @Test
    public void typedInputIsPlottedAndBecomesTheNewestHistoryEntry() throws Exception {
        MainActivity activity = Plots.start();
        Plots.nextSecond();

        // Plots.edit selects the whole field, so the typed text replaces the default input.
        CustomEditText edit = Plots.edit(activity);
        Plots.type(activity, "x^9+13");
        assertEquals("x^9+13", edit.getText().toString());
        // Selecting the 1 of 13 and pressing delete removes only the selection, which gives x^9+3.
        edit.setSelection(4, 5);
        Plots.press(activity, android.inputmethodservice.Keyboard.KEYCODE_DELETE);
        assertEquals("x^9+3", edit.getText().toString());
        // Typing over the selected 9 replaces it with 2.
        edit.setSelection(2, 3);
        Plots.type(activity, "2");
        assertEquals("x^2+3", edit.getText().toString());
        // With a bare cursor at the end, delete removes the character before it, and retyping 3
        // gives x^2+3 again.
        edit.setSelection(5);
        Plots.press(activity, android.inputmethodservice.Keyboard.KEYCODE_DELETE);
        Plots.type(activity, "3");
        Plots.press(activity, android.inputmethodservice.Keyboard.KEYCODE_DONE);
        Plots.finish(activity);

        // The first history key is the newest entry, and the first #-field of an entry is its
        // input.
        assertEquals("x^2+3", activity.getHistInput(activity.getHistList()[0]).split("#")[0]);
        // Two lines are drawn: the start's sin(x) and the typed curve.
        assertEquals(2, Plots.lines(activity).size());
        for (PointValue p : Plots.newest(activity).getValues()) {
            assertEquals(p.getX() * p.getX() + 3, p.getY(), 1e-4);
        }

        // button2 starts another plot, which shows the progress bar. Waiting for it keeps its
        // background work from running into the next test.
        activity.findViewById(R.id.button2).performClick();
        assertTrue(activity.findViewById(R.id.progressBar).isShown());
        Plots.finish(activity);
    }

    @Test
    public void aNewStartRestoresTheSavedStateAndRedrawsTheStoredPlots() throws Exception {
        MainActivity activity = Plots.start();
        Plots.nextSecond();
        Plots.plotIn(activity, R.id.mode2, "2");
        // onMenu opens the same settings dialog as button1, with the range and resolution bars.
        activity.onMenu(null);
        Dialog settings = ShadowDialog.getLatestDialog();
        Plots.drag(settings.findViewById(R.id.volume_bar), 50);
        Plots.drag(settings.findViewById(R.id.seek1), 50);
        settings.dismiss();
        Plots.finish(activity);
        // The colour index is read before the restart, because Plots.start zeroes it.
        int color = MainActivity.color_num;

        // Plots.start clears the static fields, so every value asserted below comes from stored
        // state.
        MainActivity again = Plots.start();

        assertEquals(2, MainActivity.mode);
        assertEquals(" r(θ)", ((TextView) again.findViewById(R.id.coordbutt)).getText().toString());
        TextView edit = again.findViewById(R.id.edit);
        assertEquals("2", edit.getText().toString());
        assertEquals(Utils.COLORS[color], edit.getCurrentTextColor());
        // Progress 50 on both bars gives an x span of 20 starting at −10, and 405 samples.
        assertEquals(20f, MainActivity.POSITION_RANGE, 1e-5);
        assertEquals(-10f, MainActivity.MIN_POSITION, 1e-5);
        assertEquals(405, MainActivity.SIZE_PER_SIDE_X);
        // Both stored entries are redrawn. The newest uses the new resolution of 405, while the
        // oldest keeps its 300 samples.
        assertEquals(2, Plots.lines(again).size());
        assertEquals(405, Plots.newest(again).getValues().size());
        assertEquals(300, Plots.lines(again).get(0).getValues().size());
    }

    /**
     * Sets a three-sample grid, min −1 and range 2, at x = −1, 0 and 1, and returns evalFunc's
     * samples.
     */
    private static float[] eval(String input) throws Exception {
        MainActivity activity = Plots.start();
        MainActivity.input = input;
        MainActivity.SIZE_PER_SIDE_X = 3;
        MainActivity.MIN_POSITION = -1f;
        MainActivity.POSITION_RANGE = 2f;
        activity.evalFunc();
        return MainActivity.val_matrix;
    }

    @Test
    public void evalFuncMultipliesJuxtaposedFactors() throws Exception {
        // 2x(x+1) is read as 2·x·(x+1), which gives 0, 0 and 4 at −1, 0 and 1.
        float[] y = eval("2x(x+1)");
        assertEquals(0f, y[0], 1e-6);
        assertEquals(0f, y[1], 1e-6);
        assertEquals(4f, y[2], 1e-6);
    }

    @Test
    public void evalFuncRetriesADivisionByZeroASmallStepToTheRight() throws Exception {
        // At x=0 the evaluation is retried a small step to the right, and the expected 50 is 1/x
        // at x=0.02.
        float[] y = eval("1/x");
        assertEquals(-1f, y[0], 1e-6);
        assertEquals(50f, y[1], 1e-3);
        assertEquals(1f, y[2], 1e-6);
    }

    @Test
    public void evalFuncPlotsMalformedInputAsZeros() throws Exception {
        // An unclosed parenthesis, a stray one, an unknown variable, and a square root that is
        // negative over the whole grid each leave all three samples at zero.
        for (String input : new String[]{"sin(x", "x)", "2y", "sqrt(-x-2)"}) {
            float[] y = eval(input);
            assertEquals(input, 0f, y[0] * y[0] + y[1] * y[1] + y[2] * y[2], 0f);
        }
    }
}
