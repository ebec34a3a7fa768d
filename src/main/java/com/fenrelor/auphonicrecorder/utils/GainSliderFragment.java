/*
 * Edits one gain value in dB through a SeekBar and an integer EditText that mirror each other.
 * Slider progress 0..100 maps to dB on two linear segments, and typed values map back and are
 * clamped to the slider range. Two flags stop the views from feeding changes back into each other,
 * and every accepted change goes through storeCurrentValue, which keeps curValue and, once init
 * has been called, saves the value under the chosen column and refreshes the edit fragment's
 * waveform scale. Views are looked up in onActivityCreated, so setValue, setTitle and setEnabled
 * work only after that.
 */
package com.fenrelor.auphonicrecorder.utils;

import android.content.ContentValues;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.fenrelor.auphonicrecorder.R;
import com.fenrelor.auphonicrecorder.fragments.EditFragment;
import com.fenrelor.auphonicrecorder.persistence.AudioSessionDB;

/**
 * Fragment with a slider and a text field to edit a gain value in dB.
 */
public class GainSliderFragment extends Fragment {
    private static final String LTAG = "GainSliderFragment";
    public float SLIDER_MIN_DB = -99.0f; // TODO: -> Prefs
    public float SLIDER_MAX_DB =  24.0f;

    /**
     * Last stored gain in dB, kept even when no session is attached.
     */
    public float curValue = 1.0f;

    private TextView    theTitle;
    private TextView     theUnit;
    private EditText    theValue;
    private SeekBar     theSlider;

    private String columnName;

    /**
     * True while the user drags the slider, so text set from the drag does not move the slider
     * back.
     */
    private boolean setTextFromSlider  = false;
    /**
     * True while typed text moves the slider, so the resulting progress change does not rewrite
     * the text.
     */
    private boolean setSliderFromText  = false;

    private AudioSessionDB sessionDB = null;
    private EditFragment editFragment = null;


    public GainSliderFragment() { }

    @Override
    public void onCreate(Bundle savedInstanceState) { super.onCreate(savedInstanceState); }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_gain_slider, container, false);

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        theSlider = (SeekBar) getView().findViewById(R.id.seekbar);
        theValue  = (EditText) getView().findViewById(R.id.seekbar_value);
        theTitle  = (TextView) getView().findViewById(R.id.seekbar_title);
        theUnit   = (TextView) getView().findViewById(R.id.measurement_unit);

        theSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (! setSliderFromText) {
                    int curVal = mapValuesFromSlider(progress);
                    theValue.setText(curVal + "");
                    storeCurrentValue(curVal);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                setTextFromSlider = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                setTextFromSlider = false;
                // Stores once more on release, with the final progress of the drag.
                storeCurrentValue(mapValuesFromSlider(seekBar.getProgress()));
            }
        });

        theValue.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }

            @Override
            public void afterTextChanged(Editable s) {
                try {
                    // Partial input such as "" or "-" throws NumberFormatException, which clears
                    // the flag and stores nothing.
                    int val = Integer.parseInt(theValue.getText().toString());

                    if (! setTextFromSlider) {
                        setSliderFromText = true;

                        theSlider.setProgress(mapValuesToSlider(val));
                        storeCurrentValue(val);
                        setSliderFromText = false;
                    }
                }
                catch (NumberFormatException e) { setSliderFromText = false; }
            }
        });
    }

    public void init(EditFragment editFragment, String columnName) {
        this.columnName   = columnName;
        this.editFragment = editFragment;
        this.sessionDB    = editFragment.sessionDB;
    }

    public void setValue(float valDB) {
        // Rounds to whole dB, e.g. 3.6 becomes "4"; the text watcher then moves the slider and
        // stores the value.
        theValue.setText("" + Math.round(valDB));
    }

    public void setTitle(String title) {
        theTitle.setText(title);
    }

    public void setEnabled(boolean enabled) {
        theSlider.setEnabled(enabled);
        theValue.setEnabled(enabled);
        theTitle.setEnabled(enabled);
        theUnit.setEnabled(enabled);
    }

    // slider 0..20 covers SLIDER_MIN_DB..-SLIDER_MAX_DB, 20..100 covers -SLIDER_MAX_DB..+SLIDER_MAX_DB
    private int mapValuesFromSlider(int progress) {
        float curStart, curRange, res;

        // Progress 10 gives -99 + 0.5 × 75 = -61.5, rounded to -61; 20 gives -24, 60 gives 0 and
        // 100 gives +24.
        if (progress < 20) {
            curStart = SLIDER_MIN_DB;
            curRange = -SLIDER_MAX_DB - SLIDER_MIN_DB;
            res = curStart + (progress / 20.0f) * curRange;
        }
        else {
            curStart = -SLIDER_MAX_DB;
            curRange = +SLIDER_MAX_DB * 2.0f;
            res = curStart + ((progress - 20) / 80.0f) * curRange;
        }

        return Math.round(res);
    }

    private int mapValuesToSlider(int valDB) {
        float curStart, curRange, dbStart, dbRange, res;

        // Inverse of mapValuesFromSlider: -61 gives 10, 0 gives 60; out-of-range values are
        // clamped, so +30 (110) becomes 100 and -120 (-5.6) becomes 0.
        if (valDB < -SLIDER_MAX_DB) {
            curStart = 0.0f;
            curRange = 20.0f;
            dbStart  = SLIDER_MIN_DB;
            dbRange  = -SLIDER_MAX_DB - SLIDER_MIN_DB;

            res = curStart + ((valDB - dbStart) / dbRange) * curRange;
        }
        else {
            curStart = 20.0f;
            curRange = 80.0f;
            dbStart  = -SLIDER_MAX_DB;
            dbRange  = +SLIDER_MAX_DB * 2.0f;

            res = curStart + ((valDB - dbStart) / dbRange) * curRange;
        }

        return Math.round(Math.max(Math.min(res, 100.0f), 0.0f));
    }

    private void storeCurrentValue(int gainDB) {
        curValue = gainDB;

        // Without init there is no session, so only curValue changes.
        if (sessionDB  == null)
            return;

        ContentValues values = new ContentValues();
        values.put(columnName, curValue);
        sessionDB.saveVolumeEffect(values);
        editFragment.updateWaveformScalerValues();
    }
}
