/*
 * Builds a preference row in code: the title sits above a horizontal SeekBar and a percentage
 * label, and the chosen integer is stored under the preference's key. The range and step come from
 * the static fields maximum and interval, which every instance shares. onSetInitialValue sets
 * oldValue before the view exists, and onCreateView uses it to place the thumb. Each change then
 * snaps the value to the step, stores it, notifies the change listener and refreshes the label.
 */
package main.java.com.selvavia._new_ui.custom_classes.libraries;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

public class SeekBarPreference extends Preference implements SeekBar.OnSeekBarChangeListener {

    /**
     * Because it is static, a change applies to every instance. validateValue reads it, and
     * onCreateView uses it to set the bar's range.
     */
    public static int maximum = 100;
    /**
     * This is the step size for snapping. It must stay non-zero, because it is used as a divisor
     * and in a modulo.
     */
    public static int interval = 1;


    /**
     * The label showing the current value. It exists only after onCreateView, and
     * onProgressChanged writes to it.
     */
    private TextView Indicator;
    /**
     * The last known value, seeded from storage or the default in onSetInitialValue and used to
     * place the thumb whenever the view is rebuilt.
     */
    private float oldValue=100;

    public SeekBarPreference(Context context) {
        super(context);
    }

    public SeekBarPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SeekBarPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }


    @Override
    protected View onCreateView(ViewGroup parent) {
        RelativeLayout layout = new RelativeLayout(getContext());
        LinearLayout barLayout = new LinearLayout(getContext());

        RelativeLayout.LayoutParams titleParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.FILL_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        RelativeLayout.LayoutParams barLayoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.FILL_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        // A fixed 70-pixel slot keeps the label from resizing the bar as the number of digits
        // changes. The bar takes the remaining width through its weight of 1.
        LinearLayout.LayoutParams iParams = new LinearLayout.LayoutParams(70, LinearLayout.LayoutParams.WRAP_CONTENT);


        TextView titleView = new TextView(getContext());
        titleView.setText(getTitle());
        // Giving the title the framework title id lets barLayout be placed BELOW it in the
        // RelativeLayout.
        titleView.setId(android.R.id.title);
        titleView.setTextAppearance(getContext(), android.R.style.TextAppearance_Medium);

        SeekBar bar = new SeekBar(getContext());
        bar.setMax(maximum);
        bar.setProgress((int)oldValue);
        bar.setOnSeekBarChangeListener(this);

        Indicator= new TextView(getContext());
        Indicator.setTextSize(12);
        Indicator.setTypeface(Typeface.MONOSPACE, Typeface.ITALIC);
        Indicator.setText(bar.getProgress()+"%");

        titleParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        titleParams.setMargins(20,0,0,0);
        barLayoutParams.addRule(RelativeLayout.BELOW, titleView.getId());
        lParams.gravity=Gravity.CENTER_VERTICAL;
        iParams.setMargins(5,0,15, 0);
        iParams.gravity=Gravity.CENTER_VERTICAL;


        titleView.setLayoutParams(titleParams);
        barLayout.setLayoutParams(barLayoutParams);
        bar.setLayoutParams(lParams);
        Indicator.setLayoutParams(iParams);

        layout.addView(titleView);
        barLayout.addView(bar);
        barLayout.addView(Indicator);
        layout.addView(barLayout);
        layout.setId(android.R.id.widget_frame);

        // The view built by the base class is discarded; only the custom layout is returned.
        super.onCreateView(parent);

        return layout;
    }




    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
        int newValue = progress;
        // Snaps to the nearest multiple of interval. With interval 5, a progress of 37 becomes
        // round(7.4)*5 = 35, and 38 becomes 40.
        newValue = (Math.round((float)newValue/interval))*(interval);
        // persistInt writes the value, and updatePreference below writes it again to the same key
        // with commit.
        persistInt(newValue);
        oldValue = newValue;
        // The listener's return value is ignored, so a listener cannot veto the change.
        callChangeListener(newValue);
        // When snapping changed the value, this triggers one more callback with the snapped value.
        // That value snaps to itself, so the calls stop there.
        seekBar.setProgress(newValue);
        Indicator.setText(newValue+"%");
        updatePreference(newValue);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seek) {
        //No Action
    }

    @Override
    public void onStopTrackingTouch(SeekBar seek) {
        //No Action
    }

    @Override
    protected Object onGetDefaultValue(TypedArray ta, int index) {
        // An XML default of 150 is clamped to 100 by validateValue, and a missing default reads as
        // 25.
        return validateValue(ta.getInt(index, 25));
    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {

        // When restoring, the stored value is read, falling back to 25. Otherwise the given
        // default is stored so the key exists from the start.
        int initialValue = restoreValue ? getPersistedInt(25) : (Integer) defaultValue;

        if(!restoreValue)
            persistInt(initialValue);
        oldValue=initialValue;
    }

    /**
     * Clamps the value to 0..maximum and snaps values in that range onto the interval grid.
     */
    private int validateValue(int value) {
        if (value > maximum)
            value = maximum;
        else if (value < 0)
            value = 0;
        else if ((value % interval) != 0)
            value = Math.round((float) value / interval) * interval;

        return value;
    }

    private void updatePreference(int newValue) {
        SharedPreferences.Editor editor = getEditor();
        editor.putInt(getKey(), newValue);
        // commit writes synchronously on the calling thread, which here is the UI thread during a
        // drag.
        editor.commit();
    }

}
