/*
 * Copies and pastes audio selections between sessions through the system clipboard. copySelection
 * encodes the current session id and selection bounds of an AudioSessionDB as path segments of a
 * content URI and puts it on the clipboard; the paste methods read that URI back, accept it only
 * when the content resolver reports the session MIME type, and decode the three segments.
 * pasteAudio first checks that every audio file of the source session exists before letting
 * AudioSessionDB insert the range at a position, while newSessionFromClipboard builds a new
 * session with the source's sample rate and channels and pastes the range at its start.
 */
package com.fenrelor.auphonicrecorder.utils;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.fenrelor.auphonicrecorder.persistence.AudioSessionDB;

import java.io.File;
import java.util.List;

//TODO: Make sure that all columns of a session get copied!
public class CopyPaster {
    /**
     * Base of every copy URI; its authority is followed by three numeric path segments.
     */
    private static final String AUDIO_SESSION = "content://com.fenrelor.auphonicrecorder.session";

    public static String LTAG = "CopyPaster";
    public static final String MIME_TYPE_FENRELOR_SESSION =
            "com.fenrelor.auphonicrecorder.session";

    /**
     * Only getType does work here, answering the session MIME type for every URI, which is what
     * the resolver-based type checks in this class compare against; queries and changes return
     * null or 0.
     */
    public static class FenrelorCopyPasteProvider extends ContentProvider {

        public FenrelorCopyPasteProvider() {
        }

        @Override
        public boolean onCreate() {
            return false;
        }

        @Override
        public Cursor query(Uri uri, String[] strings, String s, String[] strings2, String s2) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues contentValues) {
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues contentValues, String s, String[] strings) {
            return 0;
        }

        @Override
        public int delete(Uri uri, String s, String[] strings) {
            return 0;
        }

        @Override
        public String getType(Uri uri) {
            return MIME_TYPE_FENRELOR_SESSION;
        }
    }

    public static boolean audioPasteAvailable(Context context) {
        try {
            ClipboardManager clipboard =
                    (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            // An empty clipboard, a clip without a URI or an unknown type all end in an exception
            // or a mismatch, and each yields false.
            ClipData.Item item = clipboard.getPrimaryClip().getItemAt(0);
            Uri pasteUri = item.getUri();

            ContentResolver cr = context.getContentResolver();
            String uriMimeType = cr.getType(pasteUri);

            if (uriMimeType.equals(MIME_TYPE_FENRELOR_SESSION))
                return true;
            else
                return false;
        }
        catch (Exception e) { return false; }
    }

    public static void copySelection(AudioSessionDB sdb) {
        ClipboardManager clipboard = (ClipboardManager) sdb.context.
                getSystemService(Context.CLIPBOARD_SERVICE);

        Uri copyUri = Uri.parse(String.format("%s/%d/%d/%d",
            AUDIO_SESSION, sdb.curSessionID, sdb.curSelectionStart, sdb.curSelectionEnd));

        // create clip data to support new "c+p" features by ui views of android
        ClipData clip = ClipData.newUri(sdb.context.getContentResolver(), "URI", copyUri);
        clipboard.setPrimaryClip(clip);
        Log.d(LTAG, String.format("COPY Audio Session %d, from %d -> %d: %s",
                sdb.curSessionID, sdb.curSelectionStart, sdb.curSelectionEnd, copyUri.toString()));
    }

    public static void pasteAudio(AudioSessionDB sdb, long curPos) {
        ClipboardManager clipboard = (ClipboardManager) sdb.context.
                getSystemService(Context.CLIPBOARD_SERVICE);

        ContentResolver cr = sdb.context.getContentResolver();
        ClipData clip = null;

        clip = clipboard.getPrimaryClip();

        // Each early return leaves the session unchanged: no clip, no URI, or a type other than
        // the session type.
        if (clip == null) return;

        ClipData.Item item = clip.getItemAt(0);
        Uri pasteUri = item.getUri();

        if (pasteUri == null)
            return;

        String uriMimeType = cr.getType(pasteUri);

        if (uriMimeType == null || ! uriMimeType.equals(MIME_TYPE_FENRELOR_SESSION))
            return;

        List<String> pathSegments = pasteUri.getPathSegments();

        // Segment order matches copySelection: session id, selection start, selection end.
        long sessionID = Long.parseLong(pathSegments.get(0).toString());
        long selectionStart = Long.parseLong(pathSegments.get(1).toString());
        long selectionEnd = Long.parseLong(pathSegments.get(2).toString());

        // check if audio files are available
        Cursor audioFilesCursor = AudioSessionDB.dbHelper.getAudioFilesAll(sessionID);

        // Every file row of the source session must exist; at the first missing one the cursor is
        // closed, a non-cancelable dialog names the file and the paste is abandoned.
        audioFilesCursor.moveToFirst();
        while (! audioFilesCursor.isAfterLast()) {
            File audioFile = new File(audioFilesCursor.getString(
                    audioFilesCursor.getColumnIndex("filename")));

            // reject if not available
            if (! audioFile.exists()) {
                Log.d(LTAG, "PASTE not possible, File Unavailable!");
                audioFilesCursor.close();

                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(sdb.context);
                dialogBuilder.setTitle("Could not paste audio!");
                dialogBuilder.setMessage(String.format("Unavailable File:\n" +
                        "%s\n\nPlease ensure that the storage device is connected!", audioFile));
                dialogBuilder.setCancelable(false);
                dialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
                dialogBuilder.show();
                return;
            }

            audioFilesCursor.moveToNext();
        }
        audioFilesCursor.close();

        Log.d(LTAG, String.format("PASTE Audio Session %d, from %d -> %d: %s",
                sessionID, selectionStart, selectionEnd, pasteUri.toString()));

        // Inserts the source range from sessionID at curPos in the session sdb currently holds.
        sdb.pasteAudio(sessionID, selectionStart, selectionEnd, curPos);
    }

    public static long newSessionFromClipboard(AudioSessionDB sdb) {
        // Stays -1 when the clip is not a session URI or when any step below throws.
        long newSessionID = -1;

        try {
            ClipboardManager clipboard = (ClipboardManager) sdb.context.
                    getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData.Item item = clipboard.getPrimaryClip().getItemAt(0);
            Uri pasteUri = item.getUri();

            ContentResolver cr = sdb.context.getContentResolver();
            String uriMimeType = cr.getType(pasteUri);

            if (! uriMimeType.equals(MIME_TYPE_FENRELOR_SESSION))
                return -1;
            List<String> pathSegments = pasteUri.getPathSegments();

            long fromSessionID = Long.parseLong(pathSegments.get(0).toString());
            long selectionStart = Long.parseLong(pathSegments.get(1).toString());
            long selectionEnd = Long.parseLong(pathSegments.get(2).toString());

            long fromChannels = AudioSessionDB.dbHelper.getAudioSessionColumnLong(fromSessionID,
                    "channels");
            long fromSamplerate = AudioSessionDB.dbHelper.getAudioSessionColumnLong(fromSessionID,
                    "samplerate");

            String fromTitle = AudioSessionDB.dbHelper.getAudioSessionColumn(fromSessionID,
                    "title");
            fromTitle += " (Paste)";

            AudioSessionDB toSession = new AudioSessionDB(sdb.context);
            toSession.curTitle = fromTitle;
            // The new session is created with the source's sample rate and channel count, the
            // range is pasted at position 0, and only then is its curSessionID read as the result.
            toSession.saveRecording(0, (int)fromSamplerate, (int)fromChannels);
            toSession.pasteAudio(fromSessionID, selectionStart, selectionEnd, 0);

            newSessionID = toSession.curSessionID;
        }
        catch (Exception e) { }

        return newSessionID;
    }

}
