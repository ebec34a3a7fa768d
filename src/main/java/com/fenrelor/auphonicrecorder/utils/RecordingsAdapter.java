package com.fenrelor.auphonicrecorder.utils;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import com.fenrelor.auphonicrecorder.R;
import com.fenrelor.auphonicrecorder.persistence.AudioSessionDB;

import java.util.Locale;

/**
 * Binds one recording session per row: title, date and a summary line of length, sample rate,
 * channels and chapters.
 */
public class RecordingsAdapter extends CursorAdapter {
    protected AudioSessionDB sessionDB;

    public RecordingsAdapter(Context context, Cursor cursor, AudioSessionDB sessionDB) {
        super(context, cursor, 0);
        this.sessionDB = sessionDB;
    }

    // The newView method is used to inflate a new view and return it,
    // you don't bind any data to the view at this point.
    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return LayoutInflater.from(context).inflate(R.layout.record_row, parent, false);
    }

    // The bindView method is used to bind all data to a given view
    // such as setting the text on a TextView.
    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // Find fields to populate in inflated template
        TextView titleView = (TextView) view.findViewById(R.id.title);
        TextView dateView = (TextView) view.findViewById(R.id.date);
        TextView metadataView = (TextView) view.findViewById(R.id.metadata);

        // Extract properties from cursor
        long curID = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
        String title = cursor.getString(cursor.getColumnIndexOrThrow("title"));

        titleView.setText(title);
        // The date text is looked up by id in sessionDB, not read from the cursor.
        dateView.setText(sessionDB.getTimeString(curID));

        long lengthuSec = cursor.getLong(cursor.getColumnIndexOrThrow("length_sec"));
        String meta = Auphonicer.timeToHHMMSS(lengthuSec);
        long samplerate = cursor.getLong(cursor.getColumnIndexOrThrow("samplerate"));
        // Builds e.g. "…, 48kHz, Stereo, 3 chapters". Rates other than 44.1k/48k show one decimal,
        // such as "32.0kHz", with Locale.ENGLISH keeping a dot.
        if (samplerate == 44100) {
            meta += ", 44.1kHz";
        } else if (samplerate == 48000) {
            meta += ", 48kHz";
        } else {
            meta += String.format(Locale.ENGLISH, ", %.1fkHz", (float) samplerate / 1000);
        }
        long channels = cursor.getLong(cursor.getColumnIndexOrThrow("channels"));
        if (channels == 1) {
            meta += ", Mono";
        } else if (channels == 2){
            meta += ", Stereo";
        } else {
            meta += ", " + channels + " Channels";
        }
        // The chapter part is left out when there are none, and is singular for exactly one.
        int chaps = sessionDB.getNrChapters(curID);
        if (chaps > 0) {
            if (chaps == 1) {
                meta += ", " + chaps + " chapter";
            } else {
                meta += ", " + chaps + " chapters";
            }
        }
        metadataView.setText(meta);
    }
}
