/*
 * Stores a float preference edited in a dialog holding a SeekBar, whose integer progress maps to
 * value = (progress + minValue) / scale. onBindDialogView builds the slider from value,
 * onProgressChanged only updates the label, and onDialogClosed writes the slider position back
 * through setValue, which persists it and refreshes the summary; a summary given in XML serves as
 * a format string for value.
 */
package org.alrerio.spectrum.preferences;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import java.text.DecimalFormat;

import org.alrerio.spectrum.R;

/**
 * A preference showing a slider to select a value.
 */
public class SeekBarPreference extends DialogPreference implements
        SeekBar.OnSeekBarChangeListener {
    /**
     * Contains a format string, with one {@code %}-placeholder which will be
     * replaced by the value. If {@code null}, the format string will not be
     * used and getSummary() will fall back to the default summary.
     */
    private String summaryFormat;

    private TextView valueLabel;
    private SeekBar seekBar;
    private DecimalFormat formatter;
    private float value;
    /**
     * maxValue and minValue are numerators over scale: with 0, 100 and 100 the slider spans 0 to
     * 100 steps, giving values 0.0 to 1.0.
     */
    private int maxValue;
    private int minValue;
    private int scale;

    public SeekBarPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readAttributes(attrs, defStyle);
    }

    public SeekBarPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(attrs, 0);
    }

    private void readAttributes(AttributeSet attrs, int defStyle) {
        setDialogLayoutResource(R.layout.preference_seekbar);
        // Calls super.getSummary so the XML summary text is captured raw, not passed through the
        // formatting override.
        CharSequence summary = super.getSummary();
        if (summary != null) summaryFormat = summary.toString();
        TypedArray a = getContext().obtainStyledAttributes(
                attrs, R.styleable.SeekBarPreference, defStyle, 0);
        minValue = a.getInt(R.styleable.SeekBarPreference_numeratorMin, 0);
        maxValue = a.getInt(R.styleable.SeekBarPreference_numeratorMax, 100);
        scale = a.getInt(R.styleable.SeekBarPreference_denominator, 100);
        a.recycle();
        // Keeps the slider maximum, maxValue - minValue, from going negative.
        if (maxValue < minValue) {
            maxValue = minValue;
        }
        updateFormatter();
    }

    private void updateFormatter() {
        // Digit count follows the step size 1/scale: scale 1 gives 0, scale 2 gives log10(0.5) ≈
        // -0.3, floor -1, so 1 + 1 = 2 digits.
        int fractionDigits = scale == 1 ? 0 : Math.max(0, (int) -Math.floor(Math.log10((float) 1 / scale)) + 1);
        formatter = new DecimalFormat();
        formatter.setGroupingUsed(false);
        formatter.setMaximumFractionDigits(fractionDigits);
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return a.getFloat(index, value);
    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        setValue(restoreValue ? getPersistedFloat(value) : (Float) defaultValue);
    }

    @Override
    protected void onBindDialogView(View v) {
        super.onBindDialogView(v);
        seekBar = (SeekBar) v.findViewById(R.id.seekbar);
        // Progress is offset by minValue so the slider starts at 0; setProgressFromValue and
        // progressToValue undo the offset.
        seekBar.setMax(maxValue - minValue);
        setProgressFromValue(seekBar, value);
        seekBar.setOnSeekBarChangeListener(this);
        valueLabel = (TextView) v.findViewById(R.id.label);
        valueLabel.setText(formatter.format(value));
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);
        if (positiveResult) {
            float newValue = progressToValue(seekBar);
            // The value is kept only when any registered change listener accepts it; a cancelled
            // dialog leaves value untouched.
            if (callChangeListener(newValue)) {
                setValue(newValue);
            }
        }
    }

    @Override
    public CharSequence getSummary() {
        return summaryFormat == null
                ? super.getSummary()
                : String.format(summaryFormat, value);
    }

    @Override
    public void setSummary(CharSequence summary) {
        super.setSummary(summary);
        if (summary == null) {
            summaryFormat = null;
        } else if (!summary.equals(summaryFormat)) {
            summaryFormat = summary.toString();
        }
    }

    private float progressToValue(SeekBar seekBar) {
        // Example: progress 37, minValue 0, scale 100 gives 0.37.
        return (float)(seekBar.getProgress() + minValue) / scale;
    }

    private void setProgressFromValue(SeekBar seekBar, float v) {
        seekBar.setProgress(Math.round(v * scale) - minValue);
    }

    public void setValue(float v) {
        // Persists on every call, but notifyChanged, which refreshes the shown summary, runs only
        // when the value differs.
        boolean changed = v != value;
        value = v;
        persistFloat(value);
        if (changed) {
            notifyChanged();
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress,
            boolean fromUser) {
        // Only the label follows the drag; nothing is persisted until the dialog closes
        // positively.
        valueLabel.setText(formatter.format(progressToValue(seekBar)));
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
