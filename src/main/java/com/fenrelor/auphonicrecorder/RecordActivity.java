package com.fenrelor.auphonicrecorder;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.WindowManager;

import com.fenrelor.auphonicrecorder.fragments.RecordFragment;

/**
 * The main recorder activity
 */

public class RecordActivity extends AppCompatActivity {

    private RecordFragment recordFragment;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_record);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Stay on screen / prevent sleep
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // The fragment is declared in activity_record, so it can only be found after
        // setContentView. A layout without it leaves this null and key or back events then throw.
        recordFragment = (RecordFragment)getSupportFragmentManager().findFragmentById(R.id.RecordFragment);
    }

    /**
     * Dispatch incoming key events.
     * @param event The key event.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Let fragments handle events -> otherwise: default handling
        if (!recordFragment.dispatchKeyEvent(event)) {
            return super.dispatchKeyEvent(event);
        }
        // The fragment consumed the event; returning true stops any further default handling.
        return true;
    }

    /**
     * Intercept back button pressed event
     */
    @Override
    public void onBackPressed() {
        // Let fragments handle events -> otherwise: finish the activity
        if (!recordFragment.onBackPressed()) {
            // Reached only when the fragment did not consume back, so the default finish happens.
            super.onBackPressed();
        }
    }

}
