/*
 * Checks how cutting, pasting, inserting silence and restoring reshape a session's file rows, and
 * how they shift, clip or drop its markers. Each test builds sessions with record, edits them
 * through AudioSessionDB, and compares the files and markers strings after every step. Each
 * expected string is therefore the state left by all the edits before it. Times go into the
 * database multiplied by MS and come back divided by it.
 */
package com.fenrelor.auphonicrecorder.persistence;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;
import android.net.Uri;

import com.fenrelor.auphonicrecorder.AppHarness;
import com.fenrelor.auphonicrecorder.audioengine.AudioAnalyzer;

import org.junit.Test;

import java.io.File;

/** The timeline arithmetic of cut, paste, silence and restore on file rows and markers (times in ms). */
public class AudioSessionDBTest extends AppHarness {
    /**
     * Scales the tests' milliseconds to the database's unit, which is 1000 times finer. Reads
     * divide by it with integer division, which drops any fraction of a millisecond.
     */
    private static final long MS = 1000;

    /** A recording imported from a sine WAV and analysed, as the edit screen does. */
    private AudioSessionDB record(String name, double seconds) throws Exception {
        File wav = sineWav(new File(app.getCacheDir(), name + ".wav"), seconds, 8000, 1, 440);
        AudioSessionDB db = new AudioSessionDB(app);
        db.newAudioFromFile(Uri.fromFile(wav));
        new AudioAnalyzer(db).run();
        db.openRecording(db.curSessionID);
        return db;
    }

    /** File rows in timeline order as "pos:start-end". */
    private static String files(AudioSessionDB db) {
        StringBuilder s = new StringBuilder();
        // Each row maps the source span start-end onto the timeline from timeline_pos, so
        // "1000:1500-2000" means source 1500..2000 plays from 1000 on.
        Cursor c = AudioSessionDB.dbHelper.getAllAudioFilesForPlayback(db.curSessionID);
        while (c.moveToNext())
            s.append(c.getLong(c.getColumnIndex("timeline_pos")) / MS).append(':')
                    .append(c.getLong(c.getColumnIndex("start")) / MS).append('-')
                    .append(c.getLong(c.getColumnIndex("end")) / MS).append(' ');
        c.close();
        return s.toString().trim() + " len " + db.curLengthuSec / MS;
    }

    /** Markers by time: chapters "c<start>", selections "s<start>-<end>". */
    private static String markers(AudioSessionDB db) {
        StringBuilder s = new StringBuilder();
        Cursor c = AudioSessionDB.dbHelper.getReadableDatabase().rawQuery(
                "SELECT type, start, end FROM marker WHERE audiosession_id = ? ORDER BY start, end",
                new String[]{String.valueOf(db.curSessionID)});
        while (c.moveToNext())
            s.append(c.getInt(0) == 0 ? "c" + c.getLong(1) / MS : "s" + c.getLong(1) / MS + "-" + c.getLong(2) / MS).append(' ');
        c.close();
        return s.toString().trim();
    }

    /** Selects start..end as a selection marker and cuts it, as the cut button does. */
    private static void cut(AudioSessionDB db, long start, long end) {
        // The id that addSelection returns makes the new marker the current selection. Cutting
        // also removes that marker, which is why no cut range ever shows in markers.
        db.setSelection(start * MS, end * MS, db.addSelection(start * MS, end * MS, null));
        db.cutCurrentSelection();
    }

    @Test
    public void cutRemovesTheSelectionFromFilesAndMarkers() throws Exception {
        AudioSessionDB db = record("cut", 2);
        for (long t : new long[]{500, 1200, 1800})
            db.addChapter(t * MS, "c");
        for (long[] s : new long[][]{{800, 1200}, {200, 1900}, {1600, 1700}, {1200, 1900}})
            db.addSelection(s[0] * MS, s[1] * MS, "s");

        cut(db, 1000, 1500); // inside the file: split
        assertEquals("0:0-1000 1000:1500-2000 len 1500", files(db));
        // Cutting 1000..1500 removes 500 ms. Chapter 1200, inside the cut, is dropped and 1800
        // moves to 1300. 800-1200 is clipped to 800-1000, 1200-1900 starts at the cut point and
        // becomes 1000-1400, and 200-1900 shrinks to 200-1400.
        assertEquals("s200-1400 c500 s800-1000 s1000-1400 s1100-1200 c1300", markers(db));

        cut(db, 900, 1100); // across the two parts: end of one, start of the other
        assertEquals("0:0-900 900:1600-2000 len 1300", files(db));
        assertEquals("s200-1200 c500 s800-900 s900-1000 s900-1200 c1100", markers(db));

        cut(db, 900, 1300); // a whole part
        assertEquals("0:0-900 len 900", files(db));
    }

    @Test
    public void pasteAndSilenceInsertTimeAtThePosition() throws Exception {
        AudioSessionDB src = record("src", 1);
        src.addChapter(300 * MS, "c");
        src.addSelection(200 * MS, 600 * MS, "inside");
        src.addSelection(500 * MS, 900 * MS, "overlapping");
        src.addSelection(100 * MS, 700 * MS, "copied"); // the copied selection itself is not pasted
        AudioSessionDB db = record("dst", 2);
        db.addChapter(400 * MS, "c");
        db.addChapter(1000 * MS, "c");
        db.addSelection(200 * MS, 1500 * MS, "s");

        db.pasteAudio(src.curSessionID, 100 * MS, 700 * MS, 500 * MS);
        assertEquals("0:0-500 500:100-700 1100:500-2000 len 2600", files(db));
        // Selection 200-1500 spans the paste point and grows by 600. Pasted markers shift by
        // 500-100=400: chapter 300 becomes 700, and 500-900 is clipped to 500-700 and then becomes
        // 900-1100.
        assertEquals("s200-2100 c400 s600-1000 c700 s900-1100 c1600", markers(db));

        db.addSilence(200 * MS, 300 * MS);
        // Silence is a row with source span 0-300 placed at 200. The selection starting exactly at
        // 200 keeps its start, and everything later moves by 300.
        assertEquals("0:0-200 200:0-300 500:200-500 800:100-700 1400:500-2000 len 2900", files(db));
        assertEquals("s200-2400 c700 s900-1300 c1000 s1200-1400 c1900", markers(db));
    }

    @Test
    public void restoreExtendsTheInitialFileAndMovesWhatFollows() throws Exception {
        AudioSessionDB db = record("restore", 2);
        db.addChapter(1800 * MS, "c");
        cut(db, 0, 500);
        cut(db, 500, 1000);
        assertEquals("0:500-1000 500:1500-2000 len 1000", files(db));
        assertEquals("c800", markers(db));

        db.restoreInitialAudioFile();
        // The first row grows from 500..1000 to the whole 0..2000 file, 1500 ms more. So the next
        // row moves from 500 to 2000, the length from 1000 to 2500, and chapter 800 to 2300.
        assertEquals("0:0-2000 2000:1500-2000 len 2500", files(db));
        assertEquals("c2300", markers(db));
    }
}
