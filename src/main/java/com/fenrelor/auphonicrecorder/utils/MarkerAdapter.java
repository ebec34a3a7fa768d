/*
 * Binds each row of a marker cursor to a chapter_row layout. Chapter rows show a title and a start
 * time. Selection rows show start and end times and a label, which comes from an audio-file record
 * (format, sample rate and the used percentage range), from a volume-effect record (gain or fade),
 * or from the row's own title. Each bind clears the row view's tag. On selection rows, touch
 * listeners on the three text fields then set the tag to one of the six public constants, so
 * whatever reads the tag afterwards learns which field was pressed and whether the row is a file
 * or a plain selection.
 */
package com.fenrelor.auphonicrecorder.utils;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenrelor.auphonicrecorder.R;
import com.fenrelor.auphonicrecorder.persistence.AudioSessionDB;
import com.fenrelor.auphonicrecorder.persistence.FenrelorDbContract;

import java.util.Locale;

public class MarkerAdapter extends CursorAdapter {
    /**
     * These values are stored as the row view's tag. The SELECTION_* group (500–502) and the
     * FILE_* group (600–602) must stay distinct so a reader of the tag can tell both the field and
     * the row kind apart.
     */
    public static int SELECTION_START_TIME = 500;
    public static int SELECTION_TITLE = 501;
    public static int SELECTION_END_TIME = 502;
    public static int FILE_START_TIME = 600;
    public static int FILE_TITLE = 601;
    public static int FILE_END_TIME = 602;

    /**
     * Used for per-row lookups of volume effects and audio files, and for the current session's
     * sample rate.
     */
    protected AudioSessionDB sessionDB;

    public MarkerAdapter(Context context, Cursor cursor, AudioSessionDB sessionDB) {
        super(context, cursor, 0);
        this.sessionDB = sessionDB;
    }

    // The newView method is used to inflate a new view and return it,
    // you don't bind any data to the view at this point.
    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // Passes false for attachToRoot because the list attaches the returned row itself.
        return LayoutInflater.from(context).inflate(R.layout.chapter_row, parent, false);
    }

    // The bindView method is used to bind all data to a given view
    // such as setting the text on a TextView.
    @Override
    public void bindView(View view, final Context context, Cursor cursor) {
        // Find fields to populate in inflated template
        TextView titleView = (TextView) view.findViewById(R.id.title);
        TextView timeView = (TextView) view.findViewById(R.id.time);
        final ImageView colorView = (ImageView) view.findViewById(R.id.color);

        TextView selTitleView = (TextView) view.findViewById(R.id.selectionTitle);
        TextView endTimeView = (TextView) view.findViewById(R.id.timeEnd);

        // Rows are recycled, so clearing the tag stops a tag from an earlier touch on another item
        // from carrying over to this one.
        view.setTag(null); // default tag is none

        // get the database table this row comes from
        String tableName = "";
        try {
            // The table_name column is optional. When it is missing, tableName stays "",
            // haveAudioFile becomes false, and the row is handled as an ordinary selection.
            tableName = cursor.getString(cursor.getColumnIndexOrThrow("table_name"));
        } catch (Exception ex) {
            // the cursor may not have this column
        }

        // Extract properties from cursor
        long cID = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
        // The columns _id, type, title and start are required; getColumnIndexOrThrow throws
        // IllegalArgumentException if any of them is missing.
        int cType = cursor.getInt(cursor.getColumnIndexOrThrow("type"));
        String cTitle = cursor.getString(cursor.getColumnIndexOrThrow("title"));
        long cTime = cursor.getLong(cursor.getColumnIndexOrThrow("start"));

        // Populate fields with extracted properties
        if (cType == FenrelorDbContract.Marker.TYPE_CHAPTER) { // is a Marker
            // Visibility is set explicitly in both branches because a recycled view may last have
            // shown the other row type.
            titleView.setVisibility(View.VISIBLE);
            selTitleView.setVisibility(View.GONE);
            endTimeView.setVisibility(View.GONE);
            titleView.setText(cTitle);
            timeView.setText(Auphonicer.timeToHHMMSSmmm(cTime));
            // A recycled selection row left its touch listener, which would tag this marker.
            timeView.setOnTouchListener(null);
            colorView.setBackgroundColor(ContextCompat.getColor(context, R.color.waveformChapterMarker));

        } else if (cType == FenrelorDbContract.Marker.TYPE_SELECTION) { // is a Selection
            endTimeView.setVisibility(View.VISIBLE);
            selTitleView.setVisibility(View.VISIBLE);
            titleView.setVisibility(View.GONE);
            timeView.setText(Auphonicer.timeToHHMMSSmmm(cTime));

            boolean haveVolumeEffect = false;
            // Audio-file rows always get the red swatch and never query for a volume effect, so
            // haveVolumeEffect stays false for them.
            boolean haveAudioFile = tableName.equals("audiofile");
            if (haveAudioFile) {
                colorView.setBackgroundColor(ContextCompat.getColor(context, R.color.fenrelorRed));
            } else {
                haveVolumeEffect = sessionDB.dbHelper.haveVolumeEffect(cID);
                if (!haveVolumeEffect) {
                    colorView.setBackgroundColor(ContextCompat.getColor(context, R.color.waveformSelection));
                } else {
                    colorView.setBackgroundColor(ContextCompat.getColor(context, R.color.waveformVolumeEffect));
                }
            }

            // Only selection rows read the end column; chapter rows never touch it.
            long endTime = cursor.getLong(cursor.getColumnIndexOrThrow("end"));
            endTimeView.setText(Auphonicer.timeToHHMMSSmmm(endTime));

            // A non-null title yields either the audio-file description or the title itself. A
            // null title falls through to the volume-effect text, or to "Selection" when there is
            // no effect.
            if (cTitle != null) {
                if (!haveAudioFile) {
                    selTitleView.setText(cTitle);
                } else {
                    // Any failure here is only printed, and the label shows the row's title.
                    Cursor c = null;
                    try {
                        c = sessionDB.dbHelper.getAudioFile(cID);
                        c.moveToFirst();
                        long fileStart = c.getLong(c.getColumnIndexOrThrow("start"));
                        long fileSampleRate = c.getLong(c.getColumnIndexOrThrow("samplerate"));
                        long fileEnd = c.getLong(c.getColumnIndexOrThrow("end"));
                        long fileLength = c.getLong(c.getColumnIndexOrThrow("length"));
                        String fileName = c.getString(c.getColumnIndexOrThrow("filename"));
                        String fileFormat = c.getString(c.getColumnIndexOrThrow("format"));
                        c.close();
                        // title from format, sample rate and used range of the file
                        String endStr = "Silence"; // used as is for silence files
                        // For example, format "wav" at 48000 Hz in a 44100 Hz session gives "WAV
                        // 48k". If the file's rate equals the session's, it gives "WAV File"
                        // instead. A rate of 32000 gives "WAV 32.0k".
                        if (!fileName.contains("Silence")) {
                            endStr = fileFormat.toUpperCase();
                            if (sessionDB.getSamplerate(sessionDB.curSessionID) == fileSampleRate) {
                                endStr += " File";
                            } else if (fileSampleRate == 44100) {
                                endStr += " 44.1k";
                            } else if (fileSampleRate == 48000) {
                                endStr += " 48k";
                            } else {
                                endStr += String.format(Locale.ENGLISH, " %.1fk", (float) fileSampleRate / 1000);
                            }

                            // For example, start 1000, end 3000 and length 4000 give "WAV File:
                            // 25% -> 75%". The range is appended only when the start percentage
                            // lies within 0..100.
                            int startPerc = (int) Math.round(((double) fileStart * 100) / fileLength);
                            int endPerc = (int) Math.round(((double) fileEnd * 100) / fileLength); // basic percentage with rounding
                            if (startPerc <= 100 && startPerc >= 0) {
                                endStr += ": " + startPerc + "%" + " -> " + endPerc + "%";
                            }
                        }
                        selTitleView.setText(endStr);
                    } catch (Exception e) {
                        e.printStackTrace();
                        if (c != null) c.close();
                        selTitleView.setText(cTitle);
                    }
                }
            } else if (haveVolumeEffect) { // we have a volume effect (selection)
                // An activated value of 1 or more counts as enabled. TYPE_GAIN shows the rounded
                // start gain, and every other type is shown as a fade. For example, start -3.4 and
                // end -12.6 give "Fade: -3dB -> -13dB".
                Cursor c = sessionDB.dbHelper.getVolumeEffect(cID);
                c.moveToFirst();
                int gType = c.getInt(c.getColumnIndexOrThrow("type"));
                float gStartGain = c.getFloat(c.getColumnIndexOrThrow("start_gain"));
                float gEndGain = c.getFloat(c.getColumnIndexOrThrow("end_gain"));
                int cActivated = c.getInt(c.getColumnIndexOrThrow("activated"));
                boolean cEnabled = (cActivated >= 1);
                if (gType == FenrelorDbContract.VolumeEffect.TYPE_GAIN) {
                    if (cEnabled) {
                        selTitleView.setText("Gain: " + Math.round(gStartGain) + "dB");
                    } else {
                        selTitleView.setText("Gain: disabled");
                    }
                } else { // fade
                    if (cEnabled) {
                        selTitleView.setText("Fade: " + Math.round(gStartGain) + "dB -> " + Math.round(gEndGain) + "dB");
                    } else {
                        selTitleView.setText("Fade: disabled");
                    }
                }
                c.close();
            } else {
                selTitleView.setText("Selection");
            }

            // set tags for the text fields on touch
            timeView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        if (haveAudioFile) {
                            view.setTag(FILE_START_TIME);
                        } else {
                            view.setTag(SELECTION_START_TIME);
                        }
                    }
                    return false;
                }
            });
            selTitleView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        if (haveAudioFile) {
                            view.setTag(FILE_TITLE);
                        } else {
                            view.setTag(SELECTION_TITLE);
                        }
                    }
                    return false;
                }
            });
            endTimeView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        if (haveAudioFile) {
                            view.setTag(FILE_END_TIME);
                        } else {
                            view.setTag(SELECTION_END_TIME);
                        }
                    }
                    return false;
                }
            });
        }
    }
}
