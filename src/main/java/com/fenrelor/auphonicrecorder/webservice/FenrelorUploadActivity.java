/*
 * Lets the user pick a title, a preset and processing options for one recording and hands them to
 * FenrelorUploadService as intent extras. onCreate opens the recording named by the "recId" extra
 * and fills the spinners, and on first creation only it fetches presets in the background.
 * loadPresets fills the static preset lists and the per-uuid setting maps, and onItemSelected then
 * copies the chosen preset's settings into the checkboxes and spinners. The preset data is static,
 * so it outlives a recreated activity and is shown again without a new request. The start and save
 * buttons differ only in the "action" extra, and both finish the activity.
 */
package com.fenrelor.auphonicrecorder.webservice;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.fenrelor.auphonicrecorder.R;
import com.fenrelor.auphonicrecorder.persistence.AudioSessionDB;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class FenrelorUploadActivity extends AppCompatActivity implements AdapterView.OnItemSelectedListener {
    protected final static String LTAG = "FenrelorUploadActivity";

    /**
     * Public so other code can ask for a refetch; onResume checks it, calls loadPresets and clears
     * it, so one request causes one fetch.
     */
    public static boolean
    SHOULD_RELOAD_PRESETS = false;

    protected AudioSessionDB sessionDB;
    private EditText productionTitle;
    private Spinner presetSpinner;
    private Spinner loudnessTarget;
    private Spinner denoiseAmount;

    /**
     * Index 0 of presetList and uuidList is the "No Preset" entry with an empty uuid. Index i of
     * one list matches index i of the other, so a spinner position picks its uuid directly.
     */
    protected static List<String> presetList = new ArrayList<String>(Arrays.asList("No Preset"));
    protected static List<String> uuidList = new ArrayList<String>(Arrays.asList(""));
    /**
     * Settings of each preset keyed by uuid and filled by loadPresets; a uuid without an entry,
     * such as the empty one, makes get return null.
     */
    protected static HashMap<String, Boolean> hipfilterMap = new HashMap<String, Boolean>();
    protected static HashMap<String, Boolean> levelerMap = new HashMap<String, Boolean>();
    protected static HashMap<String, Boolean> normloudnessMap = new HashMap<String, Boolean>();
    protected static HashMap<String, Integer> loudnesstargetMap = new HashMap<String, Integer>();
    protected static HashMap<String, Boolean> denoiseMap = new HashMap<String, Boolean>();
    protected static HashMap<String, Integer> denoiseamountMap = new HashMap<String, Integer>();
    /**
     * Last spinner position reported by onItemSelected; while it is still -1, no preset extra is
     * sent.
     */
    private int idxSelected = -1;

    /**
     * Labels shown by the loudness spinner. LOUDNESS_VALUES holds the number for the label at the
     * same index, so both lists must keep the same length and order.
     */
    public static List<String> LOUDNESS_CHOICES = new ArrayList<String>(
        Arrays.asList("-13 LUFS (very loud)",
                      "-15 LUFS",
                      "-16 LUFS (Podcasts and Mobile)",
                      "-18 LUFS (ReplayGain similarity)",
                      "-19 LUFS",
                      "-20 LUFS",
                      "-23 LUFS, EBU R128 (TV, Europe)",
                      "-24 LUFS, ATSC A/85, no gate (TV, US)",
                      "-26 LUFS",
                      "-27 LUFS",
                      "-31 LUFS (very quiet)")
    );
    /**
     * A spinner position becomes the sent value through this list: position 2, "-16 LUFS (Podcasts
     * and Mobile)", gives -16.
     */
    public static List<Integer> LOUDNESS_VALUES = new ArrayList<Integer>(
        Arrays.asList(-13,
                      -15,
                      -16,
                      -18,
                      -19,
                      -20,
                      -23,
                      -24,
                      -26,
                      -27,
                      -31
                     )
    );
    public static int LOUDNESS_DEFAULT_IDX = 2;

    /**
     * Paired by index with DENOISE_VALUES: position 0, "Auto", maps to 0 and position 9 maps to
     * 100.
     */
    public static List<String> DENOISE_CHOICES = new ArrayList<String>(
        Arrays.asList("Auto",
                      "3 dB",
                      "6 dB (low)",
                      "9 dB",
                      "12 dB (medium)",
                      "15 dB",
                      "18 dB",
                      "24 dB (high)",
                      "30 dB",
                      "100 dB (complete)")
    );
    public static List<Integer> DENOISE_VALUES = new ArrayList<Integer>(
        Arrays.asList(0,
                      3,
                      6,
                      9,
                      12,
                      15,
                      18,
                      24,
                      30,
                      100
                     )
    );
    public static int DENOISE_DEFAULT_IDX = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upload);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        this.sessionDB = new AudioSessionDB(this);
        Intent intent = getIntent();
        // The caller must put a long "recId" extra; if opening that recording throws, the activity
        // closes before any field is filled.
        long recId = intent.getExtras().getLong("recId");
        try {
            this.sessionDB.openRecording(recId);
        }
        catch (Exception e) {
            this.finish();
            return;
        }
        this.productionTitle = (EditText) this.findViewById(R.id.uploadTitle);
        productionTitle.setText(this.sessionDB.curTitle);
        // Places the cursor after the prefilled title so typing appends to it.
        productionTitle.setSelection(productionTitle.getText().length());
        this.presetSpinner = (Spinner) this.findViewById(R.id.uploadPreset);
        presetSpinner.setOnItemSelectedListener(this);
        // With null arguments, updatePresetList only binds the static presetList as it stands,
        // which after recreation still holds the presets fetched earlier.
        this.updatePresetList(null, null);

        this.loudnessTarget = (Spinner) this.findViewById(R.id.loudnessTarget);
        ArrayAdapter<String> loudnessAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, LOUDNESS_CHOICES);
        loudnessAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        loudnessTarget.setAdapter(loudnessAdapter);
        this.denoiseAmount = (Spinner) this.findViewById(R.id.denoiseAmount);
        ArrayAdapter<String> denoiseAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, DENOISE_CHOICES);
        denoiseAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        denoiseAmount.setAdapter(denoiseAdapter);
        loudnessTarget.setSelection(LOUDNESS_DEFAULT_IDX);
        loudnessTarget.setEnabled(true);
        denoiseAmount.setSelection(DENOISE_DEFAULT_IDX);
        // The loudness spinner starts enabled and the denoise spinner disabled; from then on, the
        // checkbox listeners below keep each spinner's enabled state equal to its box.
        denoiseAmount.setEnabled(false);

        ((CheckBox)this.findViewById(R.id.radioLoudnorm)).setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                loudnessTarget.setEnabled(isChecked);
            }
        });

        ((CheckBox)this.findViewById(R.id.radioDenoise)).setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                denoiseAmount.setEnabled(isChecked);
            }
        });

        // On recreation the saved position is restored and no fetch is made, relying on the static
        // lists still holding the fetched presets.
        if (savedInstanceState != null) {
            this.presetSpinner.setSelection(savedInstanceState.getInt("presetSpinner", 0));
        }
        // Load preset only if first create
        else {
            this.loadPresets();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (SHOULD_RELOAD_PRESETS) {
            Log.d(LTAG, "FORCE presets reloading ...");
            loadPresets();
            SHOULD_RELOAD_PRESETS = false;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("presetSpinner", this.presetSpinner.getSelectedItemPosition());
    }

    public void startProduction(View view) {
        Log.d(LTAG, "Start Production :::");
        // true sends action "start" and false sends "save". Either way the activity finishes as
        // soon as the work is handed to the service, without waiting for a result.
        this.createUploadIntent(true);
        this.finish();
    }

    public void saveProduction(View view) {
        Log.d(LTAG, "Save Production :::");
        this.createUploadIntent(false);
        this.finish();
    }

    public void showAlgorithmDescription(View view) {
        Log.d(LTAG, "showAlgorithmDescription in BROWSER");
        FenrelorCustomTab customTab = new FenrelorCustomTab(this);
        customTab.show(FenrelorCustomTab.ALGORITHM_INFOS);
    }

    /**
     * Builds the extras that FenrelorUploadService reads in onHandleIntent; the keys here must
     * match the ones read there.
     */
    private void createUploadIntent(boolean startProduction) {
        Intent intent = new Intent(this, FenrelorUploadService.class);
        intent.putExtra("recId", this.sessionDB.curSessionID);
        intent.putExtra("title", this.productionTitle.getText().toString());
        // Position 0 sends the empty uuid, which the service leaves out of its request; at -1
        // (nothing selected yet) no preset extra is sent at all.
        if (this.idxSelected >= 0) {
            intent.putExtra("preset", this.uuidList.get(this.idxSelected));
        }
        if (startProduction) {
            intent.putExtra("action", "start");
        }
        else {
            intent.putExtra("action", "save");
        }

        intent.putExtra("hipfilter", ((CheckBox)this.findViewById(R.id.radioHipfilter)).isChecked());
        intent.putExtra("leveler", ((CheckBox)this.findViewById(R.id.radioLeveler)).isChecked());
        intent.putExtra("normloudness", ((CheckBox)this.findViewById(R.id.radioLoudnorm)).isChecked());
        intent.putExtra("denoise", ((CheckBox)this.findViewById(R.id.radioDenoise)).isChecked());
        // Spinner positions become numbers through the parallel value lists, e.g. loudness
        // position 6 sends -23.
        intent.putExtra("loudnesstarget", this.LOUDNESS_VALUES.get(this.loudnessTarget.getSelectedItemPosition()));
        intent.putExtra("denoiseamount", this.DENOISE_VALUES.get(this.denoiseAmount.getSelectedItemPosition()));
        startService(intent);
    }

    /**
     * Rebuilds presetList and uuidList with "No Preset" first when new data is given, then binds
     * presetList to the spinner. A new adapter may reset the selection, so the earlier position is
     * restored only when the preset count is unchanged. For example, with 3 old presets (uuidList
     * size 4) and 3 new ones, position 2 is kept; with 4 new ones the old index might point at a
     * different preset, so it is not restored.
     */
    private void updatePresetList(List<String> uuids, List<String> titles) {
        boolean have_same_size = false;
        if (uuids != null) {
            have_same_size = uuids.size() == this.uuidList.size() - 1;
            this.presetList = new ArrayList<String>(Arrays.asList("No Preset"));
            this.uuidList = new ArrayList<String>(Arrays.asList(""));
            for (int i = 0; i < uuids.size(); i++) {
                this.uuidList.add(uuids.get(i));
                this.presetList.add(titles.get(i));
            }
        }
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, this.presetList);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        presetSpinner.setAdapter(dataAdapter);
        if (have_same_size && this.idxSelected >= 0 && this.idxSelected < this.uuidList.size()) {
            this.presetSpinner.setSelection(this.idxSelected);
        }
    }

    private void loadPresets() {
        final FenrelorHttpClient client = new FenrelorHttpClient(this);
        // Show preset loading indicator
        this.findViewById(R.id.uploadPresetLoading).setVisibility(View.VISIBLE);

        // doInBackground runs the request off the main thread and returns true on error.
        // onPostExecute runs on the main thread, where views may be touched and the response is
        // read from the same client object.
        new AsyncTask<String, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(String... params) {
                boolean haveError = false;
                try {
                    Log.d(LTAG, "Load presets list ...");
                    client.get("/api/presets.json");
                }
                catch (Exception e) {
                    haveError = true;
                }
                return haveError;
            }

            @Override
            protected void onPostExecute(Boolean haveError) {
                // Hide preset loading indicator
                FenrelorUploadActivity.this.findViewById(R.id.uploadPresetLoading).setVisibility(View.GONE);
                if (haveError) {
                    String msg = "Could not get preset list. ";
                    msg += ".\nPlease check your network connection!";
                    Toast.makeText(getBaseContext(), msg, Toast.LENGTH_LONG).show();
                }
                else {
                    try {
                        // uuids and titles are used as parallel lists, with title i naming uuid i.
                        List<String> uuids = client.getResponseList("uuid");
                        List<String> titles = client.getResponseList("preset_name");
                        FenrelorUploadActivity.this.updatePresetList(uuids, titles);

                        // Values come back as strings and are parsed below. Boolean.valueOf gives
                        // false for any text other than "true" (ignoring case), and
                        // Integer.valueOf throws on text that is not a number.
                        List<String> hipfilter = client.getResponseList("algorithms", "hipfilter", "true");
                        List<String> leveler = client.getResponseList("algorithms", "leveler", "true");
                        List<String> normloudness = client.getResponseList("algorithms", "normloudness", "true");
                        List<String> target = client.getResponseList("algorithms", "loudnesstarget", "-16");
                        List<String> denoise = client.getResponseList("algorithms", "denoise", "false");
                        List<String> denoiseamount = client.getResponseList("algorithms", "denoiseamount", "0");

                        // Entry i of every algorithm list is stored under uuid i. A parse failure
                        // throws into the catch below, and entries put before it stay in the maps.
                        for (int i = 0; i < hipfilter.size(); i++) {
                            String uuid = uuids.get(i);
                            hipfilterMap.put(uuid, Boolean.valueOf(hipfilter.get(i)));
                            levelerMap.put(uuid, Boolean.valueOf(leveler.get(i)));
                            normloudnessMap.put(uuid, Boolean.valueOf(normloudness.get(i)));
                            loudnesstargetMap.put(uuid, Integer.valueOf(target.get(i)));
                            denoiseMap.put(uuid, Boolean.valueOf(denoise.get(i)));
                            denoiseamountMap.put(uuid, Integer.valueOf(denoiseamount.get(i)));
                        }
                        Log.d(LTAG, "Received " + uuids.size() + " presets!");
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }.execute();
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // For position 0 (the empty uuid), or for a preset whose settings were never loaded, the
        // first get returns null and booleanValue throws. The catch then leaves every widget
        // unchanged.
        this.idxSelected = position;
        // Load algo data
        String uuid = this.uuidList.get(position);
        try {
            ((CheckBox)this.findViewById(R.id.radioHipfilter)).setChecked(hipfilterMap.get(uuid).booleanValue());
            ((CheckBox)this.findViewById(R.id.radioLeveler)).setChecked(levelerMap.get(uuid).booleanValue());
            ((CheckBox)this.findViewById(R.id.radioLoudnorm)).setChecked(normloudnessMap.get(uuid).booleanValue());
            ((CheckBox)this.findViewById(R.id.radioDenoise)).setChecked(denoiseMap.get(uuid).booleanValue());
            // A preset value that is not in LOUDNESS_VALUES or DENOISE_VALUES makes indexOf return
            // -1, and then the default is shown, as for a preset without that value.
            int loudnessIdx = LOUDNESS_VALUES.indexOf(loudnesstargetMap.get(uuid));
            int denoiseIdx = DENOISE_VALUES.indexOf(denoiseamountMap.get(uuid));
            this.loudnessTarget.setSelection(loudnessIdx >= 0 ? loudnessIdx : LOUDNESS_DEFAULT_IDX);
            this.denoiseAmount.setSelection(denoiseIdx >= 0 ? denoiseIdx : DENOISE_DEFAULT_IDX);
        }
        catch (Exception e) {
            // Do nothing ...
            // no algorithm settings known for this preset (yet)
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;

        int id = item.getItemId();
        // The action bar up arrow, enabled in onCreate, behaves like the back key.
        if (id == android.R.id.home) {
            this.onBackPressed();
            handled = true;
        }
        else {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

}
