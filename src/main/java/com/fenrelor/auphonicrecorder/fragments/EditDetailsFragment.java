/*
 * A child of an EditFragment that flips a ViewFlipper between a default view and a volume-effects
 * panel, and edits the session's volume effect. onAttach borrows the parent's session database.
 * showOrHide toggles the flipper, and each time the panel opens, handleVolumeEffects rewires two
 * gain sliders, a switch and three buttons, then loads the effect row or creates it. The buttons
 * go through handleVolumeButtons, which sets titles and values and shows or hides the end slider.
 * Each edit saves to the database and asks the parent to refresh its waveform scaling.
 */
package com.fenrelor.auphonicrecorder.fragments;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.ViewFlipper;

import com.fenrelor.auphonicrecorder.R;
import com.fenrelor.auphonicrecorder.persistence.AudioSessionDB;
import com.fenrelor.auphonicrecorder.persistence.FenrelorDbContract;
import com.fenrelor.auphonicrecorder.utils.GainSliderFragment;

public class EditDetailsFragment extends BaseFragment {
	
	private AudioSessionDB sessionDB;
	private EditFragment editFragment;
	
	public static final int DEFAULT_MARKERS_LIST = 0;
	public static final int VOLUME_EFFECTS = 1;
	
	private FragmentManager volumeFM;
	private GainSliderFragment startGain;
	private GainSliderFragment endGain;
	/**
	 * Gain kept from before a fade was chosen; any value at or below -100 means none is stored.
	 */
	private float prevGain = -99999;
	
	/**
	 * Index of the flipper child on screen: DEFAULT_MARKERS_LIST (0) or VOLUME_EFFECTS (1).
	 */
	private int currentView;
	
	public EditDetailsFragment() {
		setContentView(R.layout.fragment_edit_details);
	}
	
	@Override
    public void onAttach(Context attachingContext) {
        super.onAttach(attachingContext);

        // The parent must be an EditFragment, or this cast fails; its session database is shared,
        // not opened here.
        editFragment = (EditFragment) getParentFragment();
        sessionDB = editFragment.sessionDB;
    }
	
	@Override
    public void onCreateView(Bundle state) {
		super.onCreateView(state);
		currentView = DEFAULT_MARKERS_LIST;
	}
	
	@Override 
	public void onStart() {
		// Only a fresh start forces the default view; otherwise onRestoreInstanceState picks the
		// saved one.
		if(getInstanceState() == null) {
			showOrHide(DEFAULT_MARKERS_LIST);
		}
		super.onStart();
	}
	
	@Override
    public void onSaveInstanceState(Bundle outState) {
		getInstanceState().putInt("CurrentView", currentView);
        super.onSaveInstanceState(outState);
    }
	
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Restoring VOLUME_EFFECTS while the default is still on screen rebuilds the volume panel
        // through showOrHide.
        showOrHide(savedInstanceState.getInt("CurrentView"));
    }
	
	public void showOrHide(int detailsViewId) {
		// Asking for the view already shown toggles back to the default, so two calls with
		// VOLUME_EFFECTS open the panel and then close it.
		if (currentView == detailsViewId) {
			showDefault();
        } else {
        	// init the volume view each time we switch to it
        	if (detailsViewId == VOLUME_EFFECTS) {
        		handleVolumeEffects();
        	}
        	ui.id(R.id.editDetailsFlipper).as(ViewFlipper.class).setDisplayedChild(detailsViewId);
        	currentView = detailsViewId;
        }
	}
	
	public void showDefault() {
		ui.id(R.id.editDetailsFlipper).as(ViewFlipper.class).setDisplayedChild(DEFAULT_MARKERS_LIST);
		currentView = DEFAULT_MARKERS_LIST;
	}
	
	private void handleVolumeEffects() {
		
		// find volume fragments
        volumeFM = getChildFragmentManager();
        
        startGain = (GainSliderFragment) volumeFM.findFragmentById(R.id.startGainSlider);
        endGain = (GainSliderFragment) volumeFM.findFragmentById(R.id.endGainSlider);
        
        // configure them
        startGain.init(editFragment, "start_gain");
		endGain.init(editFragment, "end_gain");
		
		final Switch gainSwitch = (Switch)findViewById(R.id.gainSwitch);
		gainSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// The switch enables or disables both sliders, saves the activated flag and
				// refreshes the parent's waveform scaling.
				if(isChecked) {
					startGain.setEnabled(true);
					endGain.setEnabled(true);
				} else {
					startGain.setEnabled(false);
					endGain.setEnabled(false);
				}
				ContentValues v = new ContentValues();
				v.put("activated", isChecked);
				sessionDB.saveVolumeEffect(v);
				editFragment.updateWaveformScalerValues();
			}
		});
		
		Button gainButton = (Button)findViewById(R.id.volumeGainButton);
		Button fadeInButton = (Button)findViewById(R.id.volumeFadeInButton);
		Button fadeOutButton = (Button)findViewById(R.id.volumeFadeOutButton);
		
		gainButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				handleVolumeButtons(VolumeButton.GAIN);
			}
		});
		
		fadeInButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				handleVolumeButtons(VolumeButton.FADE_IN);
			}
		});
		
		fadeOutButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				handleVolumeButtons(VolumeButton.FADE_OUT);
			}
		});
		
		
		// Fill the volume views with the values from the DB
		Cursor c = AudioSessionDB.dbHelper.getVolumeEffect(sessionDB.curSelectionID);
		c.moveToFirst();
		
		FragmentTransaction ft = volumeFM.beginTransaction();
		
		// With no stored effect for the current selection, the default is a plain gain of 0 with
		// the switch on, saved as the new row, and the end slider is hidden.
		if(c.getCount() < 1) {
			// Use default values
			ContentValues v = new ContentValues();
			
			// The switch listener is already attached, so setting it checked below also saves and
			// refreshes the waveform if the switch was off.
			startGain.setEnabled(true);
			endGain.setEnabled(true);
			
			// enabled default
			gainSwitch.setChecked(true);
			v.put("activated", true);
			
			startGain.setTitle("Gain");
			
			ft.hide(endGain);
			v.put("type", FenrelorDbContract.VolumeEffect.TYPE_GAIN);
			
			startGain.setValue(0f);
			v.put("start_gain", 0f);
			
			sessionDB.saveVolumeEffect(v);
			
		} else {
			// Values in DB
			boolean cEnabled = (c.getInt(c.getColumnIndexOrThrow("activated")) >= 1);
			
			// A stored activated value of 1 or more counts as enabled.
			gainSwitch.setChecked(cEnabled);
			startGain.setEnabled(cEnabled);
			endGain.setEnabled(cEnabled);
			
			int cType = c.getInt(c.getColumnIndexOrThrow("type"));
			// Any type other than TYPE_GAIN is treated as a fade and shows both sliders.
			if(cType == FenrelorDbContract.VolumeEffect.TYPE_GAIN) {
				startGain.setTitle("Gain");
				ft.hide(endGain);
			} else { // fade
				startGain.setTitle("Start");
				endGain.setTitle("End");
				ft.show(endGain);
			}
			
			float cStartGain = c.getFloat(c.getColumnIndexOrThrow("start_gain"));
			startGain.setValue(cStartGain);
				
			float cEndGain = c.getFloat(c.getColumnIndexOrThrow("end_gain"));
			endGain.setValue(cEndGain);
		}
		
		// The show and hide steps from either branch are applied in this one transaction.
		ft.commit();
		
		
		c.close();
		
	}
	
	public enum VolumeButton {
		GAIN, FADE_IN, FADE_OUT
	}
	
	private void handleVolumeButtons(VolumeButton state) {
		
		ContentValues v = new ContentValues();
		
		// Going back to gain restores the value kept when a fade was first chosen, else 0, and
		// then clears it with a value below -100. For example, with gain 6, then fade in, fade out
		// and gain, prevGain keeps 6 through both fades and the slider returns to 6.
		if(state == VolumeButton.GAIN) {
			// Change to gain
			startGain.setTitle("Gain");
			
			// restore the stored gain, if any
			if(prevGain > -100) {
				startGain.setValue(prevGain);
				prevGain = -9999;
			} else {
				startGain.setValue(0f);
			}
			
			// Only show start gain (not end gain)
			FragmentTransaction ft = volumeFM.beginTransaction();
			v.put("type", FenrelorDbContract.VolumeEffect.TYPE_GAIN);
			ft.show(startGain);
			ft.hide(endGain);
			
			ft.commit();
			
		} else if(state == VolumeButton.FADE_IN) {
			// Only the first fade after a gain stores the start value, so switching between fade
			// in and fade out keeps the original gain.
			if(prevGain < -100) {
				// store previous gain
				prevGain = startGain.curValue;
			}
			startGain.setTitle("Start");
			endGain.setTitle("End");
			// Fade in runs from -99 at the start to 0 at the end; fade out below is the reverse.
			startGain.setValue(-99);
			endGain.setValue(0);
			
			v.put("type", FenrelorDbContract.VolumeEffect.TYPE_FADE);
			
			FragmentTransaction ft = volumeFM.beginTransaction();
			ft.show(startGain);
			ft.show(endGain);
			ft.commit();
		
		} else if(state == VolumeButton.FADE_OUT) {
			if(prevGain < -100) {
				// store previous gain
				prevGain = startGain.curValue;
			}
			startGain.setTitle("Start");
			endGain.setTitle("End");
			startGain.setValue(0);
			endGain.setValue(-99);
			
			v.put("type", FenrelorDbContract.VolumeEffect.TYPE_FADE);
			
			FragmentTransaction ft = volumeFM.beginTransaction();
			ft.show(startGain);
			ft.show(endGain);
			ft.commit();
		}
		
		// Only the effect type goes into these saved values; the slider values set above are not
		// part of them.
		sessionDB.saveVolumeEffect(v);
		editFragment.updateWaveformScalerValues();
		
	}
}
