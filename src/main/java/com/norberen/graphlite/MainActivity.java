/*
 * Plots typed math expressions or lists of x,y pairs on a zoomable line chart, keeps a history of
 * past plots in shared preferences and draws all of them together, fits polynomial or Gaussian
 * curves to the current samples, and saves a screenshot of the plot area. Text is entered through
 * a custom on-screen keyboard. Finishing an edit, closing the settings dialog or fitting starts
 * calOperation: onPreExecute copies the edit text into the static input, the background step calls
 * evalFunc to fill val_matrix and linexdata, and onPostExecute stores a history record and
 * rebuilds the chart from every stored record. The mode field picks how input is read: 0 y(x), 1
 * parametric x(u);y(u), 2 polar r(theta), 3 semicolon-separated x,y pairs. Many fields are static
 * and shared by evalFunc, getChart and the history methods, so val_min and val_max keep widening
 * across lines until something resets them.
 */
package com.norberen.graphlite;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.Editable;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import lecho.lib.hellocharts.gesture.ZoomType;
import lecho.lib.hellocharts.model.Axis;
import lecho.lib.hellocharts.model.Line;
import lecho.lib.hellocharts.model.LineChartData;
import lecho.lib.hellocharts.model.PointValue;
import lecho.lib.hellocharts.model.ValueShape;
import lecho.lib.hellocharts.model.Viewport;
import lecho.lib.hellocharts.view.LineChartView;

import org.apache.commons.math3.analysis.polynomials.PolynomialFunction;
import org.apache.commons.math3.fitting.GaussianCurveFitter;
import org.apache.commons.math3.fitting.PolynomialCurveFitter;
import org.apache.commons.math3.fitting.WeightedObservedPoints;
import org.javia.arity.Symbols;

public class MainActivity extends Activity {

    private LinearLayout layout;
    /**
     * One chart view is reused for every curve: getChart reconfigures this same object and returns
     * it, so each history line ends up in the same view.
     */
    private LineChartView chart;

    private float[] linedata, chartdate, piedata, fitData;
    /**
     * Holds the x value of each sample as text, parallel to val_matrix by index. In mode 3 the
     * entries are the x parts exactly as typed; in the other modes they come from Double.toString
     * of the computed x.
     */
    private String[] linexdata;

    ImageButton colorb;

    /**
     * Style flags read by getChart and addLine. isFilled, hasPoints and hasLines are also written
     * into fields 4 to 6 of every status record, and modeChange and dlgDismiss overwrite hasPoints
     * and hasLines to suit the chosen mode.
     */
    private boolean hasAxes = true;
    private boolean hasAxesNames = true;
    private boolean hasLines = true;
    private boolean hasPoints = false;

    private ValueShape shape = ValueShape.CIRCLE;
    private boolean isFilled = false;
    private boolean hasLabels = false;
    private boolean isCubic = true;
    private boolean hasLabelForSelected = false;


    ImageButton saveb, plotb, menub;

    /**
     * Index into Utils.COLORS for the current line. checkandSetHistList advances it modulo the
     * array length on each save, unless the user has just picked a color by hand.
     */
    static int color_num;
    /**
     * The y value of each sample from the latest evaluation, indexed like linexdata, and read by
     * datatoString and onFit.
     */
    static float val_matrix[];
    /**
     * Number of samples per curve in modes 0 to 2. It is stored under "resolution", and
     * retrieveStatus caps it at 800 on load.
     */
    static int SIZE_PER_SIDE_X = 300;
    /**
     * The sampled interval runs from MIN_POSITION over a width of POSITION_RANGE, so the defaults
     * give -5 to 5. val_min and val_max are running bounds that evalFunc sets and that getChart
     * and the history code widen.
     */
    static float val_min, val_max, MIN_POSITION = -5.f, POSITION_RANGE = 10.0f;
    /**
     * Static list holding every Line on the chart. getChart appends to it, and it is cleared only
     * before the chart is rebuilt from history.
     */
    static List<Line> lines;



    //History list holder
    ScrollView histHolder;

    /**
     * Label showing the current input form, for example " y(x)", updated by modeChange and
     * dlgDismiss.
     */
    TextView modeText;

    Keyboard keyBoard;
    /**
     * Bound lazily by onEditFunction or showCustomKeyboard, so it is null until the editor is
     * first opened; isCustomKeyboardVisible tolerates that.
     */
    CustomKeyboardView keyView;

    private CustomEditText mFilterEditText;
    //Edit Text for function by users

    static int mode;

    /**
     * Static so that a later instance of the activity can destroy the ad view left by an earlier
     * one before binding its own.
     */
    private static AdView mAdView;
    private static AdRequest adRequest;

    private LinearLayout topmenu;

    //spinner

    private ProgressBar spinner;
    private Spinner spinner_poly;

    private CheckBox cB1, cB2;

    /**
     * A single preferences file holds every setting, the history index and all history records.
     */
    private String MY_PREFS_NAME = "prefsettings";
    /**
     * Key of the history index: a comma-separated list of timestamp keys, newest first. Each key
     * maps to a status record, and "data" plus the key maps to that curve's samples.
     */
    private String histIndex = "histindex";
    /**
     * Static text of the expression or list being plotted. onPreExecute normalizes it, and
     * evalFunc and the history code read it.
     */
    static String input = "";

    //Dialog
    private Dialog dlg;

    /**
     * Snapshot of the parameters of the last calculation, taken by setPreParameters and compared
     * in isSameCal; -1 means nothing has been computed yet.
     */
    int PRE_SIZE_PER_SIDE = -1;
    float PRE_POSITION_RANGE = -1.f;
    int PRE_MODE = -1;

    /**
     * True when the mode picked in the mode dialog equals the previous mode. onPreExecute only
     * falls back to the newest history input or the default text when this holds.
     */
    private boolean wasMode = true;
    /**
     * History entries at this position or later in the stored index are deleted by
     * checkandSetHistList.
     */
    private int maxHistLines = 30;


    /**
     * Expression evaluator used for every sample. It throws on text it cannot parse, and every
     * caller catches that and keeps 0 or a fallback label.
     */
    private Symbols symbols = new Symbols();

    //isSameCal
    String pre_input = "";
    /**
     * is_option_changed is set when a color is picked in the settings dialog, so the next save
     * keeps that color instead of advancing it.
     */
    private boolean is_back = false, is_option_changed = false;

    //keyboard flag
    private boolean wasKeyOn = false;

    //Stored touch positions of two pointers
    private float mPrimStartTouchEventX = -1, mPrimStartTouchEventY = -1, mSecStartTouchEventX = -1, mSecStartTouchEventY = -1;
    /**
     * Pointer count from the last chart touch event; onTouchEvent1 resets it to 0 after each lift.
     */
    private int mPtrCount = 0;
    private float zoomLevel = 1.0f;

    /**
     * poly_deg is the polynomial degree, taken from the spinner position; fit_func_num is 0 for a
     * polynomial fit and 1 for a Gaussian fit.
     */
    private int poly_deg = 1, fit_func_num = 0;
    /**
     * Set by onFit just before it starts a calculation, and cleared at the end of onPostExecute.
     * While set, evalFunc samples over the fitted x span and the fill is turned off.
     */
    private boolean isFitted = false;
    /**
     * chisquare is -1 when there is no fit result. fitxmin and fitxmax hold the x extent of the
     * data that was fitted.
     */
    private float chisquare = -1, fitxmin = 0, fitxmax = 0;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        topmenu = (LinearLayout) findViewById(R.id.linearinframe);
        layout = (LinearLayout) findViewById(R.id.linear);


        ImageButton upadv = (ImageButton) findViewById(R.id.button3);
        upadv.setVisibility(View.GONE);

        saveb = (ImageButton) findViewById(R.id.save);
        histHolder = (ScrollView) findViewById(R.id.hist_holder);
        modeText = (TextView) findViewById(R.id.coordbutt);

        histHolder.setVisibility(View.GONE);

        plotb = (ImageButton) findViewById(R.id.button2);
        menub = (ImageButton) findViewById(R.id.button1);


        plotb.setVisibility(View.GONE);

        spinner = (ProgressBar) findViewById(R.id.progressBar);
        spinner.setIndeterminate(true);

        // Any failure while reading preferences is ignored, and the field defaults stay in place.
        try {
            retrieveStatus();
        } catch (Exception e) {

        }//Retrieve preference


        // Only an empty y(x) input gets the default example expression; the other modes keep an
        // empty string.
        if (input.equals("") && mode == 0) {
            input = getResources().getString(R.string.input_strings);
        }


        plotb.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                new calOperation().execute();
            }
        });

        // Built in code rather than in the layout; setLine adds it to the plot container after
        // each calculation.
        chart = new LineChartView(getBaseContext());
        chart.setMinimumHeight(600);

        // Runs before intRunGL so that the mode label and flags are set before the first
        // calculation. modeChange also resets hasPoints and hasLines for the mode, which replaces
        // the values retrieveStatus just read.
        modeChange(mode);//initialize mode

        // intRunGL ends by starting the first calculation, so the stored input is plotted as soon
        // as the activity opens.
        intRunGL();


        // Destroys a view held from an earlier activity instance before the static field is
        // pointed at this layout's view.
        if (mAdView != null) {
            mAdView.destroy();
        }
        mAdView = (AdView) findViewById(R.id.adView);
        // The request is built once per process and reused on every load.
        if (adRequest == null) {
            adRequest = new AdRequest.Builder()
                    .build();
        }
        mAdView.loadAd(adRequest);


    }


    @Override
    public void onResume() {
        // Same rebinding as in onCreate, done on every resume before the superclass call. Only a view
        // from another layout is destroyed; the one already bound is loaded again.
        if (mAdView != null && mAdView != findViewById(R.id.adView)) {
            mAdView.destroy();
        }
        mAdView = (AdView) findViewById(R.id.adView);
        if (adRequest == null) {
            adRequest = new AdRequest.Builder()
                    .build();
        }
        mAdView.loadAd(adRequest);

        super.onResume();
    }

    private void getXdata(String[] data) {
        linexdata = data;
    }

    /**
     * Called from onPostExecute so that the latest samples are also kept in linedata.
     */
    private void setLineData(float[] data, String[] xdata) {
        linedata = data;
        linexdata = xdata;
    }


    /**
     * Wires up the expression field and the plot-area touch handling, then starts the first
     * calculation.
     */
    public void intRunGL() {
        // This window flag keeps the system input method away from the window, so text is entered
        // only through the custom keyboard view.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM, WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        mFilterEditText = (CustomEditText) findViewById(R.id.edit);
        // Preloads the field with the input restored from preferences, or with the default
        // expression.
        mFilterEditText.setText(input);
        mFilterEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The GO action ends editing through hideCustomKeyboard(true), which also
                // recomputes. Returning false lets the field's default action handling run too.
                if ((actionId == EditorInfo.IME_ACTION_GO)) {
                    if (isCustomKeyboardVisible()) {
                        hideCustomKeyboard(true);
                    }
                }
                return false;
            }
        });
        // The field is drawn in the color the current line will get.
        mFilterEditText.setTextColor(Utils.COLORS[color_num]);
        mFilterEditText.setFocusableInTouchMode(true);

        // A portrait keyboard is built eagerly. onConfigurationChanged clears it, so the next show
        // picks the layout for the new orientation.
        keyBoard = new Keyboard(MainActivity.this, R.xml.qwerty);  //program the keyboard

        mFilterEditText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Any touch on the field opens the editor, showing the history panel and the
                // keyboard. Returning false still lets the EditText place the cursor.
                onEditFunction();
                return false;
            }
        });

        layout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Touching the plot area while editing leaves edit mode without recomputing,
                // because hideCustomKeyboard(false) only runs the hide animation.
                if (mFilterEditText.isShown()) {
                    mFilterEditText.clearFocus();
                    mFilterEditText.clearComposingText();

                    finishCalMode();
                    if (isCustomKeyboardVisible()) {
                        hideCustomKeyboard(false);
                    }
                }
                return false;
            }
        });


        // First plot of whatever input was restored.
        new calOperation().execute();
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // The history panel is closed, because its size depends on the keyboard height, which
        // changes with orientation.
        if (histHolder.isShown()) {
            finishCalMode();
        }

        // Remembers whether the keyboard was showing and hides it at once, without animation. The
        // layout listener in onEditFunction shows it again once the new layout has been measured.
        wasKeyOn = false;
        if (isCustomKeyboardVisible()) {
            wasKeyOn = true;
            //hide keyboard temporary
            keyView.setVisibility(View.GONE);
            keyView.setEnabled(false);
        }

        // Dropping the keyboard makes the next show build it from the XML for the new orientation,
        // where width greater than height means landscape.
        if (keyBoard != null) {
            keyBoard = null;
        }
    }


    /**
     * Opens the editor: it shows the history panel, binds the keyboard view, installs a key
     * listener and a layout listener, fills the history list and slides the keyboard in. Both
     * listeners are installed again on every call.
     */
    private void onEditFunction() {
        histHolder.setVisibility(View.VISIBLE);

        keyView = (CustomKeyboardView) findViewById(R.id.mykeyboard);


        histHolder.setVerticalScrollBarEnabled(true);

        KeyboardView.OnKeyboardActionListener listener = new KeyboardView.OnKeyboardActionListener() {
            @Override
            public void swipeUp() {
            }

            @Override
            public void swipeRight() {
            }

            @Override
            public void swipeLeft() {
            }

            @Override
            public void swipeDown() {
            }

            @Override
            public void onText(CharSequence text) {
            }

            @Override
            public void onRelease(int primaryCode) {
            }

            @Override
            public void onPress(int primaryCode) {
            }

            @Override
            public void onKey(int primaryCode, int[] keyCodes) {
                // Keys go to whichever EditText has focus; with no focused EditText the key is
                // dropped.
                View focusCurrent = getWindow().getCurrentFocus();
                if (focusCurrent == null || !(focusCurrent instanceof EditText))
                    return;
                EditText edittext = (EditText) focusCurrent;
                Editable editable = edittext.getText();
                // The text is copied before the selection is removed, so a DONE key can put back
                // text that the removal below took out.
                CharSequence text_bef_cur = editable.toString();
                int start = edittext.getSelectionStart();
                int end = edittext.getSelectionEnd();

                // Any selection is removed first. Typing then replaces the selection, and DELETE
                // over a selection removes only the selection, because the extra delete below
                // needs start equal to end.
                editable.delete(Math.min(start, end), Math.max(start, end));  //Remove selected text
                if (primaryCode == Keyboard.KEYCODE_DELETE) {
                    if (editable != null && start > 0 && start == end)
                        editable.delete(start - 1, start); //Remove character left of the cursor.
                } else if (primaryCode == Keyboard.KEYCODE_DONE) {
                    // DONE moves focus to the next EditText below, if there is one; otherwise it
                    // finishes editing and recomputes through hideCustomKeyboard(true).
                    View v = edittext.focusSearch(View.FOCUS_DOWN);
                    if (v != null && (v instanceof EditText)) {
                        v.requestFocus();
                    } else {
                        // Restores the text captured before the selection removal, so pressing
                        // DONE never deletes selected text.
                        if (!text_bef_cur.equals("")) {
                            edittext.setText(text_bef_cur);
                        }
                        hideCustomKeyboard(true);
                    }
                } else {
                    //primaryCode would get ASCII code, so use (char) to translate it back to char.
                    if (primaryCode == -500) {
                        editable.insert(start, getResources().getString(R.string.theta));
                    } else {
                        editable.insert(start, Character.toString((char) primaryCode));
                    }//Inserting the key pressed into the text view
                }
            }
        };

        keyView.setOnKeyboardActionListener(listener);

        keyView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Runs after each layout pass. It rebuilds the keyboard when
                // onConfigurationChanged has cleared it, and shows it again if it was visible
                // before the rotation.
                if (keyBoard == null) {
                    // Picks the landscape keyboard XML when the screen is wider than tall.
                    int ori = getResources().getDisplayMetrics().widthPixels > getResources().getDisplayMetrics().heightPixels ?
                            R.xml.qwertland : R.xml.qwerty;

                    keyBoard = new Keyboard(MainActivity.this, ori);

                    keyView.setKeyboard(keyBoard);
                }
                if (wasKeyOn) {
                    setEditMode();
                    showKeyboardWithAnimation(true);
                    wasKeyOn = false;
                }
            }
        });

        // Key previews are turned off, so pressing a key shows no popup above it.
        keyView.setPreviewEnabled(false);
        //Disable the preview key

        //Screen orientation
        if (keyBoard == null) {
            int ori = getResources().getDisplayMetrics().widthPixels > getResources().getDisplayMetrics().heightPixels ?
                    R.xml.qwertland : R.xml.qwerty;

            keyBoard = new Keyboard(MainActivity.this, ori);
        }

        keyView.setKeyboard(keyBoard);

        // Edit mode hides the save, menu and plot buttons. The history list is rebuilt from
        // preferences on every open, so it reflects the latest saves and removals.
        setEditMode();
        buildHistLayout();
        showCustomKeyboard(false);
    }

    /**
     * Ends editing. With use_thread true a new calculation starts, and its onPreExecute slides the
     * keyboard out; with false the keyboard is only animated away and nothing is recomputed.
     */
    public void hideCustomKeyboard(boolean use_thread) {
        keyView.setEnabled(false);
        //Disable keyboard


        mFilterEditText.clearFocus();
        mFilterEditText.clearComposingText();


        // The save button stays hidden until finishCalMode shows it again after the calculation.
        if (saveb.isShown()) {
            saveb.setVisibility(View.GONE);
        }

        if (use_thread) {
            try {
                MainActivity.this.wait(410);
            } catch (Exception e) {

            }
            new calOperation().execute();
        } else {
            hideKeyboardWithAnimation();
        }

    }//Used when completing edittext

    /**
     * Shows the keyboard and fits the history panel above it, with a bottom margin equal to the
     * keyboard height.
     */
    public void showCustomKeyboard(boolean is_actionbar_hide) {

        int width_h = getResources().getDisplayMetrics().widthPixels;
        int height_h = getResources().getDisplayMetrics().heightPixels;


        if (keyBoard == null) {
            int ori = width_h > height_h ? R.xml.qwertland : R.xml.qwerty;

            keyBoard = new Keyboard(MainActivity.this, ori);
            keyView.setKeyboard(keyBoard);
        }

        if (keyView == null) {
            keyView = (CustomKeyboardView) findViewById(R.id.mykeyboard);
            keyView.setKeyboard(keyBoard);
        }

        showKeyboardWithAnimation(is_actionbar_hide);//Popup Keyboard

        keyView.setEnabled(true);
        // Before the first layout the keyboard view measures under 40 px, so a third of the screen
        // height is assumed and extra padding is added. On a screen 1920 px tall that gives a
        // height of 640 and a padding of 1920/4+5 = 485.
        int keyboard_height = (height_h / 3);
        int hist_padding = 10;
        if (keyView.getHeight() < 40) {
            keyboard_height = height_h / 3;
            hist_padding = height_h / 4 + 5;
        } else {
            keyboard_height = keyView.getHeight();
        }

        // The history holder's bottom margin is set 3 px less than the keyboard height, so the
        // list ends just above the keys.
        ViewGroup.LayoutParams histListParams = histHolder.getLayoutParams();
        if (histHolder != null) {
            if (histListParams instanceof ViewGroup.MarginLayoutParams) {
                ((ViewGroup.MarginLayoutParams) histListParams).bottomMargin = keyboard_height - 3;
            }

            //ajust padding
            histHolder.setPadding(0, 0, 0, hist_padding);
        }


        // Brings the keyboard in front of the chart and the history panel.
        keyView.bringToFront();
    }

    /**
     * Only animates when the view is GONE, so a keyboard that is already shown is not slid in
     * again. The flag selects the alternative slide-in animation.
     */
    private void showKeyboardWithAnimation(boolean is_actionbar_hide) {

        if (keyView.getVisibility() == View.GONE) {
            if (keyBoard == null) {
                int ori = getResources().getDisplayMetrics().widthPixels > getResources().getDisplayMetrics().heightPixels ?
                        R.xml.qwertland : R.xml.qwerty;

                keyBoard = new Keyboard(MainActivity.this, ori);
                keyView.setKeyboard(keyBoard);
            }

            Animation animation = AnimationUtils.loadAnimation(this,
                    is_actionbar_hide ? R.anim.slide_in_bottom_rot : R.anim.slide_in_bottom);
            keyView.showWithAnimation(animation);
        }
    }

    private void hideKeyboardWithAnimation() {
        // Runs only while the keyboard is visible, so repeated calls do not replay the slide-out.
        if (keyView.getVisibility() == View.VISIBLE) {
            Animation animation =
                    AnimationUtils.loadAnimation(this, R.anim.slide_out_bottom);
            keyView.hideWithAnimation(animation);
        }
    }

    /**
     * Returns false when keyView is still null, because the NullPointerException is caught.
     */
    public boolean isCustomKeyboardVisible() {
        boolean res = false;
        try {
            res = keyView.getVisibility() == View.VISIBLE;
        } catch (Exception e) {

        }
        return res;
    }

    /**
     * True only when range, resolution, mode and input all equal the snapshot taken by
     * setPreParameters. The float comparison is exact, but both sides hold copied values, not
     * recomputed ones.
     */
    public boolean isSameCal() {
        boolean res = PRE_POSITION_RANGE == POSITION_RANGE
                && PRE_SIZE_PER_SIDE == SIZE_PER_SIDE_X
                && PRE_MODE == mode;
        if (res) res = pre_input.equals(input);
        return res;
    }

    public void setPreParameters() {
        PRE_POSITION_RANGE = POSITION_RANGE;
        PRE_SIZE_PER_SIDE = SIZE_PER_SIDE_X;
        PRE_MODE = mode;
        pre_input = input;
    }

    /**
     * Adds one curve to the chart. The fill is suppressed while isFitted is set. The current
     * viewport is set to the data extent, and the maximum viewport is widened by twice that extent
     * on every side, so x data from -5 to 5 shows -5..5 but can pan or zoom out to -25..25.
     */
    public void setLine(float[] data, float[] dataX, int color_num, float min, float max, boolean isFilled, boolean hasPoints, boolean hasLines) {
        chart = getChart(data, dataX, color_num, !isFitted && isFilled, hasPoints, hasLines);
        Viewport mvp = new Viewport(chart.getMaximumViewport());
        float ydiffrange = mvp.top - mvp.bottom;
        float xdiffrange = mvp.right - mvp.left;
        chart.setViewportCalculationEnabled(true);
        chart.setCurrentViewport(mvp);
        mvp.left -= Math.abs(xdiffrange) * 2;
        mvp.right += Math.abs(xdiffrange) * 2;
        mvp.bottom -= Math.abs(ydiffrange) * 2;
        mvp.top += Math.abs(ydiffrange) * 2;

        chart.setMaximumViewport(mvp);
        layout.addView(chart);
    }


    /**
     * Samples the current input into val_matrix (y) and linexdata (x labels) and records their min
     * and max in val_min and val_max. Callers read these fields rather than the return value.
     */
    public boolean evalFunc() {
        float val_total = 0;
        int mSIZE_PER_SIDE_X = SIZE_PER_SIDE_X;
        float mMIN_POS = MIN_POSITION, mPOS_RANGE = POSITION_RANGE;
        String[] plane_input = {};
        double mX = 0.0;


        // In list mode the sample count is the number of ';' entries, and a trailing blank entry
        // is dropped. For example "1,2;3,4; " splits into three parts, the last being " ", so the
        // count becomes 2.
        if (mode == 3) {
            mSIZE_PER_SIDE_X = input.split(";").length;
            if (mSIZE_PER_SIDE_X > 0 && input.split(";")[mSIZE_PER_SIDE_X - 1].replace(" ", "").equals("")) {
                mSIZE_PER_SIDE_X--;
            }
            plane_input = input.split(";");
            // Input with no entries returns before the arrays are reallocated, so the previous
            // samples stay in place.
            if (mSIZE_PER_SIDE_X < 1) return false;
        }

        val_matrix = new float[mSIZE_PER_SIDE_X];
        linexdata = new String[mSIZE_PER_SIDE_X];
        // Newlines are removed, and "exp" is rewritten as "(e)^" so that its letter x is not
        // replaced by the sample value later; for example "exp(x)" becomes "(e)^(x)".
        String input_1 = input.replace("\n", "");

        String fo_input_tmp = input_1.replace("exp", "(e)^");

        float mxpos = mMIN_POS;

        // After a fit the samples span the fitted data's x extent; data with x from 1 to 4 is
        // sampled from 1 over a width of 3.
        if (isFitted) {
            mxpos = fitxmin;
            mPOS_RANGE = fitxmax - fitxmin;
        }
        for (int i = 0; i < mSIZE_PER_SIDE_X; i++) {
            double val_temp = 0;
            if (mode < 3) {
                // Samples are spread evenly from the start to the end of the range inclusive. With
                // 300 samples, start -5 and width 10, sample 0 is at -5.0 and sample 299 at 5.0.
                float xoffset = (i / ((float) mSIZE_PER_SIDE_X - 1)) * mPOS_RANGE;
                mX = mxpos + xoffset;
                double val_eval = 0;
                // A parse or evaluation error leaves the value at 0, and a NaN result is also
                // turned into 0.
                try {
                    val_eval = symbols.eval(getInputString(fo_input_tmp, mX, mode, i));
                } catch (Exception e) {

                }
                if (Double.isNaN(val_eval)) val_eval = 0.0d;

                // An infinite value is evaluated again at mX + xoffset/50. With 11 samples over a
                // width of 10, sample 1 has an offset of 1 and is retried 0.02 further right;
                // sample 0 has an offset of 0 and is retried at the same x.
                if (Double.isInfinite(val_eval)) {
                    try {
                        val_temp = symbols.eval(getInputString(fo_input_tmp, mX + xoffset / 50.0, mode, i));
                    } catch (Exception e) {

                    }
                } else {
                    val_temp = val_eval;
                }//If value is INFINITY -> recalculate it at a slightly shifted position.

                // In polar mode the result is r, and y = r·sin(θ); getInputString already stored x
                // = cos(θ)·r as the label.
                if (mode == 2) val_temp *= Math.sin(mX);//Polar: y = r * sin(theta)
            } else if (isFitted) {
                try {
                    val_temp = symbols.eval(getInputString(fo_input_tmp, Float.valueOf(linexdata[i]), mode, i));
                } catch (Exception e) {

                }
            } else {
                // Each list entry is read as "x,y": "2,4" gives the label "2" and the value 4.0. A
                // malformed entry sets the label to "0." and returns at once, leaving later
                // samples at 0.
                try {
                    val_temp = Double.valueOf(plane_input[i].split(",")[1]);
                    linexdata[i] = plane_input[i].split(",")[0];
                } catch (Exception e) {
                    linexdata[i] = "0.";
                    return false;
                }
            }

            val_total = (float) val_temp;

            // The bounds restart at the first sample, so val_min and val_max describe this curve
            // alone until getChart and the history code widen them.
            if (i == 0) {
                val_min = val_total;
                val_max = val_total;
            }
            if (val_total > val_max) {
                val_max = val_total;
            }
            if (val_total < val_min) {
                val_min = val_total;
            }
            val_matrix[i] = val_total;
        }
        return false;
    }

    /**
     * Turns the input into a concrete expression for one sample and, as a side effect, stores that
     * sample's x label in linexdata. At index 0 it also writes the mode field.
     */
    public String getInputString(String fo_input_tmp, double mval_total, int mode, int index) {

        String input_final = fo_input_tmp;
        String mX = Double.toString(mval_total);
        if (index == 0) {
            setMode(mode);
        }
        if (mode == 0) {
            // "max" is hidden behind a placeholder while x is substituted, so its letter x is
            // kept. For example "max(x,1)" at 1.5 becomes "max((1.5),1)".
            input_final = fo_input_tmp.replace("max", "@$$").replace("x", "(" + mX + ")").replace("@$$", "max");
            linexdata[index] = mX;
        } else if (mode == 1) {

            // Parametric input is "x(u);y(u)". The second part is returned as the y expression and
            // the first is evaluated for the x label; "cos(u);sin(u)" at 0.5 gives y "sin((0.5))"
            // and x "cos((0.5))". Input without ';' throws here, and evalFunc catches that and
            // keeps 0.
            input_final = fo_input_tmp.split(";")[1].replace("u", "(" + mX + ")");
            String input_x = fo_input_tmp.split(";")[0].replace("u", "(" + mX + ")");

            double mreal = 0.0;
            try {
                mreal = symbols.eval(input_x);
                linexdata[index] = Double.toString(mreal);

            } catch (Exception e) {
            }
        } else {
            // Function names are hidden behind placeholders while the theta string is replaced by
            // the sample value, so the replacement cannot alter them; the names are put back
            // afterwards.
            input_final = fo_input_tmp.replace("sqrt", "@&$").replace("tan", "@&#").replace("cot", "@&&").replace("cbrt", "@$$");
            input_final = input_final.replace(getResources().getString(R.string.theta), "(" + mX + ")");
            input_final = input_final.replace("@&$", "sqrt").replace("@&#", "tan").replace("@&&", "cot").replace("@$$", "cbrt");
            if (mode == 2) {
                // The polar x label is cos(θ) times r, evaluated here; if evaluation fails the
                // label is "0.".
                String pol_ftmp = "cos(" + mX + ")*" + input_final;
                double mreal = 0.0;
                try {
                    mreal = symbols.eval(pol_ftmp);
                    linexdata[index] = Double.toString(mreal);
                } catch (Exception e) {
                    linexdata[index] = "0.";
                }
            }
        }
        return input_final;
    }


    public void setMode(int mode_e) {
        mode = mode_e;
    }


    /**
     * String.split on an empty index yields one empty element, so a fresh install gives one empty
     * key; buildHistLayout skips empty keys.
     */
    public String[] getHistList() {

        return getStatusData(histIndex, "").split(",");
    }


    /**
     * Returns a new array in the opposite order, for example ["a","b","c"] becomes ["c","b","a"];
     * the input array is left unchanged.
     */
    public String[] reverseList(String[] data) {
        int mlen = data.length;
        String[] data_inv = new String[mlen];
        int n = 0;
        for (String eli : data) {
            data_inv[mlen - 1 - n] = eli;
            n++;
        }

        return data_inv;
    }

    /**
     * Leaves edit mode: the text size goes back to 17 (edit mode uses 19), the history panel and
     * the progress spinner are hidden, and the three toolbar buttons are shown.
     */
    public void finishCalMode() {
        mFilterEditText.setTextSize(17);
        mFilterEditText.setTextColor(Utils.COLORS[color_num]);
        if (histHolder.isShown()) {
            histHolder.setVisibility(View.GONE);
        }

        if (!saveb.isShown()) {
            saveb.setVisibility(View.VISIBLE);
        }
        if (!menub.isShown()) {
            menub.setVisibility(View.VISIBLE);
        }
        if (!plotb.isShown()) {
            plotb.setVisibility(View.VISIBLE);
        }

        if (spinner.isShown()) {
            spinner.setVisibility(View.GONE);
        }
    }


    /**
     * apply() writes to disk in the background, but later reads through getSharedPreferences in
     * the same process already see the new value.
     */
    public void setStatusData(String id, String data) {
        SharedPreferences settings = getSharedPreferences(MY_PREFS_NAME, Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = settings.edit();
        editor.putString(id, data);
        editor.apply();
    }

    public String getStatusData(String id, String default_data) {
        SharedPreferences settings = getSharedPreferences(MY_PREFS_NAME, Context.MODE_PRIVATE);
        //Retrieving data
        return settings.getString(id, default_data);
    }

    public void setIntData(String id, int data) {
        SharedPreferences settings = getSharedPreferences(MY_PREFS_NAME, Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = settings.edit();
        editor.putInt(id, data);
        editor.apply();
    }

    public void removeStoredItem(String id) {
        SharedPreferences settings = getSharedPreferences(MY_PREFS_NAME, Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = settings.edit();
        editor.remove(id);
        editor.apply();
    }

    public int getIntData(String id, int default_data) {
        SharedPreferences settings = getSharedPreferences(MY_PREFS_NAME, Context.MODE_PRIVATE);
        //Retrieving data
        return settings.getInt(id, default_data);
    }


    /**
     * Restores the last plot's settings. The "inputstrings" record is '#'-separated: input, color
     * index, min, max, filled, points, lines, mode. Each field is read in its own try, so a short
     * or damaged record only loses the fields it lacks.
     */
    public void retrieveStatus() {
        String status = "inputstrings";

        try {
            // The current input is the default, so a missing record keeps it.
            input = getStatusData(status, input).split("#")[0];
        } catch (Exception e) {
        }
        try {
            mode = getIntData("coordmode", mode);
        } catch (Exception e) {
        }

        try {
            color_num = Integer.valueOf(getStatusData(status, input).split("#")[1]);
        } catch (Exception e) {

        }

        try {
            isFilled = Boolean.valueOf(getStatusData(status, input).split("#")[4]);
        } catch (Exception e) {

        }

        // Falls back to no points and drawn lines when the record has no such field.
        try {
            hasPoints = Boolean.valueOf(getStatusData(status, input).split("#")[5]);
        } catch (Exception e) {
            hasPoints = false;
        }
        try {
            hasLines = Boolean.valueOf(getStatusData(status, input).split("#")[6]);
        } catch (Exception e) {
            hasLines = true;
        }

        try {
            // Range and start are stored as whole tenths; a stored 100 becomes 10.0. The default
            // passes the current value times ten, so a missing key keeps the current value.
            POSITION_RANGE = (float) getIntData("range", (int) (POSITION_RANGE * 10)) / 10;
        } catch (Exception e) {
        }
        try {
            MIN_POSITION = (float) getIntData("min", (int) (MIN_POSITION * 10)) / 10;
        } catch (Exception e) {
        }
        try {
            SIZE_PER_SIDE_X = getIntData("resolution", SIZE_PER_SIDE_X);

            // Loaded resolutions are capped at 800 samples.
            if (SIZE_PER_SIDE_X > 800)
                SIZE_PER_SIDE_X = 800;
        } catch (Exception e) {
        }
    }

    /**
     * Rebuilds the chart from every history record, oldest first, so the newest curve is appended
     * last. A record whose data cannot be read is skipped through the catch.
     */
    public void retrieveallStatus() {
        /*Retrieve all the status stored in memory*/
        String[] _histList = getHistList();

        for (int i = _histList.length - 1; i > -1; i--) {
            try {
                //Retrieve ydata,xdata
                String status = _histList[i];
                // Field 0 of the data record holds the y values and field 1 the x labels (see
                // datatoString).
                String[] ydata = getHistInput("data" + status).split("#")[0].split(",");
                // The data record holds "y1,y2,...#x1,x2,..."; field 1 gives the x values.
                String[] xdata = getHistInput("data" + status).split("#")[1].split(",");
                String statuses = getHistInput(status);
                int color_num = Integer.valueOf(statuses.split("#")[1]);

                float[] data_matrix = stringtoData(ydata);
                float[] dataX_matrix = stringtoData(xdata);
                if (data_matrix.length < 1 || dataX_matrix.length < 1) {
                    continue;
                }

                // The global bounds are widened by each stored curve's own min and max.
                if (val_max < Float.valueOf(statuses.split("#")[3])) {
                    val_max = Float.valueOf(statuses.split("#")[3]);
                }
                if (val_min > Float.valueOf(statuses.split("#")[2])) {
                    val_min = Float.valueOf(statuses.split("#")[2]);
                }

                boolean isFilled = Boolean.valueOf(statuses.split("#")[4]);
                boolean hasLines = Boolean.valueOf(statuses.split("#")[6]);
                boolean hasPoints = Boolean.valueOf(statuses.split("#")[5]);

                setLine(data_matrix, dataX_matrix, color_num, val_min, val_max, isFilled, hasPoints, hasLines);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Removes one history entry, chosen by its timestamp key from the row's remove button. The
     * index is rebuilt without the matching entries, and each match's status and data records are
     * deleted.
     */
    public void removeStatus(String key) {
        try {
            String[] _histList = getHistList();
            String statuses = getHistInput(key);
            if (_histList.length > 0) {
                removeStoredItem(histIndex);

                String newHist = "";
                for (String status : _histList) {
                    //Must compare with two situations of one is with input mode and the other without it.
                    if (key.equals(status) || key.equals(getHistInput(status).split("#")[0]) || key.split("#")[0].equals(getHistInput(status).split("#")[0])) {
                        removeStoredItem(key);

                        removeStoredItem("data" + key);
                        // The editor is cleared if it still shows the input of the removed curve.
                        if (mFilterEditText.getText().toString().equals(statuses.split("#")[0])) {
                            mFilterEditText.setText("");
                        }
                        // The bounds are zeroed so that the next rebuild derives them again from
                        // the remaining curves.
                        val_max = 0;
                        val_min = 0;
                        continue;
                    }
                    newHist += (newHist.equals("") ? "" : ",") + status;
                }
                setStatusData(histIndex, newHist);
            }
        } catch (Exception e) {
        }
    }


    /**
     * Blank input is never saved to history.
     */
    public void setHistData() {
        if (input.replace(" ", "").equals("")) return;
        checkandSetHistList();
    }

    public String getHistInput(String status) {
        return getStatusData(status, "");
    }


    /**
     * Strips one trailing comma: "1,2," becomes "1,2", and an empty string is returned unchanged.
     */
    public String removeLast(String str) {
        final int length = str.length();
        if (length == 0) {
            return str;
        }
        if (str.charAt(length - 1) == ',') {
            return str.substring(0, length - 1);
        } else {
            return str;
        }
    }


    /**
     * Saves the current plot as the newest history entry. It rebuilds the index, drops old and
     * duplicate entries, then writes the status record and the sample data under a new timestamp
     * key.
     */
    public void checkandSetHistList() {
        /*Reallocate the History list in memory*/

        String[] _histList = getHistList();
        removeStoredItem(histIndex);
        // Each new save moves to the next color, wrapping at the end of Utils.COLORS, unless the
        // user chose a color in settings.
        if (!is_option_changed) {
            color_num++;
            color_num %= Utils.COLORS.length;
        }
        String newHist = "";
        int n = 0;
        for (String status : _histList) {
            // Entries at position 30 or later in the stored index are deleted together with their
            // data; the new key is added afterwards.
            if (n > maxHistLines - 1) {
                removeStoredItem(status);
                removeStoredItem("data" + status);
                n++;
                continue;
            }
            // An older entry with the same input is replaced. Its color is kept unless a color was
            // just picked, and its stored min and max widen the current bounds.
            if (input.equals(getHistInput(status).split("#")[0])) {
                try {
                    //remove the older status with same name before add it
                    String statuses = getHistInput(status);
                    if (!is_option_changed) {
                        color_num = Integer.valueOf(statuses.split("#")[1]);
                    }

                    if (val_max < Float.valueOf(statuses.split("#")[3])) {
                        val_max = Float.valueOf(statuses.split("#")[3]);
                    }
                    if (val_min > Float.valueOf(statuses.split("#")[2])) {
                        val_min = Float.valueOf(statuses.split("#")[2]);
                    }
                } catch (Exception e) {

                }
                removeStoredItem(status);
                removeStoredItem("data" + status);
                n++;
                continue;
            }
            newHist += (newHist.equals("") ? "" : ",") + status;
            n++;
        }

        // The key is the current time to the second, so two saves within the same second produce
        // the same key.
        String dataN = new SimpleDateFormat(
                "yyyyMMddHHmmss").format(new Date());

        // The new key goes first, keeping the index newest first.
        newHist = dataN + (newHist.equals("") ? "" : ",") + newHist;

        setStatusData(histIndex, newHist);


        boolean isFilled = this.isFilled;
        if (isFitted) isFilled = false;
        // The status record uses the same '#' field order that retrieveStatus and
        // retrieveallStatus read.
        setStatusData(dataN,
                input + "#" + Integer.toString(color_num) + "#"
                        + Float.toString(val_min) + "#"
                        + Float.toString(val_max) + "#"
                        + Boolean.toString(isFilled) + "#"
                        + Boolean.toString(hasPoints) + "#"
                        + Boolean.toString(hasLines) + "#"
                        + Integer.toString(mode)
        );
        setStatusData("data" + dataN, datatoString());

        // The manual color choice applies to one save only.
        is_option_changed = false;
    }//dataN is a key of storeing data


    /**
     * Serializes the samples as "y values#x labels". For example values [1.0, 2.0] with labels
     * ["-5.0","5.0"] give "1.0,2.0#-5.0,5.0"; with no samples it returns an empty string.
     */
    public String datatoString() {

        if (val_matrix == null || val_matrix.length < 1) return "";
        String data_str = "", datax_str = "";
        int num = 0;
        for (float data : val_matrix) {
            if (!data_str.equals("")) {
                data_str += ",";
                datax_str += ",";
            }
            data_str += Float.toString(data);
            datax_str += linexdata[num];
            num++;
        }
        return data_str + "#" + datax_str;
    }


    /**
     * Parses each string as a float and throws on any bad entry. An empty stored field splits into
     * one empty element, which throws here instead of reaching the null return.
     */
    public float[] stringtoData(String[] data_str) {
        if (data_str.length < 1) return null;
        float[] data_matrix = new float[data_str.length];
        int n = 0;

        for (String data : data_str) {
            data_matrix[n] = Float.parseFloat(data);
            n++;
        }
        return data_matrix;
    }


    /**
     * Edit mode enlarges the text to 19 and hides the save, menu and plot buttons and the progress
     * spinner.
     */
    public void setEditMode() {

        mFilterEditText.setTextSize(19);

        if (saveb.isShown()) {
            saveb.setVisibility(View.GONE);
        }
        if (menub.isShown()) {
            menub.setVisibility(View.GONE);
        }

        if (plotb.isShown()) {
            plotb.setVisibility(View.GONE);
        }


        if (spinner.isShown()) {
            spinner.setVisibility(View.GONE);
        }


    }


    /**
     * Fills the history panel with one row per stored record, in index order (newest first). Each
     * row has an optional mode label, the input text in its line color, and a remove button.
     */
    public void buildHistLayout() {
        ScrollView view = (ScrollView) findViewById(R.id.hist_holder);
        // Partial transparency is only set above API level 11, where View.setAlpha exists.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
            view.setAlpha(0.90f);
        }
        LinearLayout histList = (LinearLayout) findViewById(R.id.hist_list);

        histList.removeAllViews();

        String[] _histList = getHistList();

        TextView item[] = new TextView[_histList.length];
        int n = 0;
        int color_num2 = color_num;
        if (_histList != null) {
            for (final String status : _histList) {
                if (status.equals("")) continue;

                final String statuses = getHistInput(status);
                String input = statuses;
                String[] input_arr = statuses.split("#");

                // Records without '#' are shown as raw text; their color is carried over from the
                // previous row, or is color_num for the first.
                if (statuses.contains("#")) {
                    color_num2 = 0;
                    try {
                        color_num2 = Integer.valueOf(statuses.split("#")[1]);
                    } catch (Exception e) {
                    }
                    input = statuses.split("#")[0];
                }

                TextView textView = new TextView(this);

                LinearLayout h_layout = new LinearLayout(this);

                h_layout.removeAllViews();
                h_layout.setOrientation(LinearLayout.HORIZONTAL);

                int modenum = 0;
                // A mode label is added only when the record has a non-empty eighth field.
                if (input_arr.length > 7 && !input_arr[7].equals("")) {
                    modenum = Integer.valueOf(input_arr[7]);

                    TextView modetext = new TextView(this);
                    String modeText2 = "";
                    if (modenum == 0) {
                        modetext.setTextSize(18);
                        modeText2 = " y(x)=";
                    } else if (modenum == 1) {
                        modetext.setTextSize(16);
                        modeText2 = "x(u);y(u)=";
                    } else if (modenum == 2) {
                        modetext.setTextSize(18);
                        modeText2 = " r(" + getResources().getString(R.string.theta) + ")=";
                    } else if (modenum == 3) {
                        modetext.setTextSize(16);
                        modeText2 = "xval,yval;=";
                    } else {
                        modetext.setTextSize(16);
                        modeText2 = "";
                    }
                    modetext.setText(modeText2);
                    modetext.setPadding(10, 10, 10, 10);
                    modetext.setBackgroundColor(Color.TRANSPARENT);
                    h_layout.addView(modetext);
                }

                ImageButton remove_btn = new ImageButton(this);
                textView.setClickable(true);
                textView.setTextSize(16);
                h_layout.setBackgroundResource(R.drawable.libox);
                textView.setPadding(10, 10, 10, 10);
                textView.setMinHeight(30);
                textView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f));
                textView.setTextColor(Utils.COLORS[color_num2]);
                remove_btn.setImageResource(R.drawable.clearbtn);
                remove_btn.setBackgroundColor(Color.TRANSPARENT);

                // The remove button carries the timestamp key; split("::")[0] on it gives back the
                // whole key.
                remove_btn.setTag(status);
                remove_btn.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // After removal the row is hidden, the line list is cleared and the chart
                        // is rebuilt from the remaining records.
                        removeStatus(v.getTag().toString().split("::")[0]);
                        v.setVisibility(View.GONE);
                        ((LinearLayout) v.getParent()).setVisibility(View.GONE);
                        if (lines != null) lines.clear();
                        retrieveallStatus();
                    }
                });

                final int number = color_num2;

                // Tapping a row loads its input, color and mode into the editor without
                // recomputing; the plot follows when editing ends.
                textView.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        String inputs = v.getTag().toString();
                        mFilterEditText.setText(inputs.split("::")[0]);
                        mFilterEditText.setTextColor(Utils.COLORS[number]);
                        mFilterEditText.setSelection(inputs.split("::")[0].length());
                        color_num = number;
                        is_option_changed = false;
                        if (inputs.split("::").length > 1) {
                            try {
                                int modeNumber = Integer.valueOf(inputs.split("::")[1]);
                                modeChange(modeNumber);
                            } catch (Exception e) {

                            }
                        }
                    }
                });

                textView.setText(input);
                // The tag holds "input::mode", for example "sin(x)::0", which the row's click
                // handler splits again.
                textView.setTag(input + "::" + Integer.toString(modenum));
                h_layout.addView(textView);
                h_layout.addView(remove_btn);


                h_layout.setMinimumHeight(80);
                histList.addView(h_layout);

                item[n] = textView;

                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

                h_layout.setLayoutParams(params);

                n++;
            }
        } else {
            LinearLayout h_layout = new LinearLayout(this);

            h_layout.removeAllViews();
            h_layout.setOrientation(LinearLayout.HORIZONTAL);

            TextView textView = new TextView(this);

            textView.setClickable(true);
            textView.setTextSize(16);

            h_layout.setBackgroundResource(R.drawable.liselector);
            textView.setPadding(10, 10, 10, 10);


            h_layout.addView(textView);
            histList.addView(h_layout);
            item[0] = textView;

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            h_layout.setLayoutParams(params);
        }
    }


    /**
     * Converts one curve to chart points, widens val_min and val_max, and appends a Line to the
     * shared list. It then gives the chart data with all lines, so the view shows every line added
     * since the list was last cleared.
     */
    private LineChartView getChart(float[] data, float[] dataX, int MAIN_COLOR, boolean isFilled, boolean hasPoints, boolean hasLines) {
        chart.setInteractive(true);
        List<PointValue> values = new ArrayList<PointValue>();
        float val_temp, valX_temp;

        for (int i = 0; i < data.length; i++) {
            val_temp = data[i];
            valX_temp = dataX[i];

            values.add(new PointValue(valX_temp, val_temp));
            if (val_temp > val_max) {
                val_max = val_temp;
            }
            if (val_temp < val_min) {
                val_min = val_temp;
            }
        }

        if (lines == null) {
            lines = new ArrayList<Line>();
        }

        addLine(values, Utils.COLORS[MAIN_COLOR], isFilled, hasPoints, hasLines);

        LineChartData d = new LineChartData();
        if (hasAxes) {
            Axis axisX = new Axis().setHasLines(true);
            Axis axisY = new Axis().setHasLines(true);

            if (hasAxesNames) {
                axisX.setName("x");
                axisY.setName("y");
            }
            d.setAxisXBottom(axisX);
            d.setAxisYLeft(axisY);
        } else {
            d.setAxisXBottom(null);
            d.setAxisYLeft(null);
        }
        d.setLines(lines);
        chart.setLineChartData(d);
        // Allows zooming in up to 1000 times.
        chart.setMaxZoom(1000);
        // Every chart touch goes through onTouchEvent1; the listener is replaced on each call.
        chart.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return onTouchEvent1(event);
            }
        });

        return chart;

    }


    /**
     * Chooses the zoom direction from how a two-finger gesture starts, then passes every event on
     * to the chart's own handler.
     */
    public boolean onTouchEvent1(MotionEvent event) {
        int actionPerformed = event.getAction();
        int pActionPerformed = actionPerformed & MotionEvent.ACTION_MASK;

        mPtrCount = event.getPointerCount();

        switch (pActionPerformed) {
            // A lift of a non-final finger falls through to the ACTION_UP handling, and both
            // restore two-way zoom.
            case MotionEvent.ACTION_POINTER_UP:
                zoomLevel = chart.getZoomLevel();
                mPtrCount = 0;
                chart.setZoomType(ZoomType.HORIZONTAL_AND_VERTICAL);
                //fall through
            case MotionEvent.ACTION_UP:
                zoomLevel = chart.getZoomLevel();

				/*Change view type to be able to pinch zoom in both direction*/
                chart.setZoomType(ZoomType.HORIZONTAL_AND_VERTICAL);
                // The pointer count is lowered by one for the lifted finger, and the stored start
                // positions are cleared when fewer than two, then fewer than one, fingers remain.
                mPtrCount--;

                //If less than two pointers are down clear values
                if (mPtrCount < 2) {
                    mSecStartTouchEventX = -1;
                    mSecStartTouchEventY = -1;
                }

                //If less than one pointer is down, clear values
                if (mPtrCount < 1) {
                    mPrimStartTouchEventX = -1;
                    mPrimStartTouchEventY = -1;
                }
                mPtrCount = 0;

				/*Defer to super class*/
                return chart.onTouchEvent(event);
            case MotionEvent.ACTION_POINTER_DOWN:
                // The pointer count already includes the new finger, so 2 means the second finger
                // has just touched down.
                if (mPtrCount == 1) {
                    /*Store start touch vectors for primary pointer*/
                    mPrimStartTouchEventX = event.getX(0);
                    mPrimStartTouchEventY = event.getY(0);
                }

                if (mPtrCount == 2) {
					/*Set zoom type based on distance value*/
                    if (chart != null) {

                        // distance compares the current finger spread with the spread stored on an
                        // earlier second touch (-1 when none), and the current spread is stored
                        // afterwards.
                        if (distance(event, 0, 1) == 0)
                            chart.setZoomType(ZoomType.HORIZONTAL_AND_VERTICAL);
                            /*Else if mostly horizontal motion */
                        else if (distance(event, 0, 1) == -1)
                            chart.setZoomType(ZoomType.HORIZONTAL);
                            /*Else make sure we use only vertical zoom*/
                        else
                            chart.setZoomType(ZoomType.VERTICAL);
                    }

                    mSecStartTouchEventX = Math.abs(event.getX(1) - event.getX(0));
                    mSecStartTouchEventY = Math.abs(event.getY(1) - event.getY(0));

                    zoomLevel = chart.getZoomLevel();
                }
                //defer to super class
                return chart.onTouchEvent(event);
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                return chart.onTouchEvent(event);
            default:
                return chart.onTouchEvent(event);
        }
    }

    /**
     * Distance function for determining the type of zooming to use
     *
     * @param event Motion event leading to distance calculation
     * @return -1 if the transformation is predominantly horizontal, 1 if it is predominantly vertical, else 0
     */
    public int distance(MotionEvent event, int first, int second) {
        // Example: with a stored spread of (100, 100) and a current spread of (200, 110), the x
        // change of 100 is more than 3 times the y change of 10, so the result is -1 and zoom
        // becomes horizontal.
        int zoomSense = 0;
        float x = 0, y = 0;

        if (event.getPointerCount() >= 2) {
            // delta from initial pinch finger spread for each pointer
            x = Math.abs(event.getX(first) - event.getX(second));
            y = Math.abs(event.getY(first) - event.getY(second));

            if (Math.abs(mSecStartTouchEventX - x) > 3.0 * Math.abs(mSecStartTouchEventY - y))
                zoomSense = -1;//Mostly horizontal
            else if (Math.abs(mSecStartTouchEventY - y) > 3.0 * Math.abs(mSecStartTouchEventX - x))
                zoomSense = 1;//Mostly vertical

        }

        return zoomSense;

    }


    /**
     * Creates a Line with the shared style flags and a 3-pixel stroke and appends it to the static
     * list.
     */
    private void addLine(List<PointValue> values, int color, boolean isFilled, boolean hasPoints, boolean hasLines) {
        Line line = new Line(values);
        line.setColor(color);
        line.setShape(shape);
        line.setCubic(isCubic);
        line.setFilled(isFilled);
        line.setHasLabels(hasLabels);
        line.setHasLabelsOnlyForSelected(hasLabelForSelected);
        line.setHasLines(hasLines);
        line.setHasPoints(hasPoints);
        line.setStrokeWidth(3);//change line width.
        lines.add(line);
    }


    /**
     * Sets the style flags to fixed values, with cubic lines turned off.
     */
    private void reset() {
        hasAxes = true;
        hasAxesNames = true;
        hasLines = true;
        hasPoints = false;
        shape = ValueShape.CIRCLE;
        isFilled = false;
        hasLabels = false;
        isCubic = false;
        hasLabelForSelected = false;
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }


    /**
     * The first three items open external pages through ACTION_VIEW. The hide item toggles the top
     * bar, ends edit mode and slides the keyboard out when it is showing.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.settings) {
            final String appPackageName = "com.example.plotter";
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("market://details?id=" + appPackageName));
            startActivity(intent);
        } else if (id == R.id.action_settings) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("http://www.graphsite.example/mobiles/privacy.html"));
            startActivity(intent);
        } else if (id == R.id.about_settings) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("http://www.graphsite.example/"));
            startActivity(intent);
        } else if (id == R.id.hide_settings) {
            if (topmenu.isShown()) {
                finishCalMode();
                slidUpDown(topmenu);
                if (isCustomKeyboardVisible()) {
                    hideCustomKeyboard(false);
                }
            } else {
                slidUpDown(topmenu);
                finishCalMode();
            }
        } else if (id == R.id.func_settings) {
            onFuncs();
        }
        return super.onOptionsItemSelected(item);
    }


    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // While the custom keyboard is showing, returning false keeps the options menu from
        // appearing.
        if (keyView != null && keyView.isShown()) {
            return false;
        }

        MenuItem item = menu.findItem(R.id.hide_settings);
        // The title shows Hide or Show to match the top bar's current visibility.
        item.setTitle(topmenu.isShown() ? getResources().getString(R.string.hide) : getResources().getString(R.string.show));
        return super.onPrepareOptionsMenu(menu);
    }


    private void slidUpDown(final View toolbar) {

        // The bar is made visible before it slides down, so the animation can be seen; when
        // sliding up it is hidden right after the animation starts.
        if (!toolbar.isShown()) {
            toolbar.setVisibility(View.VISIBLE);//recheck
            Fx.slide_down(MainActivity.this, toolbar);
        } else {
            Fx.slide_up(MainActivity.this, toolbar);
            toolbar.setVisibility(View.GONE);
        }
    }

    private void onFuncs() {

        // Shows a plain dialog with the function list layout, centered and without dimming the
        // screen behind it.
        Dialog dialog = new Dialog(this);
        dialog.setTitle(getResources().getString(R.string.func));
        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        dialog.getWindow().getAttributes().gravity = Gravity.CENTER;
        dialog.setContentView(R.layout.dialog_funcs);
        dialog.show();
    }


    /**
     * Opens the line settings dialog for plot range, sample count, color and fill. Closing it by
     * any means starts a new calculation.
     */
    public void onMenu(View v) {

        dlg = new Dialog(this);
        dlg.setTitle("Line Settings");

        LayoutInflater inflater = (LayoutInflater) this
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View layout = inflater.inflate(R.layout.dialog_fragment, null, false);
        final TextView col_selected = (TextView) layout.findViewById(R.id.color_selected);

        final TextView xyrange = (TextView) layout.findViewById(R.id.xyrange_val);
        final TextView resol = (TextView) layout.findViewById(R.id.resolution_val);

        // The range bar position is the half-range times 5, so a range of 10 (half 5) puts the bar
        // at 25.
        int range_progress = (int) (POSITION_RANGE / 2 * 5);
        final TableRow row = (TableRow) layout.findViewById(R.id.colortableRow1);
        final TableRow row2 = (TableRow) layout.findViewById(R.id.colortableRow2);


        resol.setText(String.format("%.0f", (float) SIZE_PER_SIDE_X));
        xyrange.setText(fmt1(POSITION_RANGE / 2));
        TextView explan = (TextView) layout.findViewById(R.id.xrange_text);

        String mxstring = "";
        switch (mode) {
            case 0:
                mxstring = "x";
                break;
            case 1:
                mxstring = "u";
                break;
            case 2:
                mxstring = getResources().getString(R.string.theta);
                break;
            case 3:
                mxstring = "x";
                break;
        }
        explan.setText(mxstring + " Range");


        // Input containing "file:" hides the range and resolution controls.
        boolean is_load_graph = input.contains("file:");
        LinearLayout xycontrol = (LinearLayout) layout.findViewById(R.id.xycontrol);
        LinearLayout rescontrol = (LinearLayout) layout.findViewById(R.id.rescontrol);

        if (is_load_graph) {
            xycontrol.setVisibility(View.GONE);
            rescontrol.setVisibility(View.GONE);
        } else {
            xycontrol.setVisibility(View.VISIBLE);
            rescontrol.setVisibility(View.VISIBLE);

            SeekBar xyrange_progress = (SeekBar) layout.findViewById(R.id.volume_bar);
            SeekBar resol_progress = (SeekBar) layout.findViewById(R.id.seek1);

            xyrange_progress.setProgress(range_progress);
            // The resolution bar is the inverse of 10 + progress × 7.9, so 300 samples put the bar
            // at 36.
            resol_progress.setProgress((int) ((SIZE_PER_SIDE_X - 10) / 7.9f));

            SeekBar.OnSeekBarChangeListener range_listener = new SeekBar.OnSeekBarChangeListener() {
                int progressChanged = 0;
                // Starts from the current half-range, so stopping the bar without moving it keeps
                // the range.
                float val = POSITION_RANGE / 2;

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    // The range stays symmetric about zero: a half-range of 5 gives a range of 10
                    // starting at -5, and both are saved as tenths.
                    POSITION_RANGE = 2 * val;
                    MIN_POSITION = -1 * val;

                    setIntData("range", (int) (POSITION_RANGE * 10));
                    setIntData("min", (int) (MIN_POSITION * 10));
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress,
                                              boolean fromUser) {
                    progressChanged = progress;
                    val = progressChanged / 5f;
                    // Position 0 would make an empty range, so it is raised to 0.1; position 25
                    // gives 5.0.
                    if (val == 0) val = 0.1f;
                    xyrange.setText(fmt1(val));
                }
            };

            SeekBar.OnSeekBarChangeListener res_listener = new SeekBar.OnSeekBarChangeListener() {
                int progressChanged = 0;
                float val_res = SIZE_PER_SIDE_X;

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    SIZE_PER_SIDE_X = (int) val_res;
                    setIntData("resolution", SIZE_PER_SIDE_X);

                    if (SIZE_PER_SIDE_X > 1000) {
                        String msg = "Warning: \nHigher resolution = Long calculation time \n(up to tens of seconds)";
                        highResWarning(msg);
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress,
                                              boolean fromUser) {
                    progressChanged = progress;
                    // Position 100 gives 10 + 790 = 800 samples.
                    val_res = 10 + progressChanged * 7.9f;
                    String res = String.format("%.0f", val_res);
                    resol.setText(res);
                }
            };

            xyrange_progress.setOnSeekBarChangeListener(range_listener);
            resol_progress.setOnSeekBarChangeListener(res_listener);
        }
        col_selected.setBackgroundColor(Utils.COLORS[color_num]);
        int ncol = row.getChildCount();
        for (int i = 0; i < ncol; i++) {

            View view = row.getChildAt(i);
            int currentID = i;

            // Swatches in the first row take color indices 0 upwards, in the same order as
            // Utils.COLORS.
            view.setBackgroundColor(Utils.COLORS[currentID]);
            view.setTag(String.valueOf(currentID));
            view.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    color_num = Integer.valueOf(v.getTag().toString());
                    col_selected.setBackgroundColor(Utils.COLORS[color_num]);
                    mFilterEditText.setTextColor(Utils.COLORS[color_num]);
                    // Marks the choice so that checkandSetHistList keeps this color instead of
                    // advancing it.
                    is_option_changed = true;
                }
            });
        }


        //Second tableRow2
        for (int i = 0; i < row2.getChildCount(); i++) {

            View view = row2.getChildAt(i);
            // The second row carries on numbering after the first row's swatches.
            int currentID = i + ncol;

            view.setBackgroundColor(Utils.COLORS[currentID]);
            view.setTag(String.valueOf(currentID));
            view.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    color_num = Integer.valueOf(v.getTag().toString());
                    col_selected.setBackgroundColor(Utils.COLORS[color_num]);
                    mFilterEditText.setTextColor(Utils.COLORS[color_num]);
                    is_option_changed = true;
                }
            });
        }

        ToggleButton filltypeB = (ToggleButton) layout.findViewById(R.id.switch1);

        filltypeB.setChecked(isFilled);

        filltypeB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    isFilled = true;
                } else {
                    isFilled = false;
                }
            }
        });


        // Closing the dialog replots with the new settings.
        dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                new calOperation().execute();
            }
        });
        dlg.setContentView(layout);
        dlg.show();
    }

    /**
     * Opens the fit dialog. The two checkboxes work as a pair, and the spinner position is the
     * polynomial degree.
     */
    public void onFitDialog(View v) {
        dlg = new Dialog(this);
        dlg.setTitle("Choose a Fitting Function");
        LayoutInflater inflater = (LayoutInflater) this
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View layout = inflater.inflate(R.layout.dialog_fit, null, false);
        dlg.setContentView(layout);
        dlg.show();

        cB1 = (CheckBox) layout.findViewById(R.id.checkBox1);
        cB2 = (CheckBox) layout.findViewById(R.id.checkBox2);

        if (fit_func_num == 0) cB1.setChecked(true);
        else if (fit_func_num == 1) cB2.setChecked(true);

        spinner_poly = (Spinner) layout.findViewById(R.id.spinner1);
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,
                R.array.poly_degree, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        spinner_poly.setAdapter(adapter);
        spinner_poly.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent,
                                       View v, int position, long id) {
                // Spinner position n selects degree n, so position 2 gives a quadratic; any
                // selection also switches to the polynomial fit.
                poly_deg = position;
                fit_func_num = 0;
                cB1.setChecked(true);
                cB2.setChecked(false);
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        spinner_poly.setPrompt(Integer.toString(poly_deg));
        spinner_poly.setSelection(poly_deg);
    }

    public void cbgroupmanager(View v) {

        // A click on the first checkbox or its parent selects the polynomial fit; any other view
        // passed in selects the Gaussian fit.
        if (cB1.equals(v) || cB1.getParent().equals(v)) {
            cB1.setChecked(true);
            cB2.setChecked(false);
            fit_func_num = 0;
        } else {
            cB1.setChecked(false);
            cB2.setChecked(true);
            fit_func_num = 1;
        }

    }

    public void onModeClick0(View v) {
        // Records whether the picked mode equals the current mode before dlgDismiss changes it.
        wasMode = mode == 0;
        dlgDismiss(0, true);//y(x)
    }

    public void onModeClick1(View v) {
        wasMode = mode == 1;

        dlgDismiss(1, true);//parametric
    }

    public void onModeClick2(View v) {
        wasMode = mode == 2;

        dlgDismiss(2, true);//polar
    }

    public void onModeClick3(View v) {
        wasMode = mode == 3;

        dlgDismiss(3, true);
    }//List input

    /**
     * Sets the mode, resets the point and line flags, updates the label and saves the mode, then
     * opens the editor if the keyboard is hidden. With is_rotated false it only sets the mode and
     * closes the dialog.
     */
    public void dlgDismiss(int modeNum, boolean is_rotated) {

        mode = modeNum;
        if (is_rotated) {
            hasPoints = false;
            hasLines = true;

            if (mode == 0) {
                modeText.setTextSize(18);
                modeText.setText(" y(x)");
            } else if (mode == 1) {
                modeText.setTextSize(16);
                modeText.setText("x(u);y(u)");
            } else if (mode == 2) {
                modeText.setTextSize(18);
                modeText.setText(" r(" + getResources().getString(R.string.theta) + ")");
            } else if (mode == 3) {
                // List mode draws points only, with no connecting lines.
                hasPoints = true;
                hasLines = false;
                modeText.setTextSize(16);
                modeText.setText("xval,yval;");
            }
            setIntData("coordmode", mode);

            mFilterEditText.requestFocus();
            if (!isCustomKeyboardVisible()) {
                onEditFunction();
            }

        }
        if (dlg.isShowing()) {
            dlg.dismiss();
        }
    }

    private void setInputText(String inputText) {
        mFilterEditText.setText(inputText);
    }

    /**
     * Works as a toggle: pressing while the dialog is showing only closes it.
     */
    public void onSetMode(View v) {
        if (dlg != null && dlg.isShowing()) {
            dlg.dismiss();
            return;
        }
        dlg = new Dialog(this);
        dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);

        dlg.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        dlg.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        WindowManager.LayoutParams params = dlg.getWindow().getAttributes();
        params.gravity = Gravity.TOP | Gravity.LEFT;
        TextView modetext = (TextView) findViewById(R.id.coordbutt);
        // Places the dialog just below the mode label, using the label's position within its
        // parent.
        params.x = modetext.getLeft();
        params.y = modetext.getBottom();

        LayoutInflater inflater = (LayoutInflater) this
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View layout = inflater.inflate(R.layout.dialog_mode, null, false);

        dlg.setContentView(layout);

        dlg.show();
    }


    /**
     * Formats with one decimal in the default locale, for example 5 gives "5.0".
     */
    public static String fmt1(float d) {
        return String.format("%.1f", d);
    }

    public void highResWarning(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }


    public void goWebpage(View v) {
        final Uri uri_webpage = Uri.parse("http://www.graphsite.example/");
        startActivity(new Intent(Intent.ACTION_VIEW, uri_webpage));
    }

    public void goPrivacypage(View v) {
        final Uri uri_webpage = Uri.parse("http://www.graphsite.example/mobiles/privacy.html");
        startActivity(new Intent(Intent.ACTION_VIEW, uri_webpage));
    }

    public void onSave(View v) {
        // Captures the plot container that holds the chart.
        loadOnclickSave(layout);
    }

    public void loadOnclickSave(View view) {
        File imageFile = createImgPath();

        File file = saveImage(takeScreenshot(view), imageFile);

        if (file == null) {
            Toast.makeText(this, "Error occurred.", Toast.LENGTH_SHORT).show();

        } else {
            Toast.makeText(this, "Saved in /Pictures/Screenshots/.", Toast.LENGTH_SHORT).show();

        }
        if (dlg != null) {
            dlg.dismiss();
        }
    }

    /**
     * Changes the mode and its label like dlgDismiss, but neither saves the mode nor opens the
     * editor. It can run before modeText is bound, and then only sets the fields.
     */
    private void modeChange(int num) {
        mode = num;
        hasPoints = false;
        hasLines = true;
        if (modeText == null) return;
        if (mode == 0) {
            modeText.setTextSize(18);
            modeText.setText(" y(x)");
        } else if (mode == 1) {
            modeText.setTextSize(16);
            modeText.setText("x(u);y(u)");
        } else if (mode == 2) {
            modeText.setTextSize(18);
            modeText.setText(" r(" + getResources().getString(R.string.theta) + ")");
        } else if (mode == 3) {
            hasPoints = true;
            hasLines = false;
            modeText.setTextSize(16);
            modeText.setText("xval,yval;");
        }

    }

    public File createImgPath() {
        // The quoted '.png' is literal text in the pattern, so the file name is "Graph_" followed
        // by 14 digits and ".png".
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss'.png'");
        String currentTimeStamp = sdf.format(new Date());
        File imageFile = new File(
                Environment.getExternalStorageDirectory() +
                        "/Pictures/Screenshots/Graph_" + currentTimeStamp);

        return imageFile;
    }

    /**
     * Copies the view's drawing cache into a new bitmap. Any Throwable, an out-of-memory error for
     * example, gives null, which saveImage treats as failure.
     */
    private Bitmap takeScreenshot(View v) {
        Bitmap b = null;
        try {
            v.setDrawingCacheEnabled(true);
            b = Bitmap.createBitmap(v.getDrawingCache());
            v.setDrawingCacheEnabled(false);
        } catch (Throwable e) {
        }
        return b;
    }


    /**
     * Writes the bitmap as PNG and returns the file, or null on failure. Up to three missing
     * directory levels are created, an existing file is replaced, and the media scanner is
     * notified so the image shows in galleries.
     */
    public File saveImage(Bitmap bmp, File imageFile) {
        if (bmp == null) return null;

        File root0 = imageFile.getParentFile();

        if (imageFile.exists()) imageFile.delete();

        if (!root0.exists()) {
            File root1 = root0.getParentFile();
            if (!root1.exists()) {
                File root2 = root1.getParentFile();
                if (!root2.exists()) root2.mkdir();

                root1.mkdir();
            }
            root0.mkdir();
        }

        try {

            FileOutputStream out = new FileOutputStream(imageFile);
            // PNG is lossless, so the quality argument of 100 does not change the output.
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.flush();
            out.close();

            MediaScannerConnection.scanFile(MainActivity.this, new String[]{imageFile.getPath()}, new String[]{"image/png"}, null);

        } catch (FileNotFoundException e1) {
            Log.e("FileNotFound", e1.getMessage(), e1);
            return null;
        } catch (IOException e2) {
            Log.e("IO_ERROR", e2.getMessage(), e2);
            return null;
        }
        return imageFile;
    }

    @Override
    public void onBackPressed() {
        finishCalMode();
        is_back = true;
        if (isCustomKeyboardVisible()) {
            hideCustomKeyboard(true);

        } else if (!topmenu.isShown()) {
            slidUpDown(topmenu);

        } else {
            moveTaskToBack(true);
        }
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)  {

        // Handles the back key with the same three steps as onBackPressed and consumes it in every
        // branch.
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
            finishCalMode();
            is_back = true;
            if (isCustomKeyboardVisible()) {
                hideCustomKeyboard(true);
                return true;
            } else if (!topmenu.isShown()) {
                slidUpDown(topmenu);
                return true;
            }  else {
                moveTaskToBack(true);
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }


    /**
     * Runs one plot cycle: onPreExecute reads and normalizes the input on the UI thread,
     * doInBackground evaluates the samples, and onPostExecute saves history and redraws every
     * curve.
     */
    private class calOperation extends AsyncTask<Void, Integer, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            boolean rtn = evalFunc();
            int ki = 0;
            while (rtn) {
                ki++;
                publishProgress(ki);
                try {
                    Thread.sleep(1);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            // Cleared once the calculation has finished.
            is_back = false;
            return null;
        }

        protected void onPreExecute() {
            if (isCustomKeyboardVisible()) {
                hideKeyboardWithAnimation();
            }

            EditText ed = (EditText) findViewById(R.id.edit);
            // The input is lowercased and its spaces removed, so "Sin(X) + 1" becomes "sin(x)+1".
            input = ed.getText().toString().toLowerCase().replace(" ", "");

            // An empty y(x) input is filled from the newest history entry, or with the default
            // expression, but only when the mode did not just change.
            if (input.replace(" ", "").equals("") && mode == 0) {
                //for modefunction.
                String[] _histList = getHistList();

                String curr_input = "";
                if (_histList.length > 0 && wasMode) {
                    curr_input = getHistInput(_histList[0]).split("#")[0];
                }

                input = curr_input;
                if (input.replace(" ", "").equals("") && wasMode) {
                    input = getResources().getString(R.string.input_strings);
                }
                ed.setText(input);
            }

            // The plot button is hidden and the progress spinner shown until finishCalMode runs in
            // onPostExecute.
            plotb.setVisibility(View.GONE);
            spinner.setVisibility(View.VISIBLE);
        }

        protected void onProgressUpdate(Integer... progress) {
            spinner.setProgress(progress[0]);
        }

        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (!isSameCal()) {
                setPreParameters();
            }
            // History is saved before the chart is rebuilt, so the new curve is one of the records
            // that retrieveallStatus draws.
            setHistData();

            boolean isFilled = MainActivity.this.isFilled;
            if (isFitted) isFilled = false;
            String statuses = input + "#"
                    + Integer.toString(color_num) + "#"
                    + Float.toString(val_min) + "#"
                    + Float.toString(val_max) + "#"
                    + Boolean.toString(isFilled) + "#"
                    + Boolean.toString(hasPoints) + "#"
                    + Boolean.toString(hasLines) + "#"
                    + Integer.toString(mode);

            // Stored under the key that retrieveStatus reads at the next start.
            setStatusData("inputstrings", statuses);

            finishCalMode();

            if (layout == null) return;

            // The old chart is removed from the container and the line list cleared, so the redraw
            // starts empty.
            layout.removeAllViewsInLayout();

            if (lines != null) {
                lines.clear();
            }
            setLineData(val_matrix, linexdata);

            retrieveallStatus();
            // The fitted range applied to this calculation only.
            isFitted = false;
        }
    }

    /**
     * Formats with three decimals in the default locale.
     */
    public static String fmt3(float d) {

        return String.format("%.3f", d);

    }


    /**
     * Fits a curve to the current samples, replaces the input with the fitted expression, switches
     * to y(x) mode and plots it over the data's x extent. It then shows the expression and the sum
     * of squared residuals in a toast.
     */
    public void onFit(View v) {

        WeightedObservedPoints obs = new WeightedObservedPoints();
        // A degree-n polynomial needs at least n+1 points; with degree 2 and only 2 samples the
        // fit is refused.
        if (fit_func_num == 0 && linexdata.length < poly_deg + 1) {
            Toast.makeText(this, "Error: Not enough # of data points.", Toast.LENGTH_LONG).show();
            return;
        }

        try {

            // The x labels are parsed back to numbers, and their smallest and largest values
            // become the range for plotting the fit.
            for (int i = 0; i < linexdata.length; i++) {
                float valx = Float.valueOf(linexdata[i]);
                obs.add(valx, val_matrix[i]);
                if (i == 0) {
                    fitxmin = valx;
                    fitxmax = valx;
                }
                if (valx < fitxmin) fitxmin = valx;
                if (valx > fitxmax) fitxmax = valx;
            }

            fitData = val_matrix;

            PolynomialCurveFitter fitter = PolynomialCurveFitter.create(poly_deg);
            GaussianCurveFitter fitterG = GaussianCurveFitter.create();

            double[] poly;

            // The polynomial fitter returns coefficients from the constant term upwards; the
            // Gaussian fitter returns normalization, mean and sigma.
            if (fit_func_num == 0) {
                poly = fitter.fit(obs.toList());
            } else {
                poly = fitterG.fit(obs.toList());
            }


            for (int i = 0; i < poly.length; i++) {

                try {
                    // Each coefficient is rounded to three decimals through text, so 1.23456
                    // becomes 1.235; text that does not parse sets the coefficient to 0.
                    poly[i] = Double.valueOf(fmt3((float) poly[i]));
                } catch (Exception e2) {
                    poly[i] = 0;
                }
            }

            PolynomialFunction fitted;
            String expression = null;
            if (fit_func_num == 0) {
                fitted = new PolynomialFunction(poly);
            } else {
                //Gaussian: a * exp(-(x-x0)^2/(2 sigma^2))
                expression = poly[0] + " exp(-(x-(" + poly[1] + "))^2/(2(" + poly[2] + ")^2))";
                fitted = null;
            }

            float[] fitXData = stringtoData(linexdata);
            // chisquare sums the squared differences between each observed y and the fitted
            // curve at its x.
            chisquare = 0;
            // Example: an observed y of 2 where the fitted curve gives 1.5 adds 0.25 to the sum.
            for (int i = 0; i < fitData.length; i++) {
                double fit = fitted != null ? fitted.value(fitXData[i])
                        : poly[0] * Math.exp(-Math.pow(fitXData[i] - poly[1], 2) / (2 * poly[2] * poly[2]));
                chisquare += Math.pow(fitData[i] - fit, 2);
            }

            if (fitted != null) {
                input = fitted.toString();
            } else {
                input = expression;
            }

            // The fitted expression is an expression in x, so the mode is switched to y(x) before
            // it is plotted.
            modeChange(0);

            setInputText(input);
            isFitted = true;

            // The calculation reads isFitted, so it samples from fitxmin to fitxmax; the y(x) mode
            // is also saved.
            new calOperation().execute();
            setIntData("coordmode", mode);
            String message = "";
            if (chisquare >= 0)
                message = "Best Fit (Estimated by Least Square) (" + getString(R.string.chisquare) + "=" + fmt3(chisquare) + ")";
            else message = "Best Fit (Estimated by Least Square)";

            message += ":\n" + " y = ";

            Toast.makeText(this, message + input, Toast.LENGTH_LONG).show();

        } catch (Exception e) {
            // Any fitting failure is shown as its exception text, and the resets below still run.
            Toast.makeText(this, e.toString(), Toast.LENGTH_LONG).show();
        }
        // The temporary fit data is dropped and chisquare returns to -1, meaning no result.
        fitData = null;
        chisquare = -1;//reset

        if (dlg != null && dlg.isShowing()) {
            dlg.dismiss();
        }
    }
}
