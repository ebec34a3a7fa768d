/*
 * Exports an audio session to one file, either by rendering the selection through the inherited
 * playback loop into an encoder, or, when nothing has to change, by symlinking or copying the
 * session's first source file. The constructor reads the preferred export format, lets
 * checkIfRenderingNecessary decide between the two paths, and then fixes the format, extension and
 * target path. render() then runs setup, encoder init, play, close and cleanup in that order, or
 * links or copies. During playback the overrides pass each full buffer, then the last partial one,
 * to the encoder.
 */
package com.fenrelor.auphonicrecorder.audioengine;

import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.system.Os;
import android.util.Log;

import com.fenrelor.auphonicrecorder.App;
import com.fenrelor.auphonicrecorder.events.PlaybackFinishedEvent;
import com.fenrelor.auphonicrecorder.persistence.AudioSessionDB;
import com.fenrelor.auphonicrecorder.utils.Auphonicer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

public class SessionRenderer extends SessionPlayer {
    public static String EXPORTED_FILES_SUBDIR = "/exports/";

    private String exportFormatSettingsString;
    public AudioEncoder.EncodingFormat exportFormat;
    public File exportFile;
    public boolean needRendering = false;
    public boolean needFenrelorStartStop = false;
    /**
     * Both stay -1 unless a single trimmed file is exported for Fenrelor; the end value is the
     * length cut from the end, not an end position.
     */
    public long fenrelorStartTime = -1;
    public long fenrelorEndTime = -1;

    private AudioEncoder encoder;
    private String currentFormat;

    private String LTAG = "SessionRenderer";

    public SessionRenderer(AudioSessionDB csdb, boolean fenrelorExport, boolean useInternalPath) {
        super(csdb);

        isRendering = true;

        String outputFilename = sessionDB.curTitle;
        outputFilename = Auphonicer.replaceInvalidFilenameCharacters(outputFilename);

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(sessionDB.context);
        exportFormatSettingsString = sharedPref.getString("pref_exportAudioFormat", "aac");
        checkIfRenderingNecessary(fenrelorExport);

        // Without rendering the file is passed through unchanged, so the source format decides the
        // extension. For example, an aac source with a wav preference still exports as .m4a.
        if (!needRendering) {
            exportFormatSettingsString = currentFormat;
        }

        // Any setting other than "aac" falls through to WAV.
        if (exportFormatSettingsString.equals("aac")) {
            exportFormat = AudioEncoder.EncodingFormat.AAC;
            outputFilename += ".m4a";
        }
        else {
            exportFormat = AudioEncoder.EncodingFormat.WAV;
            outputFilename += ".wav";
        }

        if (useInternalPath) {
            exportFile = new File(sessionDB.context.getExternalFilesDir(null) + EXPORTED_FILES_SUBDIR, outputFilename);
        }else {
            exportFile = new File(sessionDB.settings.getRecordingPath() + EXPORTED_FILES_SUBDIR, outputFilename);
        }

        // The exports directory must exist before the encoder or the symlink writes into it.
        File parent = exportFile.getParentFile();
        parent.mkdirs();
    }

    public void render() throws IOException {
        if (needRendering) {
            Log.d(LTAG, "RENDER file " + exportFile.getAbsolutePath());
            setup();
            encoder = new AudioEncoder(exportFile, exportFormat, samplerate, channels, minBufferSize, true);
            encoder.init();

            play();
            // The output is closed only after play() returns, so the tail flushed in doStopPlayer
            // is part of the file.
            encoder.closeOutputFile();
            cleanup();
        }
        else {
            Log.d(LTAG, "No RENDERING necessary!");

            String srcFile = sessionDB.getFirstFilename();
            String dstFile = exportFile.getAbsolutePath();

            try {
                // Os.symlink fails if the target already exists, so an earlier export is removed
                // first.
                exportFile.delete();
            }
            catch (Exception e) {
            }

            // try a symlink first, fall back to copying
            boolean needCopy = true;
            // Os.symlink needs API 21. On older devices, or when linking fails, the file is copied
            // instead.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                try {
                    Os.symlink(srcFile, dstFile);
                    needCopy = false;
                    Log.d(LTAG, "Link File " + srcFile + " --> " + dstFile);
                } catch (Exception e) {
                    needCopy = true;
                }
            }
            if (needCopy) {
                Log.d(LTAG, "Copy File " + srcFile + " --> " + dstFile);
                InputStream inputStream = new FileInputStream(srcFile);
                AudioSessionDB.copyFile(inputStream, exportFile);
            }
        }
    }

    private void checkIfRenderingNecessary(boolean fenrelorExport) {
        needRendering = false;
        needFenrelorStartStop = false;

        Cursor c = AudioSessionDB.dbHelper.getAllAudioFilesForPlayback(sessionDB.curSessionID);
        // An empty cursor makes the following getString throw, which takes the catch path and
        // forces rendering.
        c.moveToFirst();

        try {
            currentFormat = c.getString(c.getColumnIndexOrThrow("format")).toLowerCase();
        }
        catch (Exception e) {
            e.printStackTrace();
            c.close();
            needRendering = true;
            needFenrelorStartStop = true;
            return;
        }

        // Any selected file with a scaler needs its audio changed, so it can't be passed through.
        for (Boolean haveScaler : sessionDB.selectionHasScaler) {
            if (haveScaler) {
                c.close();
                needRendering = true;
                return;
            }
        }

        // Only wav to aac needs encoding here. An aac source with a wav preference is kept as aac
        // by the constructor.
        if (currentFormat.equals("wav") && exportFormatSettingsString.equals("aac")) {
            c.close();
            needRendering = true;
            return;
        }

        // Several files have to be mixed into one output.
        if (c.getCount() > 1) {
            c.close();
            needRendering = true;
            return;
        }

        // only 1 file selected, check if we can cut this file

        long cStart = c.getLong(c.getColumnIndexOrThrow("start"));
        long cEnd = c.getLong(c.getColumnIndexOrThrow("end"));
        long cTimelinePos = c.getLong(c.getColumnIndexOrThrow("timeline_pos"));
        String cFilename = c.getString(c.getColumnIndexOrThrow("filename"));
        c.close();

        long extractedDuration = 0;

        try {
            AudioDecoder dec = new AudioDecoder(cFilename);
            dec.scanInputFile();

            extractedDuration = dec.extractedDuration;
        }
        catch (Exception e) {
            e.printStackTrace();
            // Without the decoded length a cut end can't be told apart, so the session is rendered.
            needRendering = true;
            return;
        }

        // A single file with its start moved past 0 or its end before the decoded length is
        // trimmed. Fenrelor exports keep the file as is and pass the cut as start/stop times.
        // Other exports render the cut.
        if (cStart > 0 || cEnd < extractedDuration) {
            if (fenrelorExport) {
                needFenrelorStartStop = true;
                needRendering = false;

                fenrelorStartTime = cStart;
                // For example, a decoded length of 60000 and an end of 55000 give 5000 cut from
                // the end.
                fenrelorEndTime = extractedDuration - cEnd;
            } else {
                needRendering = true;
            }
        }

    }

    public void deleteOutputFile() {
        try {
            if (needRendering) {
                // A rendered export lives at the encoder's output file, a passed-through one at
                // exportFile. Any failure while deleting is ignored.
                Log.d(LTAG, "Deleted rendered file " + encoder.outfile.getAbsolutePath());
                encoder.deleteOutputFile();
            } else {
                Log.d(LTAG, "Deleted copied file " + exportFile.getAbsolutePath());
                exportFile.delete();
            }
        } catch (Exception e) {}
    }

    @Override
    public void setup() throws IOException {
        setupPlayers();

        // Rendering uses a fixed buffer of 2048, not a device-derived one, and starts with an
        // empty output buffer.
        minBufferSize = 2048;
        curOutputBufferIdx = 0;
        setBufferSize(minBufferSize);

        Log.d(LTAG, String.format("BufSize: %d, Samplerate: %d, Channels: %d", minBufferSize, samplerate, channels));
    }

    @Override
    public void writeAudioBuffer() {
        encoder.encode(this.audioBuffer);
    }

    @Override
    protected void processNextAudio() {
        // Only the active player is advanced per step.
        final AudioPlayer pl = players.get(activePlayer);
        pl.process();
    }

    @Override
    protected void doStopPlayer() {
        // The last buffer is usually only partly filled, so only its first curOutputBufferIdx
        // samples are encoded before the finish event is posted.
        if (audioBufferSize > 0 && curOutputBufferIdx > 0) {
            encoder.encode(Arrays.copyOfRange(audioBuffer, 0, curOutputBufferIdx));
            curOutputBufferIdx = 0;
        }
        App.postEvent(new PlaybackFinishedEvent(this));
    }
}
