/*
 * Drives MainActivity through the Plots helpers to check the coordinate-mode dialog, the line
 * settings dialog, the curve-fit dialog and the options menu. Each test begins with Plots.start,
 * which resets the static fields that hold plot state, lets the first plot finish, then clicks
 * views. After each plot finishes it reads the newest chart line, static results such as
 * val_matrix and input, toasts and stored values. Some tests call Plots.nextSecond before
 * plotting, because history entries are keyed by the time to the second.
 */
package com.norberen.graphlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TableRow;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import lecho.lib.hellocharts.model.Line;
import lecho.lib.hellocharts.model.PointValue;

/**
 * Jobs 3 (input modes), 5 (line settings), 6 (curve fit) and 8 (options menu).
 */
@RunWith(RobolectricTestRunner.class)
public class DialogsTest {

    @Test
    public void eachModePlotsItsInput() throws Exception {
        MainActivity activity = Plots.start();

        // Mode 1 reads x(u);y(u), and cos and sin of the parameter trace the unit circle, so every
        // sample must satisfy x²+y²=1 within 1e-4.
        List<PointValue> circle = Plots.plotIn(activity, R.id.mode1, "cos(u);sin(u)");
        assertEquals("x(u);y(u)", ((TextView) activity.findViewById(R.id.coordbutt)).getText().toString());
        // 300 is the SIZE_PER_SIDE_X that Plots.start sets, the number of samples per curve.
        assertEquals(300, circle.size());
        for (PointValue p : circle) {
            assertEquals(1, p.getX() * p.getX() + p.getY() * p.getY(), 1e-4);
        }

        // Mode 2 reads r(θ), and a constant radius of 2 gives a circle with x²+y²=4.
        List<PointValue> polar = Plots.plotIn(activity, R.id.mode2, "2");
        assertEquals(300, polar.size());
        for (PointValue p : polar) {
            assertEquals(4, p.getX() * p.getX() + p.getY() * p.getY(), 1e-4);
        }

        // Mode 3 reads x,y pairs separated by semicolons and makes one point per pair, in input
        // order, so three pairs give three points.
        List<PointValue> points = Plots.plotIn(activity, R.id.mode3, "1,2;3,4;5,1");
        assertEquals(3, points.size());
        assertEquals(3f, points.get(1).getX(), 0f);
        assertEquals(4f, points.get(1).getY(), 0f);
        assertEquals(5f, points.get(2).getX(), 0f);
        assertEquals(1f, points.get(2).getY(), 0f);
        // A point list is drawn as markers with no connecting lines.
        assertTrue(Plots.newest(activity).hasPoints());
        assertFalse(Plots.newest(activity).hasLines());
    }

    @Test
    public void aMalformedPairStopsTheListAndTheAppCarriesOn() throws Exception {
        MainActivity activity = Plots.start();
        // The plot below must get its own history key, which is the time to the second.
        Plots.nextSecond();

        // The second pair has no y, so parsing stops there. Only the first pair's y of 2 lands in
        // val_matrix, and the next entries stay 0.
        Plots.plotIn(activity, R.id.mode3, "1,2;3;5,6");
        assertEquals(2f, MainActivity.val_matrix[0], 0f);
        assertEquals(0f, MainActivity.val_matrix[1], 0f);
        assertEquals(0f, MainActivity.val_matrix[2], 0f);

        // A later well-formed list still plots its two points, so the failed parse left the
        // activity usable.
        Plots.nextSecond();
        assertEquals(2, Plots.plotIn(activity, R.id.mode3, "1,2;3,4").size());
    }

    @Test
    public void lineSettingsReachTheNextPlotAndAreStored() throws Exception {
        MainActivity activity = Plots.start();

        // button1 opens the line settings dialog. The assertion below expects the third cell of
        // its second colour row to pick COLORS[7].
        activity.findViewById(R.id.button1).performClick();
        Dialog settings = ShadowDialog.getLatestDialog();
        ((TableRow) settings.findViewById(R.id.colortableRow2)).getChildAt(2).performClick();
        // switch1 turns on the fill under the line, which isFilled reports.
        settings.findViewById(R.id.switch1).performClick();
        // Releasing volume_bar at 10 sets the x span. The plot then runs from −2 to 2, while the
        // stored range and min are 40 and −20, ten times the plot's units.
        Plots.drag(settings.findViewById(R.id.volume_bar), 10);
        settings.dismiss();
        // The assertions below expect dismissing the dialog to replot with the new settings, so
        // the test waits for the background plot.
        Plots.finish(activity);

        Line line = Plots.newest(activity);
        assertEquals(Utils.COLORS[7], line.getColor());
        assertTrue(line.isFilled());
        assertEquals(-2f, line.getValues().get(0).getX(), 1e-5);
        assertEquals(2f, line.getValues().get(299).getX(), 1e-5);
        assertEquals(40, activity.getIntData("range", 0));
        assertEquals(-20, activity.getIntData("min", 0));
        // The second #-separated field of the stored input string holds the colour index, 7 here.
        assertEquals("7", activity.getStatusData("inputstrings", "").split("#")[1]);

        activity.findViewById(R.id.button1).performClick();
        settings = ShadowDialog.getLatestDialog();
        // Releasing each bar at its current progress must change nothing: range and min stay 40
        // and −20, the resolution stays 300 and the plot still ends at x=2.
        for (int bar : new int[]{R.id.volume_bar, R.id.seek1}) {
            SeekBar seekBar = settings.findViewById(bar);
            Plots.drag(seekBar, seekBar.getProgress());
        }
        settings.dismiss();
        Plots.finish(activity);
        assertEquals(40, activity.getIntData("range", 0));
        assertEquals(-20, activity.getIntData("min", 0));
        assertEquals(300, activity.getIntData("resolution", 0));
        assertEquals(2f, Plots.newest(activity).getValues().get(299).getX(), 1e-5);
    }

    /**
     * Plots the list, opens the fit dialog, lets its degree spinner settle, clicks the given
     * choice (0 for none) and then Fit.
     */
    private static MainActivity fit(String list, int choice) throws Exception {
        MainActivity activity = Plots.start();
        Plots.plotIn(activity, R.id.mode3, list);
        // The fitted curve is plotted as another entry, so it needs a new second.
        Plots.nextSecond();
        activity.findViewById(R.id.fit).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Running the pending main-looper work lets the degree spinner's selection settle before
        // the choice and Fit are clicked.
        shadowOf(Looper.getMainLooper()).idle();
        if (choice != 0) dialog.findViewById(choice).performClick();
        dialog.findViewById(R.id.fitbutton).performClick();
        Plots.finish(activity);
        return activity;
    }

    @Test
    public void aDegreeOneFitOfPointsOnALineGivesThatLine() throws Exception {
        // With no choice the fit is a polynomial. The three points lie exactly on y=1+2x, so χ² is
        // 0 and the result replaces the input as a mode-0 y(x) function.
        MainActivity activity = fit("1,3;2,5;4,9", 0);

        assertEquals("1+2x", MainActivity.input);
        assertEquals(0, MainActivity.mode);
        assertEquals("Best Fit (Estimated by Least Square) (χ²=0.000):\n y = 1+2x", ShadowToast.getTextOfLatestToast());
        List<PointValue> fitted = Plots.newest(activity).getValues();
        // The fitted curve spans only the data's x range, 1 to 4, not the default −5 to 5.
        assertEquals(1f, fitted.get(0).getX(), 1e-5);
        assertEquals(4f, fitted.get(fitted.size() - 1).getX(), 1e-5);
        for (PointValue p : fitted) {
            assertEquals(1 + 2 * p.getX(), p.getY(), 1e-4);
        }
    }

    @Test
    public void theGaussianChoiceFitsAGaussian() throws Exception {
        // The assertions expect a Gaussian with peak 2 centred at x=1. The points are symmetric
        // about x=1, so χ² comes out as 0 to three decimals.
        MainActivity activity = fit("-1,0.2707;0,1.2131;1,2;2,1.2131;3,0.2707", R.id.checkBox2);

        assertTrue(MainActivity.input.startsWith("2.0exp(-(x-(1.0))^2/(2("));
        assertTrue(ShadowToast.getTextOfLatestToast().contains("(χ²=0.000)"));
        List<PointValue> fitted = Plots.newest(activity).getValues();
        // Over −1 to 3, the middle sample lies close to x=1, so it must read about the peak of 2.
        assertEquals(2f, fitted.get(fitted.size() / 2).getY(), 1e-2);
        assertEquals(0.2707f, fitted.get(0).getY(), 1e-3);
    }

    @Test
    public void menuHidesTheTopBarShowsFunctionsAndOpensPages() throws Exception {
        MainActivity activity = Plots.start();
        View topBar = activity.findViewById(R.id.linearinframe);
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);

        // hide_settings toggles the top bar. Hiding starts a slide animation, which the non-null
        // getAnimation shows.
        shadowOf(activity).clickMenuItem(R.id.hide_settings);
        assertFalse(topBar.isShown());
        assertNotNull(topBar.getAnimation());
        // onPrepareOptionsMenu sets the item's title from the bar's current state.
        activity.onPrepareOptionsMenu(menu);
        assertEquals("Show", menu.findItem(R.id.hide_settings).getTitle().toString());
        shadowOf(activity).clickMenuItem(R.id.hide_settings);
        assertTrue(topBar.isShown());
        activity.onPrepareOptionsMenu(menu);
        assertEquals("Hide", menu.findItem(R.id.hide_settings).getTitle().toString());

        shadowOf(activity).clickMenuItem(R.id.func_settings);
        // The functions dialog's content holds a group whose children 1 and 2 are links, and each
        // link starts a view intent.
        ViewGroup links = (ViewGroup) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
        links = (ViewGroup) links.getChildAt(0);
        links.getChildAt(1).performClick();
        links.getChildAt(2).performClick();
        shadowOf(activity).clickMenuItem(R.id.settings);
        shadowOf(activity).clickMenuItem(R.id.action_settings);
        shadowOf(activity).clickMenuItem(R.id.about_settings);

        // Five ACTION_VIEW intents are expected in click order: the two dialog links, then
        // settings, action_settings and about_settings.
        String[] pages = {"http://www.graphsite.example/", "http://www.graphsite.example/mobiles/privacy.html",
                "market://details?id=com.example.plotter", "http://www.graphsite.example/mobiles/privacy.html",
                "http://www.graphsite.example/"};
        for (String page : pages) {
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, started.getAction());
            assertEquals(page, started.getDataString());
        }
    }
}
