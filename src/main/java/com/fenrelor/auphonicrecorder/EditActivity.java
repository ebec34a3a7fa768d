package com.fenrelor.auphonicrecorder;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * The editor; its EditFragment reads the recording (or the imported file) from the intent and
 * handles the Up button.
 */

public class EditActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

}
