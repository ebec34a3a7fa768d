/*
 * Keeps one editable audio session in the database through the shared dbHelper. A session is a
 * session row, audio file rows that each place the span start..end of a source file at
 * timeline_pos on the session timeline, marker rows (chapters and selections) and per-selection
 * volume effects, all timed in microseconds. Cut, paste, silence insertion and extension only
 * rewrite file rows and shift or clip markers; audio bytes are written only on import and silence
 * insertion and removed only by deleteRecording. Most operations act on curSessionID, so
 * newRecording, newAudioFromFile or openRecording must run first. Each edit ends with
 * updateSessionEndTime and updateMarkerStarttimes, which refresh curLengthuSec and the in-memory
 * marker lists.
 */
package com.fenrelor.auphonicrecorder.persistence;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Log;

import com.fenrelor.auphonicrecorder.App;
import com.fenrelor.auphonicrecorder.Settings;
import com.fenrelor.auphonicrecorder.audioengine.AudioDecoder;
import com.fenrelor.auphonicrecorder.audioengine.AudioEncoder;
import com.fenrelor.auphonicrecorder.audiowaveform.WaveformStats;
import com.fenrelor.auphonicrecorder.utils.Auphonicer;
import com.fenrelor.auphonicrecorder.webservice.FenrelorHttpClient;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.inject.Inject;

public class AudioSessionDB {

	private static final String LTAG = "AudioSessionDB";
    
	public Context			context;
    /**
     * Static, so every instance shares one helper; it is built by the first constructor call with
     * that caller's context and is never replaced afterwards.
     */
    public static FenrelorDbHelper dbHelper = null;
    
    @Inject
    public Settings settings;
    
    public String			curTitle;
    /**
     * -1 means no session: updateMarkerStarttimes then does nothing, and addChapter and
     * addSelection return -1. saveRecording passes this value as the row id to saveAudioSession
     * and replaces it with the id that call returns.
     */
    public long 			curSessionID = -1;
    /**
     * Timeline length in microseconds. openRecording sets it from the stored length_sec, and
     * updateSessionEndTime recomputes it as the largest timeline end of the file rows.
     */
    public long				curLengthuSec = 0;
    public float globalGain = 1.0f;
    
    /**
     * Chapter start times cached by updateMarkerStarttimes. The five selection lists below are
     * filled in the same pass with exactly one entry per selection marker, so index i refers to
     * the same selection in all of them.
     */
    public ArrayList<Long>	chapterStartTimes;
    public ArrayList<Long>	selectionStartTimes;
    public ArrayList<Long>	selectionEndTimes;
    /**
     * Start and end gains of each selection's volume effect. Both are 0 when the effect is missing
     * or deactivated, and a gain-type effect repeats its start gain at the end.
     */
    public ArrayList<Float>	selectionStartScaler;
    public ArrayList<Float>	selectionEndScaler;
    /**
     * True only for selections whose effect is activated and has a nonzero start or end gain.
     */
    public ArrayList<Boolean> selectionHasScaler;
    
    /**
     * Extension and format for new recordings, read once from the pref_audioFormat preference with
     * aac as the default.
     */
    public String			curFormat;
    
    /**
     * Current selection in microseconds, held only in memory. setSelection fills it with start <=
     * end, and removeCurrentSelection resets all three to -1. cutCurrentSelection removes this
     * range, and saveVolumeEffect attaches to curSelectionID.
     */
    public long				curSelectionStart = -1;
    public long 			curSelectionEnd = -1;
    public boolean			loopCurSelection = false;
    public long				curSelectionID = -1;

	/**
	 * Multiplier from microseconds to seconds, used for log output: 1,500,000 µs * 0.000001 = 1.5
	 * s.
	 */
	public static double uToSec = 0.001 * 0.001;

	public String curProduction;
	/**
	 * Production ids reported by the server, shared by all instances. It is null until the first
	 * queryProductionsList finishes and is replaced as a whole by each later one.
	 */
	public static List<String> availableProductions = null;

    
    /**
     * App.inject runs first so that the injected settings are available; createNewAudioFile and
     * addSilence read the recording path from them.
     */
    public AudioSessionDB(Context c){
    	App.inject(this);
    	context = c;
    	
    	chapterStartTimes = new ArrayList<Long>();
        selectionStartTimes = new ArrayList<Long>();
        selectionEndTimes = new ArrayList<Long>();
        selectionStartScaler = new ArrayList<Float>();
        selectionEndScaler = new ArrayList<Float>();
        selectionHasScaler = new ArrayList<Boolean>();
        
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        curFormat = sharedPref.getString("pref_audioFormat", "aac");
        
        // Only the first instance creates the helper, so contexts passed to later instances are
        // not used by it.
        if (dbHelper == null) {
        	dbHelper = new FenrelorDbHelper(c);
        }
    }
    
    /**
     * Copies the stream to dst until read returns -1 at the end of the stream. An existing dst is
     * overwritten. try-with-resources closes the given stream as well as the output, so callers
     * must not use in afterwards.
     */
    public static void copyFile(InputStream in, File dst) throws IOException {
        try (InputStream input = in; OutputStream out = new FileOutputStream(dst)) {
            // Transfer bytes from in to out
            byte[] buf = new byte[8192];
            int len;
            while ((len = input.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
        }
    }
    
    /**
     * Creates an empty session and registers the path for its first audio file, without writing
     * any audio.
     */
    public void newRecording(){
        curTitle = "Recording";
        
        // With curSessionID still -1, this save creates the session row and sets curSessionID.
        // Zero samples give length 0, so no file size, length or end is written.
        saveRecording(0, 44100, 1);  // save title
        // The id is only known after the save, so it is appended here: session 7 gives Recording
        // 7. This title is held in curTitle and is stored by the next saveRecording or setTitle.
        curTitle = curTitle + " " + curSessionID;
        
        // Session 7 with format aac asks for a name ending in _7.aac. createNewAudioFile may add a
        // further _n suffix, and it also records the file row and the session's initial_file.
        String fname = createNewAudioFile(String.format("FenrelorRecording_%d.%s", curSessionID, curFormat), curFormat);
        
        Log.d(LTAG, String.format("newRecording: %s (%s)", curTitle, fname));
    }
    
    /**
     * Imports an external audio file. It names a new session after the source file, copies the
     * bytes into the recording directory, then stores the decoder's sample rate and channel count.
     */
    public void newAudioFromFile(Uri externalFile) throws IOException{
    	ContentResolver cR = context.getContentResolver();
    	cR.getType(externalFile);
    	
    	// Query the sender for the file's display name.
    	String[] projection = {MediaStore.MediaColumns.DISPLAY_NAME} ;
    	String fileName = null ;
    	// Asks the provider for the display name. Only the first row is read, and the cursor is
    	// closed even if reading fails.
    	Cursor metaCursor = cR.query(externalFile, projection, null, null, null) ;
    	if (metaCursor != null) {
    	    try {
    	        if (metaCursor.moveToFirst()) {
    	        	fileName = metaCursor.getString(0);
    	        }
    	    } finally {
    	        metaCursor.close();
    	    }
    	}
    	// If the code didn't do anything, fallback to lastPathSegment
    	if (fileName == null) {
    	    // Used when the provider returns no cursor, no row or a null name.
    	    fileName = externalFile.getLastPathSegment() ;
    	}
    	// Keep only the name itself, without any directory components
    	if (fileName != null) {
    	    // Strips directory parts, so music/talk.mp3 becomes talk.mp3 and only the bare name is
    	    // used when the target path is built.
    	    fileName = new File(fileName).getName();
    	}
    	
    	// Element 0 is used as the session title and element 1 as the stored format;
    	// createNewAudioFile rebuilds names from the same two parts.
    	String[] splitFilename = Auphonicer.getFileExtension(fileName);
    	curTitle = splitFilename[0];
    	String fileFormat = splitFilename[1];
    	// This first save creates the session, which createNewAudioFile needs for the
    	// audiosession_id of the new file row. The decoded rate and channels are written by the
    	// second save below.
    	saveRecording(0, 44100, 1);
    	
    	String newFile = createNewAudioFile(fileName, fileFormat);

		InputStream inputStream;
    	// The Uri path is tried as a local file first. Only a FileNotFoundException switches to
    	// the content resolver; other I/O errors reach the caller.
    	try {
    	    // Try to get InputStream from local file
    	    File srcFile = new File(externalFile.getPath());
    	    // If local InputStream is successful
    	    inputStream = new FileInputStream(srcFile);
    	} catch (FileNotFoundException e) {
    	    // On file open exception, try to get remote InputStream
    	    inputStream = context.getContentResolver().openInputStream(externalFile);
    	}

    	// The copy must exist before the decoder scans it. copyFile also closes inputStream.
    	copyFile(inputStream, new File(newFile));
    	AudioDecoder ad = new AudioDecoder(newFile);
    	ad.scanInputFile();
		// Second save with zero samples. It updates the session's samplerate and channels and
		// fills those columns on file rows where they are still below 1, without setting length or
		// end.
		saveRecording(0, ad.samplerate, ad.channels);
    	
    	Log.d(LTAG, String.format("newAudioFromFile: %d Hz, %d channels, copy from %s -> %s", ad.samplerate, ad.channels, externalFile.getPath(), newFile));
    }

    /**
     * Chooses a free path in the recording directory and registers it. talk.mp3 is used as is when
     * free, otherwise talk_1.mp3, talk_2.mp3 and so on up to talk_199.mp3. The file itself is not
     * created here. It returns the absolute path, except when all suffixed names up to _199 exist;
     * then the last relative candidate is returned.
     */
    private String createNewAudioFile(String filename, String format){
    	// check if given filename exists!
        // -> get new filename
    	
    	String curFilename = filename;
        File curFile = new File(settings.getRecordingPath(), curFilename);
        
        if (curFile.exists()){
        	String[] s = Auphonicer.getFileExtension(curFilename);
            for (int i = 1; i < 200; i++){
                curFilename = s[0] + "_" + i + "." + s[1];
                File curFile1 = new File(settings.getRecordingPath(), curFilename);
                if (!curFile1.exists()){
                	curFilename = curFile1.getAbsolutePath();
                	break;
                }
            }
        }else{
        	curFilename = curFile.getAbsolutePath();
        }
        
        // The new row spans 0..0 at timeline position 0. saveRecording sets its end and length
        // once a sample count is known.
        ContentValues values = new ContentValues();
        values.put("audiosession_id", curSessionID);
        values.put("filename", curFilename);
        values.put("start", 0);
        values.put("end", 0);
        values.put("timeline_pos", 0);
        values.put("format", format);
        long newFileID = dbHelper.saveAudioFile(values, -1L);
        
        // initial_file records this row so that restoreInitialAudioFile can later find it among
        // the edited snippets.
        ContentValues v = new ContentValues();
        v.put("initial_file", newFileID);
        dbHelper.saveAudioSession(v, curSessionID);
        
        return curFilename;
    }
    
    /**
     * Loads a stored session into the current fields and rebuilds the marker caches. The first
     * cursor row is read without a check, so the id must exist.
     */
    public void openRecording(long audioSessionID){
        curSessionID = audioSessionID;
        Cursor c = dbHelper.getAudioSession(curSessionID);
        c.moveToFirst();
        curTitle = c.getString(c.getColumnIndex("title"));
		curProduction = c.getString(c.getColumnIndex("production"));
        // length_sec holds microseconds here, as written by updateSessionEndTime.
        curLengthuSec = c.getLong(c.getColumnIndex("length_sec"));
        c.close();
        updateMarkerStarttimes();
        
        Log.d(LTAG, String.format("openRecording %d: %s, %s", curSessionID, curTitle, Auphonicer.timeToHHMMSSmmm(curLengthuSec)));
    }
    
    /**
     * Writes title, production, sample rate and channels to the session row, creating the row when
     * curSessionID is -1, then updates the session's file rows. The length comes from the sample
     * count: 441000 samples at 44100 Hz give 10.0 s, stored as 10,000,000 µs. Zero samples give 0,
     * and 0/0.0 gives NaN, which also casts to 0.
     */
    public void saveRecording(long nrSamples, int samplerate, int channels){
        long audioLenuSec = (long)((nrSamples / (double)samplerate) * 1000.0 * 1000.0);  // in microsec
        
        ContentValues values = new ContentValues();
        values.put("title", curTitle);
		// The production id is read back from the database first, so this save keeps a result id
		// stored by saveProductionResult instead of overwriting it.
		curProduction = getProductionResult();
		values.put("production", curProduction);
        values.put("samplerate", samplerate);
        values.put("channels", channels);
        curSessionID = dbHelper.saveAudioSession(values, curSessionID);
        
        // update the audio files of this session
        Cursor c = dbHelper.getAudioFilesAll(curSessionID);
        c.moveToFirst();
        while (!c.isAfterLast()){
            ContentValues v = new ContentValues();
            int cFileID = c.getInt(c.getColumnIndexOrThrow("_id"));
            String cFilename = c.getString(c.getColumnIndexOrThrow("filename"));
            File curFile = new File(cFilename);
            // File size is taken only for a save with samples. File.length gives 0 for a missing
            // file.
            if (curFile != null && nrSamples > 0){
                v.put("filesize", curFile.length());
            }
            int cSamplerate = c.getInt(c.getColumnIndexOrThrow("samplerate"));
            int cChannels = c.getInt(c.getColumnIndexOrThrow("channels"));
            // Sample rate and channels are filled only where they are still unset (below 1), so
            // values already stored on a row are kept.
            if (cSamplerate < 1){
                v.put("samplerate", samplerate);
            }
            if (cChannels < 1){
                v.put("channels", channels);
            }
			long cLength = c.getLong(c.getColumnIndexOrThrow("length"));
            // Length only grows: a shorter sample count never shrinks a stored file length.
            if (audioLenuSec > cLength){
                v.put("length", audioLenuSec);
            }
            // Any positive length becomes the end of every row getAudioFilesAll returns, e.g.
            // 10,000,000 µs for the 10 s save above.
            if (audioLenuSec > 0){
                v.put("end", audioLenuSec);
            }
            // Rows with nothing to change are not written.
            if (v.size() > 0){
                dbHelper.saveAudioFile(v, cFileID);
            }
            
            c.moveToNext();
        }
        c.close();
       
        // Length and marker caches are refreshed only after all file rows carry their new ends.
        updateSessionEndTime();
        updateMarkerStarttimes();
        Log.d(LTAG, String.format("saveRecording %d: %s", curSessionID, curTitle));
    }

	/**
	 * Stores the result id both in memory and in the session row; saveRecording and
	 * getProductionResult read it back from the row.
	 */
	public void saveProductionResult(String uuid) {
		curProduction = uuid;
		ContentValues values = new ContentValues();
		values.put("production", uuid);
		dbHelper.saveAudioSession(values, curSessionID);
		Log.d(LTAG, "saveProductionResult " + uuid + " from " + curTitle);
	}

	/**
	 * Always re-reads the column, so curProduction follows the database. Null means the session
	 * has no result.
	 */
	public String getProductionResult(){
		curProduction = dbHelper.getAudioSessionColumn(curSessionID, "production");
		return curProduction;
	}

	/**
	 * Returns an empty string when there is no result. Otherwise it returns the client's base URL
	 * followed by the status path and the id, building a new client on each call.
	 */
	public String getResultPage(){
		if (getProductionResult() == null){
			return "";
		}else{
			return new FenrelorHttpClient(context).API_BASE_URL + "/engine/status/" + curProduction;
		}
	}

	/**
	 * Same pattern as getResultPage, using the edit path with a trailing slash.
	 */
	public String getEditPage(){
		if (getProductionResult() == null){
			return "";
		}else{
			return new FenrelorHttpClient(context).API_BASE_URL + "/engine/upload/edit/" + curProduction + "/";
		}
	}

	/**
	 * True only when the session has a result id and the last downloaded list contains it. Before
	 * queryProductionsList finishes the list is null, so the answer is false.
	 */
	public boolean isFenrelorResultAvailable(){
		if (getProductionResult() == null){
			return false;
		}
		if (availableProductions != null){
			if (availableProductions.contains(curProduction)){
				return true;
			}
		}
		return false;
	}

	/**
	 * Downloads the list of production ids without blocking the caller. The result becomes visible
	 * in availableProductions only when onPostExecute runs, so the availability check answers from
	 * the older list until then.
	 */
	public void queryProductionsList(){

		final FenrelorHttpClient client = new FenrelorHttpClient(context);
		Log.d(LTAG, "Query production list from fenrelor.com ...");

		AsyncTask<String, Void, List<String>> downloadTask = new AsyncTask<String, Void, List<String>>() {

			@Override
			protected List<String> doInBackground(String... params) {
				// Any exception, including a failed request, returns this empty list. A failure
				// therefore replaces the cached ids with an empty list instead of keeping the old
				// ones.
				List<String> prodList = new ArrayList<String>();
				try{
					client.showAccountLoginOnError = false;
					client.get("/api/productions.json?uuids_only=1");
					prodList = client.getResponseList();
				}catch (Exception e){
				}
				return prodList;
			}

			@Override
			protected void onPostExecute(List<String> prodList) {
				// onPostExecute runs on the main thread, so the static list is replaced there and
				// not on the worker thread.
				Log.d(LTAG, "We have " + prodList.size() + " production on fenrelor.com!");
				AudioSessionDB.availableProductions = prodList;
			}

		};
		downloadTask.execute();
	}


    /**
     * Deletes a session and those of its audio files that getReferencesForFilename no longer
     * counts. If the session row cannot be read, the method returns without deleting anything.
     */
    public void deleteRecording(long audioSessionID){
        Cursor c;
        String recTitle;
        c = dbHelper.getAudioSession(audioSessionID);
        try{
            c.moveToFirst();
            recTitle = c.getString(c.getColumnIndex("title"));
			c.close();
        }catch (Exception e){
            e.printStackTrace();
            c.close();
            return;
        }

        // Several rows can name the same file after cuts, pastes or splits, so each name is
        // collected once.
        ArrayList<String> audioFiles = new ArrayList<String>();
        
        c = dbHelper.getAudioFilesAll(audioSessionID);
        c.moveToFirst();
        while (!c.isAfterLast()){
        	String cFilename = c.getString(c.getColumnIndex("filename"));
        	if (!audioFiles.contains(cFilename)){
        		audioFiles.add(cFilename);
        	}
        	c.moveToNext();
        }
        c.close();
        
        // The session is deleted before the reference counts are taken, so the counts below
        // reflect what remains after the deletion.
        dbHelper.deleteAudioSession(audioSessionID);
        Log.d(LTAG, String.format("deleteRecording %d: %s", audioSessionID, recTitle));

        // A file whose reference count is above zero is skipped together with its side files.
        for (String fname : audioFiles){
        	// keep files that are still referenced by other sessions
        	if (dbHelper.getReferencesForFilename(fname) > 0){
        		continue;
        	}

        	try{
        		// delete audio file
        		File cfile=new File(fname);
        		cfile.delete();
        		Log.d(LTAG, "Deleted file (+ peaks, + .tmp.m4a): " + fname);
        	}catch (Exception e){
        		Log.d(LTAG, "Could not delete file " + fname);
        	}

        	// Next, the file named after the audio file plus .peak is removed, then the one with
        	// AudioEncoder.TEMP_MP4_POSTFIX appended. Exceptions in these two steps are ignored.
        	try{
        		// delete peaks file
        		File peakfile=new File(fname + ".peak");
        		peakfile.delete();
        	}catch (Exception e){
        	}

        	try{
        		// delete .tmp.m4a file, if existent
        		File tmpm4aFile=new File(fname + AudioEncoder.TEMP_MP4_POSTFIX);
        		tmpm4aFile.delete();
        	}catch (Exception e){
        	}
        }
    }
    
    /**
     * Renames the current session in memory and in its row at once.
     */
    public void setTitle(String newTitle){
        curTitle = newTitle;
        ContentValues values = new ContentValues();
        values.put("title", curTitle);
        dbHelper.saveAudioSession(values, curSessionID);
    }

    /**
     * Adds a chapter marker at the given time in µs to the current session and returns its new id,
     * or -1 when no session is open.
     */
    public long addChapter(long startTimeuSec, String chapterTitle){
        if (curSessionID < 0){
            return -1;  // error
        }
        ContentValues values = new ContentValues();
        values.put("type", FenrelorDbContract.Marker.TYPE_CHAPTER);
        values.put("title", chapterTitle);
        values.put("start", startTimeuSec);
        values.put("audiosession_id", curSessionID);
        
        long newMarkerID = dbHelper.saveMarker(values, -1L);
        
        updateMarkerStarttimes();
        Log.d(LTAG, String.format("addChapter %s at %s, %s", chapterTitle, Auphonicer.timeToHHMMSSmmm(startTimeuSec), curTitle));
        return newMarkerID;
    }

    /**
     * Adds a selection marker with start and end in order: arguments 5 s and 2 s store
     * 2,000,000..5,000,000 µs. Returns the new marker id, or -1 when no session is open.
     */
    public long addSelection(long startTimeuSec, long stopTimeuSec, String selectionTitle){
        if (curSessionID < 0){
            return -1;  // error
        }
        long curStart = startTimeuSec;
        long curStop = stopTimeuSec;
        if (startTimeuSec > stopTimeuSec){
            curStart = stopTimeuSec;
            curStop = startTimeuSec;
        }
        ContentValues values = new ContentValues();
        values.put("type", FenrelorDbContract.Marker.TYPE_SELECTION);
        values.put("start", curStart);
        values.put("end", curStop);
        values.put("title", selectionTitle);
        values.put("audiosession_id", curSessionID);
        
        long newMarkerID = dbHelper.saveMarker(values, -1L);
        
        updateMarkerStarttimes();
        Log.d(LTAG, String.format("addSelection: %s -> %s", Auphonicer.timeToHHMMSSmmm(curStart), Auphonicer.timeToHHMMSSmmm(curStop)));
        return newMarkerID;
    }
    
    /**
     * Moves and renames an existing marker. Only title and start are written, so a selection's end
     * is left as stored. The marker caches are rebuilt afterwards.
     */
    public long changeMarker(long markerID, long startTimeuSec, String chapterTitle){
        ContentValues values = new ContentValues();
        values.put("title", chapterTitle);
        values.put("start", startTimeuSec);
        
        long newMarkerID = dbHelper.saveMarker(values, markerID);
        updateMarkerStarttimes();
        Log.d(LTAG, String.format("changeMarker %s at %s, %s", chapterTitle, Auphonicer.timeToHHMMSSmmm(startTimeuSec), curTitle));
        return newMarkerID;
    }

    /**
     * Variant for selections that writes both start and end, swapped into order as in
     * addSelection.
     */
    public long changeMarker(long markerID, long startTimeuSec, long endTimeuSec, String chapterTitle){
        long curStart = startTimeuSec;
        long curStop = endTimeuSec;
        if (startTimeuSec > endTimeuSec){
            curStart = endTimeuSec;
            curStop = startTimeuSec;
        }
        
        ContentValues values = new ContentValues();
        values.put("title", chapterTitle);
        values.put("start", curStart);
        values.put("end", curStop);
        
        long newMarkerID = dbHelper.saveMarker(values, markerID);
        updateMarkerStarttimes();
        Log.d(LTAG, String.format("changeMarker %s at %s, %s", chapterTitle, Auphonicer.timeToHHMMSSmmm(startTimeuSec), curTitle));
        return newMarkerID;
    }
    
    /**
     * Removes one marker row and rebuilds the caches.
     */
    public void deleteMarker(long markerID){
        dbHelper.deleteMarker(markerID);
        
        updateMarkerStarttimes();
        Log.d(LTAG, String.format("deleteMarker ID %d, %s", markerID, curTitle));
    }
    
    /**
     * Returns the filename column of the first row getFilenames yields for the current session.
     * The cursor must have at least one row.
     */
    public String getFirstFilename(){
        Cursor c = dbHelper.getFilenames(curSessionID);
        c.moveToFirst();
        String cFilename = c.getString(c.getColumnIndexOrThrow("filename"));
        c.close();
        return cFilename;
    }

    /**
     * Works for any session id, not only the current one. The stored length is in µs.
     */
    public long getLengthuSec(long audioSessionID){
        return dbHelper.getAudioSessionColumnLong(audioSessionID, "length_sec");
    }
    
    public long getSamplerate(long audioSessionID){
        return dbHelper.getAudioSessionColumnLong(audioSessionID, "samplerate");
    }
    
    /**
     * creation_time is read as milliseconds since the epoch, and values of 0 or less give an empty
     * string. Otherwise the result is the abbreviated month, day of month and 24-hour time in the
     * default locale.
     */
    public String getTimeString(long audioSessionID){
        long ts = dbHelper.getAudioSessionColumnLong(audioSessionID, "creation_time");
        if (ts <= 0){
            return "";
        }
        
        Date date = new Date(ts);
        DateFormat df = new SimpleDateFormat("MMM dd, HH:mm");
        return df.format(date);
    }
    
    public int getNrChapters(long audioSessionID){
        return dbHelper.getNrMarkers(audioSessionID, FenrelorDbContract.Marker.TYPE_CHAPTER);
    }
    
    
    /**
     * Sets the in-memory selection with start <= end, so (8 s, 3 s) becomes 3,000,000..8,000,000
     * µs. markerID is the selection marker that saveVolumeEffect attaches to. Nothing is written
     * to the database.
     */
    public void setSelection(long startTimeuSec, long endTimeuSec, long markerID){
        long cStart = startTimeuSec;
        long cEnd = endTimeuSec;
        
        if (cStart > cEnd){
            cStart = endTimeuSec;
            cEnd = startTimeuSec;
        }
        
        curSelectionStart = cStart;
        curSelectionEnd = cEnd;
        curSelectionID = markerID;
        
        Log.d(LTAG, "setSelection: start: " + curSelectionStart + " - end: " + curSelectionEnd);
    }
    
    /**
     * Also turns looping off while clearing the range and the marker id.
     */
    public void removeCurrentSelection(){
        curSelectionStart = -1;
        curSelectionEnd = -1;
        curSelectionID = -1;
        loopCurSelection = false;
    }
    
    /**
     * Removes the range curSelectionStart..curSelectionEnd, of length L, from the session timeline
     * by rewriting file rows and markers, then clears the selection. Each file row is classified
     * by its timeline span pos..pos+(end-start) against the cut.
     */
    public void cutCurrentSelection(){
        Log.d(LTAG, String.format("cutCurrentSelection: %.3f -> %.3f", curSelectionStart * uToSec, curSelectionEnd * uToSec));
        // split at curSelectionStart, curSelectionEnd
        
        long curSelectionLen = curSelectionEnd - curSelectionStart;
        
        Cursor c = dbHelper.getAllAudioFilesForPlayback(curSessionID);
        c.moveToFirst();
        
        while (!c.isAfterLast()){
            ContentValues v = new ContentValues();
            int cFileID = c.getInt(c.getColumnIndexOrThrow("_id"));
            long cStart = c.getLong(c.getColumnIndexOrThrow("start"));
            long cEnd = c.getLong(c.getColumnIndexOrThrow("end"));
            long cOffset = c.getLong(c.getColumnIndexOrThrow("timeline_pos"));
            long cStartTimeline = cOffset;
            long cEndTimeline = cOffset + (cEnd - cStart);

            // This first check excludes files ending at or before the cut, so the branches below
            // only see files that overlap the cut or lie after it.
            if (cEndTimeline <= curSelectionStart){
                // file ends before the selection -> unchanged
                c.moveToNext();
                continue;
            }   
            // Checked before the partial-overlap branches, so a fully covered file is deleted
            // instead of being trimmed to an empty span.
            if (cStartTimeline >= curSelectionStart && cEndTimeline <= curSelectionEnd){
                // file lies completely inside the selection -> remove
                dbHelper.deleteAudioFile(cFileID);
                c.moveToNext();
                continue;
            }
            // Example: a file at pos 30 s with a 10 s cut before it moves to 20 s.
            if (curSelectionEnd <= cStartTimeline){
                // file starts after the selection -> adjust timeline pos
                v.put("timeline_pos", cOffset - curSelectionLen);
            }else if (curSelectionStart <= cStartTimeline){
                // selection covers the beginning of the file -> adjust start
                v.put("timeline_pos", Math.max(cOffset - (cOffset - curSelectionStart), 0L));
                // Together with the timeline_pos line above, this moves the file to the cut start
                // and skips the cut part of its source. Example: pos 10 s, source 0..20 s, cut
                // 5..15 s gives pos 5 s and start 5 s, so the file now spans 5..20 s on the
                // timeline.
                v.put("start", cStart + (curSelectionEnd - cStartTimeline));
            }else if (curSelectionStart > cStartTimeline && curSelectionEnd >= cEndTimeline){
                // selection covers the end of the file -> adjust end
                v.put("end", cEnd - (cEndTimeline - curSelectionStart));
            }else if (curSelectionStart > cStartTimeline && curSelectionEnd < cEndTimeline){
                // selection inside the file -> adjust end of the first part
                // and add the second part as a new snippet
				v.put("end", cEnd - (cEndTimeline - curSelectionStart));
				// The second part starts on the timeline at the cut start and in the source just
				// past the cut. In the example above it covers source 2 + (8 - 0) = 10 s up to 22
				// s and spans 5..17 s, so the file ends 3 s earlier overall.
				long newSnippetOffset = curSelectionStart;
                long newSnippetStart = cStart + (curSelectionEnd - cStartTimeline);
                long newSnippetEnd = cEnd;
                
                // The new row copies the original's file columns, so both parts refer to the same
                // file on disk.
                ContentValues vnew = new ContentValues();
				vnew.put("audiosession_id", curSessionID);
                vnew.put("start", newSnippetStart);
                vnew.put("end", newSnippetEnd);
                vnew.put("timeline_pos", newSnippetOffset);
				vnew.put("filename", c.getString(c.getColumnIndexOrThrow("filename")));
				vnew.put("filesize", c.getLong(c.getColumnIndexOrThrow("filesize")));
				vnew.put("length", c.getLong(c.getColumnIndexOrThrow("length")));
				vnew.put("format", c.getString(c.getColumnIndexOrThrow("format")));
				vnew.put("samplerate", c.getLong(c.getColumnIndexOrThrow("samplerate")));
				vnew.put("channels", c.getLong(c.getColumnIndexOrThrow("channels")));
                
                dbHelper.saveAudioFile(vnew, -1L);
            }
            // Only rows with a change are written.
            if (v.size() > 0){
                dbHelper.saveAudioFile(v, cFileID);
            }
            
            c.moveToNext();
        }
        c.close();
        
        // adjust all markers
        c = dbHelper.getAllMarkers(curSessionID);
        c.moveToFirst();
        while (!c.isAfterLast()){
            long cMarkerID = c.getLong(c.getColumnIndexOrThrow("_id"));
            int cType = c.getInt(c.getColumnIndexOrThrow("type"));
            long cStart = c.getLong(c.getColumnIndexOrThrow("start"));
            long cEnd = c.getLong(c.getColumnIndexOrThrow("end"));
            
            ContentValues v = new ContentValues();
            
            if (cType == FenrelorDbContract.Marker.TYPE_CHAPTER){
                // Chapters at or after the cut end move left by L, and those strictly inside the
                // cut are deleted. A chapter exactly at the cut start, or before it, stays.
                if (cStart >= curSelectionEnd){
                    // chapter after the selection -> move
                    v.put("start", cStart - curSelectionLen); 
                }else if (cStart > curSelectionStart && cStart < curSelectionEnd){
                    // chapter inside the selection -> delete
                    dbHelper.deleteMarker(cMarkerID);
                }
            }else if (cType == FenrelorDbContract.Marker.TYPE_SELECTION){
                // Selections are checked in this order. One ending before the cut stays. One
                // starting before and ending inside is trimmed to the cut start. One starting at
                // or after the cut end moves by L. One starting inside and ending after gets the
                // cut start as its start and loses L at its end (12..20 s with cut 10..15 s
                // becomes 10..15 s). One lying inside is deleted, and one containing the cut loses
                // L at its end.
                if (cEnd <= curSelectionStart){
                    // do nothing
                }else if (cStart < curSelectionStart && cEnd <= curSelectionEnd){
                    // selection end inside the cut -> adjust end
                    v.put("end", curSelectionStart);
                }else if (cStart >= curSelectionEnd && cEnd > curSelectionEnd){
                    // selection after the cut -> move start and end
                    v.put("start", cStart - curSelectionLen);
                    v.put("end", cEnd - curSelectionLen);
                }else if (cStart >= curSelectionStart && cEnd > curSelectionEnd){
                    // selection start inside the cut -> adjust start and end
                    v.put("start", curSelectionStart);
                    v.put("end", cEnd - curSelectionLen);
                }else if (cStart >= curSelectionStart && cEnd <= curSelectionEnd){
                    // selection inside the cut -> delete
                    dbHelper.deleteMarker(cMarkerID);
                }else if (cStart < curSelectionStart && cEnd > curSelectionEnd){
                    // selection contains the cut -> adjust end
                    v.put("end", cEnd - curSelectionLen);
                }
            }
            
            // Deleted markers leave v empty, so no save follows for them.
            if (v.size() > 0){
                dbHelper.saveMarker(v, cMarkerID);
            }
            
            c.moveToNext();
        }
        c.close();
        
        // The cut range no longer exists on the shortened timeline, so it is cleared before length
        // and caches are refreshed.
        removeCurrentSelection();
        updateSessionEndTime();
        updateMarkerStarttimes();
    }

    /**
     * Copies the timeline range fromSelectionStart..fromSelectionEnd, of length L, of session
     * fromSessionID into the current session at toPosition, inserting rather than overwriting.
     * Source rows and markers are collected first, then target rows and markers after toPosition
     * are shifted by L, and only then are the collected rows inserted. This keeps the new rows
     * from being shifted, and a paste within the same session reads its source before it changes.
     */
    public void pasteAudio(long fromSessionID, long fromSelectionStart, long fromSelectionEnd, long toPosition){
        Log.d(LTAG, String.format("pasteAudio: %.3f -> %.3f from Session %d to %.3f", fromSelectionStart * uToSec, fromSelectionEnd * uToSec, fromSessionID, toPosition * uToSec));
        // split at toPosition
        
        long selectionLen = fromSelectionEnd - fromSelectionStart;
        
        Cursor c = dbHelper.getAllAudioFilesForPlayback(fromSessionID);
        
        ArrayList<ContentValues> newFiles = new ArrayList<ContentValues>();
        
        c.moveToFirst();
        while (!c.isAfterLast()){
            long cStart = c.getLong(c.getColumnIndexOrThrow("start"));
            long cEnd = c.getLong(c.getColumnIndexOrThrow("end"));
            long cOffset = c.getLong(c.getColumnIndexOrThrow("timeline_pos"));
            long cStartTimeline = cOffset;
            long cEndTimeline = cOffset + (cEnd - cStart);
            
            // Together, the four tests match any file whose timeline span overlaps the copied
            // range, including a file that contains the whole range.
            if ((cStartTimeline >= fromSelectionStart && cStartTimeline < fromSelectionEnd) || (cEndTimeline > fromSelectionStart && cEndTimeline <= fromSelectionEnd) || 
                    (fromSelectionStart >= cStartTimeline && fromSelectionStart < cEndTimeline) || (fromSelectionEnd > cStartTimeline && fromSelectionEnd <= cEndTimeline) ){
                
                // Each copy is clipped to the range: its source span loses the parts outside, and
                // its timeline position keeps its offset inside the range. Example: a file at pos
                // 0 with span 0..10 s, copied over 4..6 s to 20 s, gives span 4..6 s at 20 s.
                long newStartTimeline = toPosition + Math.max(cStartTimeline - fromSelectionStart, 0);
                long newStart = cStart + Math.max(fromSelectionStart - cStartTimeline, 0);
                long newEnd = cEnd - Math.max(cEndTimeline - fromSelectionEnd, 0);
                
                ContentValues vnew = new ContentValues();
                vnew.put("audiosession_id", curSessionID);
                vnew.put("start", newStart);
                vnew.put("end", newEnd);
                vnew.put("timeline_pos", newStartTimeline);
                vnew.put("filename", c.getString(c.getColumnIndexOrThrow("filename")));
				vnew.put("length", c.getString(c.getColumnIndexOrThrow("length")));
                vnew.put("filesize", c.getLong(c.getColumnIndexOrThrow("filesize")));
				vnew.put("format", c.getString(c.getColumnIndexOrThrow("format")));
				vnew.put("samplerate", c.getLong(c.getColumnIndexOrThrow("samplerate")));
				vnew.put("channels", c.getLong(c.getColumnIndexOrThrow("channels")));
                
                newFiles.add(vnew);  // saved after the target session has been adjusted
            }
            c.moveToNext();
        }
        c.close();
        
        // collect the markers inside the copied range
        c = dbHelper.getAllMarkers(fromSessionID);
        // newEffect runs parallel to newMarkers. Each entry holds the source marker id whose
        // volume effect must be copied, or -1.
        ArrayList<ContentValues> newMarkers = new ArrayList<ContentValues>();
        ArrayList<Integer> newEffect = new ArrayList<Integer>();
        c.moveToFirst();
        while (!c.isAfterLast()){
            int cMarkerID = c.getInt(c.getColumnIndexOrThrow("_id"));
            int cType = c.getInt(c.getColumnIndexOrThrow("type"));
            long cStart = c.getLong(c.getColumnIndexOrThrow("start"));
            long cEnd = c.getLong(c.getColumnIndexOrThrow("end"));
            String cTitle = c.getString(c.getColumnIndexOrThrow("title"));
            
            if (cType == FenrelorDbContract.Marker.TYPE_SELECTION){
                // The selection that exactly matches the copied range is not copied.
                if (cStart == fromSelectionStart && cEnd == fromSelectionEnd){
                    c.moveToNext();
                    continue;
                }
                if ((cStart >= fromSelectionStart && cStart < fromSelectionEnd) || (cEnd > fromSelectionStart && cEnd <= fromSelectionEnd) || 
                        (fromSelectionStart >= cStart && fromSelectionStart < cEnd) || (fromSelectionEnd > cStart && fromSelectionEnd <= cEnd) ){
                    // Overlapping selections are clipped to the pasted range. Source 3..5 s,
                    // copied over 4..6 s to 20 s, gives a start clamped to 20 s and an end of
                    // min(20 - 1 + 2, 22) = 21 s.
                    long newStart = toPosition + (cStart - fromSelectionStart);
                    long newEnd = newStart + (cEnd - cStart);
                    
                    newStart = toPosition + Math.max(cStart - fromSelectionStart, 0);
                    newEnd = Math.min(newEnd, toPosition+selectionLen );
                    
                    ContentValues vnew = new ContentValues();
                    vnew.put("audiosession_id", curSessionID);
                    vnew.put("type", cType);
                    vnew.put("start", newStart);
                    vnew.put("end", newEnd);
                    vnew.put("title", cTitle);
                    
                    newMarkers.add(vnew);
                    
                    // Only the id is remembered here; the effect is copied later, once the new
                    // marker exists and has its own id.
                    if (dbHelper.haveVolumeEffect(cMarkerID)){
                        newEffect.add(cMarkerID);
                    }else{
                        newEffect.add(-1);
                    }
                }
            }else if (cStart >= fromSelectionStart && cStart < fromSelectionEnd ){
                // copy marker
                long newStart = toPosition + Math.max(cStart - fromSelectionStart, 0);
                
                // Non-selection markers are copied only when they start inside the range, keeping
                // their offset from its start, and they never carry an effect.
                ContentValues vnew = new ContentValues();
                vnew.put("audiosession_id", curSessionID);
                vnew.put("type", cType);
                vnew.put("start", newStart);
                vnew.put("title", cTitle);
                
                newMarkers.add(vnew);
                
                newEffect.add(-1);
            }
            
            c.moveToNext();
        }
        c.close();
        
        // move or split the files of the target session
        c = dbHelper.getAllAudioFilesForPlayback(curSessionID);
        c.moveToFirst();
        while (!c.isAfterLast()){
            int cFileID = c.getInt(c.getColumnIndexOrThrow("_id"));
            long cStart = c.getLong(c.getColumnIndexOrThrow("start"));
            long cEnd = c.getLong(c.getColumnIndexOrThrow("end"));
            long cOffset = c.getLong(c.getColumnIndexOrThrow("timeline_pos"));
            long cStartTimeline = cOffset;
            long cEndTimeline = cOffset + (cEnd - cStart);
            
            // Target files starting at or after the insert point move right by L. A file spanning
            // the point is split there: its first part ends at the point and its second part
            // starts at toPosition + L. Files ending at or before the point stay.
            if (cStartTimeline >= toPosition){
                // files: move (timeline start)
                ContentValues v = new ContentValues();
                v.put("timeline_pos", cOffset+selectionLen);
                dbHelper.saveAudioFile(v, cFileID);
            }else if (cEndTimeline > toPosition && cStartTimeline < toPosition){
                // file: split
                long snippet1Len = toPosition - cStartTimeline;
                ContentValues v = new ContentValues();
                // Example: a file at pos 10 s with source 0..20 s, and 5 s pasted at 15 s. The
                // first part ends at source 5 s, and the second part covers source 5..20 s from 20
                // s.
                long newEnd = cStart + snippet1Len;
                v.put("end", newEnd);
                dbHelper.saveAudioFile(v, cFileID);
                
                ContentValues vnew = new ContentValues();
                vnew.put("audiosession_id", curSessionID);
                vnew.put("start", newEnd);
                vnew.put("end", cEnd);
                vnew.put("timeline_pos", toPosition+selectionLen);
                vnew.put("filename", c.getString(c.getColumnIndexOrThrow("filename")));
                vnew.put("filesize", c.getLong(c.getColumnIndexOrThrow("filesize")));
                vnew.put("length", c.getLong(c.getColumnIndexOrThrow("length")));
                vnew.put("format", c.getString(c.getColumnIndexOrThrow("format")));
                vnew.put("samplerate", c.getLong(c.getColumnIndexOrThrow("samplerate")));
                vnew.put("channels", c.getLong(c.getColumnIndexOrThrow("channels")));
                dbHelper.saveAudioFile(vnew, -1L);
            }
            
            c.moveToNext();
        }
        c.close();
        
        // adjust markers -> add selectionLength to start and end
        c = dbHelper.getAllMarkers(curSessionID);
        c.moveToFirst();
        while (!c.isAfterLast()){
            long cMarkerID = c.getLong(c.getColumnIndexOrThrow("_id"));
            int cType = c.getInt(c.getColumnIndexOrThrow("type"));
            long cStart = c.getLong(c.getColumnIndexOrThrow("start"));
            long cEnd = c.getLong(c.getColumnIndexOrThrow("end"));
            
            ContentValues v = new ContentValues();
                  
            // Marker positions strictly after the insert point move by L, so a marker exactly at
            // toPosition stays before the pasted audio. A selection spanning the point only has
            // its end moved, so it grows by L.
            if (cType == FenrelorDbContract.Marker.TYPE_SELECTION){
                if (cStart > toPosition){
                    v.put("start", cStart + selectionLen);
                }
                if (cEnd > toPosition){
                    v.put("end", cEnd + selectionLen);
                }
            }else if (cStart > toPosition) {
                v.put("start", cStart + selectionLen);
            }  
            
            if (v.size() > 0){
                dbHelper.saveMarker(v, cMarkerID);
            }
            
            c.moveToNext();
        }
        c.close();
        
        // add all files!!
        for (ContentValues vn : newFiles){
             // Inserted only now, after the shift above, so the pasted rows keep their computed
             // positions.
             dbHelper.saveAudioFile(vn, -1L); 
        }
        
        // add all markers!!
        for (int i=0 ; i < newMarkers.size(); i++){
            ContentValues vn = newMarkers.get(i);
            long newMarkerID = dbHelper.saveMarker(vn, -1L); 
            
            // For a selection copied with an effect, the source effect's columns are copied to a
            // new effect keyed by the new marker id.
            if (newEffect.get(i) >= 0){
                // copy effect
                c = dbHelper.getVolumeEffect(newEffect.get(i));
                c.moveToFirst();
                ContentValues v = new ContentValues();
                v.put("selection_id", newMarkerID);
                v.put("activated", c.getInt(c.getColumnIndexOrThrow("activated")));
                v.put("end_gain", c.getFloat(c.getColumnIndexOrThrow("end_gain")));
                v.put("start_gain", c.getFloat(c.getColumnIndexOrThrow("start_gain")));
                v.put("type", c.getInt(c.getColumnIndexOrThrow("type")));
                dbHelper.saveVolumeEffect(v, newMarkerID);
                c.close();
            }
        }
        
        updateSessionEndTime();
        updateMarkerStarttimes();
    }

    /**
     * Inserts duration µs of silence at toPosition. It writes a new WAV file of zero samples and
     * shifts and splits the existing timeline as pasteAudio does, with duration in place of the
     * pasted length. The new file row is inserted last.
     */
    public void addSilence(long toPosition, long duration){
        Cursor c = dbHelper.getAudioSession(curSessionID);
        c.moveToFirst();
        // Rate and channels come from the session row, so the silence file uses the session's
        // format.
        int sampleRate = (int) c.getLong(c.getColumnIndexOrThrow("samplerate"));
        int channels = (int) c.getLong(c.getColumnIndexOrThrow("channels"));
        c.close();

        // Buffer size in shorts: 44100 Hz stereo gives 44100 * 2 * 2 = 176,400.
        int bufferSize = 1 * sampleRate * 2 * channels;
        // The index is incremented before use, so the first candidate name ends in _Silence_2.wav,
        // and it counts up until a name is free.
        int silenceFileIndex = 1;
        File file;
        do {
            silenceFileIndex++;
            file = new File(settings.getRecordingPath(), String.format("FenrelorRecording_%d_Silence_%d.wav", curSessionID, silenceFileIndex));
        } while (file.exists());
        // A new short array is zero-filled, so every encoded buffer is silence.
        short[] audioBuffer = new short[bufferSize]; // creates a buffer of defined size
        AudioEncoder audioEncoder = new AudioEncoder(file, AudioEncoder.EncodingFormat.WAV, sampleRate, channels, bufferSize, false);
        WaveformStats waveformStats;
        try {
            audioEncoder.init();
            waveformStats = new WaveformStats(channels, file.getAbsolutePath(), sampleRate);
        } catch (Exception e) {
            // If the encoder or the stats cannot start, the method returns before any database
            // change.
            Log.e(LTAG, "Error in encoder initialization!");
            e.printStackTrace();
            return;
        }

        // Writes duration / 1,000,000 + 1 buffers using integer division, so 2,500,000 µs gives 3
        // buffers. The row below still records exactly duration as its span.
        for (int i = 0; i <= duration / (1000000); i++){
            audioEncoder.encode(audioBuffer);
            waveformStats.addAudioData(audioBuffer);
        }
        audioEncoder.closeOutputFile();
        waveformStats.finalizeStats();

        // Built now but saved only after the shift below, so the silence row itself is not moved
        // by the shift.
        ContentValues vnew = new ContentValues();
        vnew.put("audiosession_id", curSessionID);
        vnew.put("start", 0);
        vnew.put("end", duration);
        vnew.put("timeline_pos", toPosition);
        vnew.put("filename", file.getAbsolutePath());
        vnew.put("length", duration);
        vnew.put("filesize", file.length());
        vnew.put("format", "WAV");
        vnew.put("samplerate", (long) sampleRate);
        vnew.put("channels", (long) channels);


        c = dbHelper.getAllAudioFilesForPlayback(curSessionID);
        c.moveToFirst();
        while (!c.isAfterLast()){
            int cFileID = c.getInt(c.getColumnIndexOrThrow("_id"));
            long cStart = c.getLong(c.getColumnIndexOrThrow("start"));
            long cEnd = c.getLong(c.getColumnIndexOrThrow("end"));
            long cOffset = c.getLong(c.getColumnIndexOrThrow("timeline_pos"));
            long cStartTimeline = cOffset;
            long cEndTimeline = cOffset + (cEnd - cStart);

            // Same move-or-split rule as in pasteAudio, with duration as the shift.
            if (cStartTimeline >= toPosition){
                // files: move (timeline start)
                ContentValues v = new ContentValues();
                v.put("timeline_pos", cOffset+duration);
                dbHelper.saveAudioFile(v, cFileID);
            }else if (cEndTimeline > toPosition && cStartTimeline < toPosition){
                // file: split
                long snippet1Len = toPosition - cStartTimeline;
                ContentValues v = new ContentValues();
                long newEnd = cStart + snippet1Len;
                v.put("end", newEnd);
                dbHelper.saveAudioFile(v, cFileID);

                ContentValues vnew2 = new ContentValues();
                vnew2.put("audiosession_id", curSessionID);
                vnew2.put("start", newEnd);
                vnew2.put("end", cEnd);
                vnew2.put("timeline_pos", toPosition+duration);
                vnew2.put("filename", c.getString(c.getColumnIndexOrThrow("filename")));
                vnew2.put("filesize", c.getLong(c.getColumnIndexOrThrow("filesize")));
                vnew2.put("length", c.getLong(c.getColumnIndexOrThrow("length")));
                vnew2.put("format", c.getString(c.getColumnIndexOrThrow("format")));
                vnew2.put("samplerate", c.getLong(c.getColumnIndexOrThrow("samplerate")));
                vnew2.put("channels", c.getLong(c.getColumnIndexOrThrow("channels")));
                dbHelper.saveAudioFile(vnew2, -1L);
            }

            c.moveToNext();
        }
        c.close();

        // adjust markers -> add the silence duration to start and end
        c = dbHelper.getAllMarkers(curSessionID);
        c.moveToFirst();
        while (!c.isAfterLast()){
            long cMarkerID = c.getLong(c.getColumnIndexOrThrow("_id"));
            int cType = c.getInt(c.getColumnIndexOrThrow("type"));
            long cStart = c.getLong(c.getColumnIndexOrThrow("start"));
            long cEnd = c.getLong(c.getColumnIndexOrThrow("end"));

            ContentValues v = new ContentValues();

            // Same marker rule as pasteAudio: only positions strictly after toPosition move.
            if (cType == FenrelorDbContract.Marker.TYPE_SELECTION){
                if (cStart > toPosition){
                    v.put("start", cStart + duration);
                }
                if (cEnd > toPosition){
                    v.put("end", cEnd + duration);
                }
            }else if (cStart > toPosition) {
                v.put("start", cStart + duration);
            }

            if (v.size() > 0){
                dbHelper.saveMarker(v, cMarkerID);
            }

            c.moveToNext();
        }
        c.close();

        dbHelper.saveAudioFile(vnew, -1L);

        updateSessionEndTime();
        updateMarkerStarttimes();
    }
    
    /**
     * Restores a trimmed file row to its full source extent on one side: extendStart resets start
     * to 0, otherwise end is set to the row's full length. The row keeps its timeline position, so
     * the timeline grows after the file's old end, and later files and markers move right by the
     * restored amount.
     */
    public void extendFileObject(long audioFileID, boolean extendStart){
        if (extendStart){
            Log.d(LTAG, "extendFileObject " + audioFileID + " START");
        }else{
            Log.d(LTAG, "extendFileObject " + audioFileID + " END");
        }
        long fileEndPosition;
        long timelinePos;
        long startTime;
        long endTime;
        long fileLength;
        
        Cursor c = dbHelper.getAudioFile(audioFileID);
        c.moveToFirst();
        timelinePos = c.getLong(c.getColumnIndexOrThrow("timeline_pos"));
        startTime = c.getLong(c.getColumnIndexOrThrow("start"));
        endTime = c.getLong(c.getColumnIndexOrThrow("end"));
        fileLength  = c.getLong(c.getColumnIndexOrThrow("length"));
        
        // The file's old timeline end. Files and markers at or after it are shifted.
        fileEndPosition = timelinePos + (endTime-startTime);
        
        c.close();
        
        ContentValues v = new ContentValues();
        long timeDiff;
        if (extendStart){
            v.put("start", 0);
            // Example: pos 10 s, source 3..8 s (timeline 10..15 s), with extendStart. start
            // becomes 0 and timeDiff is 3 s, so files and markers at or after 15 s move 3 s later,
            // and the file spans 10..18 s.
            timeDiff = startTime;
        }else{
            v.put("end", fileLength);
            // Extending the end adds the unused tail: length 20 s and end 8 s give timeDiff 12 s.
            timeDiff = fileLength - endTime;
        }
        
        // When there is nothing to restore, no row is written at all.
        if (timeDiff != 0){
            // move all files after the end of this file by timeDiff
            Cursor c1 = dbHelper.getAllAudioFilesForPlayback(curSessionID);
            c1.moveToFirst();
            while (!c1.isAfterLast()){
                int cFileID = c1.getInt(c1.getColumnIndexOrThrow("_id"));
                long cTimelinePos = c1.getLong(c1.getColumnIndexOrThrow("timeline_pos"));
                
                if (cTimelinePos >= fileEndPosition){
                    ContentValues vv = new ContentValues();
                    vv.put("timeline_pos", cTimelinePos + timeDiff);
                    dbHelper.saveAudioFile(vv, cFileID);
                }
                
                c1.moveToNext();
            }
            c1.close();

            // same for marker!
            c1 = dbHelper.getAllMarkers(curSessionID);
            c1.moveToFirst();
            while (!c1.isAfterLast()){
                long cMarkerID = c1.getLong(c1.getColumnIndexOrThrow("_id"));
                int cType = c1.getInt(c1.getColumnIndexOrThrow("type"));
                long cStart = c1.getLong(c1.getColumnIndexOrThrow("start"));
                long cEnd = c1.getLong(c1.getColumnIndexOrThrow("end"));
                
                ContentValues vv = new ContentValues();
                
                // Unlike pasteAudio, markers exactly at the old file end are moved too.
                if (cStart >= fileEndPosition){
                    vv.put("start", cStart + timeDiff);
                }
                
                if (cType == FenrelorDbContract.Marker.TYPE_SELECTION && cEnd >= fileEndPosition){
                    vv.put("end", cEnd + timeDiff);
                }
                    
                if (vv.size() > 0){
                    dbHelper.saveMarker(vv, cMarkerID);
                }
                
                c1.moveToNext();
            }
            c1.close();
            // This file's row is saved last. When its span is non-empty, its own timeline_pos lies
            // before fileEndPosition, so the shift loop above leaves it in place.
            dbHelper.saveAudioFile(v, audioFileID);          
            updateSessionEndTime();
            updateMarkerStarttimes();
        }
    }
    
    /**
     * Extends the session's initial_file row at both ends. Nothing happens if that row is no
     * longer among the session's files, for example after a cut removed it completely. Other
     * snippets split from it stay as they are.
     */
    public void restoreInitialAudioFile(){
        Log.d(LTAG, "restoreInitialAudioFile");
        long initialFileID = dbHelper.getAudioSessionColumnLong(curSessionID, "initial_file");
        
        // search across ALL audiofiles for initialFileID
        Cursor c = dbHelper.getAudioFilesAll(curSessionID);
        c.moveToFirst();
        while (!c.isAfterLast()){
            long cID = c.getLong(c.getColumnIndexOrThrow("_id"));
            if (cID == initialFileID){
                // -> call extend start and extend end
                extendFileObject(cID, true);
                // The end extension runs second and re-reads the row, so it measures from the
                // position left by the start extension.
                extendFileObject(cID, false);
                c.close();
                return;
            }
            c.moveToNext();
        }
        c.close();
    }
    
    /**
     * Sets the session length to the largest timeline end, pos + (end - start), over the rows
     * getAllAudioFilesForPlayback returns, or 0 when there are none, and stores it in length_sec.
     * Rows ending at 12 s and 30 s give 30,000,000 µs.
     */
    private void updateSessionEndTime(){
        long maxEndTime = 0;
        Cursor c = dbHelper.getAllAudioFilesForPlayback(curSessionID);
        c.moveToFirst();
        while (!c.isAfterLast()){
            long cStart = c.getLong(c.getColumnIndexOrThrow("start"));
            long cEnd = c.getLong(c.getColumnIndexOrThrow("end"));
            long cOffset = c.getLong(c.getColumnIndexOrThrow("timeline_pos"));
            long cEndTimeline = cOffset + (cEnd - cStart);
            
            if (cEndTimeline > maxEndTime){
                maxEndTime = cEndTimeline;
            }
            
            c.moveToNext();
        }
        c.close();
        
        curLengthuSec = maxEndTime;
        ContentValues v = new ContentValues();
        v.put("length_sec", curLengthuSec);
        dbHelper.saveAudioSession(v, curSessionID);
        Log.d(LTAG, "updateSessionEndTime " + curSessionID + ": " + Auphonicer.timeToHHMMSSmmm(curLengthuSec));
    }
    
    /**
     * Rebuilds the chapter and selection caches from the current session's marker rows, in the
     * order getAllMarkers returns them. With no session it returns before clearing, so the old
     * lists remain.
     */
    public void updateMarkerStarttimes(){
		if (curSessionID < 0){
			return;
		}

        chapterStartTimes.clear();
        selectionStartTimes.clear();
        selectionEndTimes.clear();
        selectionStartScaler.clear();
        selectionEndScaler.clear();
        selectionHasScaler.clear();
        
        Cursor c = dbHelper.getAllMarkers(curSessionID);
        c.moveToFirst();
        while (!c.isAfterLast()){
            long cID = c.getLong(c.getColumnIndexOrThrow("_id"));
            int cType = c.getInt(c.getColumnIndexOrThrow("type"));
            long cTime = c.getLong(c.getColumnIndexOrThrow("start"));

            if (cType == FenrelorDbContract.Marker.TYPE_CHAPTER){
                chapterStartTimes.add(cTime);
            }
            
            if (cType == FenrelorDbContract.Marker.TYPE_SELECTION){
                selectionStartTimes.add(cTime);
                long endTime = c.getLong(c.getColumnIndexOrThrow("end"));
                selectionEndTimes.add(endTime);

                boolean haveScaler = false;
                // Each selection gets exactly one entry in each scaler list in every branch below,
                // which keeps the lists aligned with selectionStartTimes.
                Cursor cEff = dbHelper.getVolumeEffect(cID);
                cEff.moveToFirst();
                if (cEff.getCount() >= 1){
                    int cActivated = cEff.getInt(cEff.getColumnIndexOrThrow("activated"));
                    boolean cEnabled = (cActivated >= 1);

                    int cEffType = cEff.getInt(cEff.getColumnIndexOrThrow("type"));
                    float cStartGain = cEff.getFloat(cEff.getColumnIndexOrThrow("start_gain"));
                    float cEndGain = cEff.getFloat(cEff.getColumnIndexOrThrow("end_gain"));
                    if (cEnabled){
                        // A gain-type effect is constant, so its start gain is used at both ends;
                        // any other type ramps from start gain to end gain.
                        if (cEffType == FenrelorDbContract.VolumeEffect.TYPE_GAIN){
                            selectionStartScaler.add(cStartGain);
                            selectionEndScaler.add(cStartGain);
                        }else{
                            selectionStartScaler.add(cStartGain);
                            selectionEndScaler.add(cEndGain);
                        }
                        if (cStartGain != 0.0f || cEndGain != 0.0f){
                            haveScaler = true;
                        }
                    }else{
                        // A deactivated effect contributes gains of 0 and leaves haveScaler false.
                        selectionStartScaler.add(0.0f);
                        selectionEndScaler.add(0.0f);
                    }
                }else{
                    selectionStartScaler.add(0.0f);
                    selectionEndScaler.add(0.0f);
                }
                cEff.close();
                selectionHasScaler.add(haveScaler);
            }
            c.moveToNext();
        }
        c.close();
    }
    
    /**
     * Saves a volume effect for the selection set by setSelection, writing selection_id into the
     * caller's values, and returns -1 when no marker is selected. The caches are rebuilt so the
     * new gains appear in the scaler lists.
     */
    public long saveVolumeEffect(ContentValues values){
        if (curSelectionID < 0){
            return -1;
        }
        values.put("selection_id", curSelectionID);
        long effectID = dbHelper.saveVolumeEffect(values, curSelectionID);
        updateMarkerStarttimes();
        
        return effectID;
    }
    
}
