/*
 * Plays a session timeline made of several audio files through one streaming AudioTrack.
 * setupPlayers builds one AudioPlayer per file row, in cursor order. setup then creates the track
 * once and sizes a shared short buffer, which writeAudioBuffer sends to the track. Only the player
 * at activePlayer is processed, on a thread started by processNextAudio. currentFileOver decides
 * what follows the active file: a pending seek into another file, a deferred timeline reload, the
 * next file, or a stop that pads the output, pauses it and posts PlaybackFinishedEvent. Positions
 * are microseconds on the session timeline, mapped to files through each player's timelineOffset.
 */
package com.fenrelor.auphonicrecorder.audioengine;

import android.database.Cursor;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.provider.BaseColumns;
import android.util.Log;

import com.fenrelor.auphonicrecorder.App;
import com.fenrelor.auphonicrecorder.events.PlaybackFinishedEvent;
import com.fenrelor.auphonicrecorder.persistence.AudioSessionDB;
import com.fenrelor.auphonicrecorder.utils.Auphonicer;

import java.io.IOException;
import java.util.ArrayList;

public class SessionPlayer {
    private static final String LTAG = "SessionPlayer";

    protected AudioSessionDB sessionDB;
    public AudioTrack track = null;
    public short[] audioBuffer;
    /**
     * Buffer length in samples, the same length in microseconds, and the next write index into
     * audioBuffer; setBufferSize sets all three together.
     */
    public int audioBufferSize = 0, audioBufferSizeuSec = 0, curOutputBufferIdx = 0;
    public int samplerate = 0, channels = 0;
    protected int minBufferSize = 0;
    protected ArrayList<AudioPlayer> players = null;
    /**
     * Index into players of the file being played; it stays -1 until play or seekTo picks one.
     */
    protected int activePlayer = -1;
    /**
     * Deferred actions read by currentFileOver. performSeek is set when seeking into another file
     * while one decodes, and performTimelineChange when reloadAudioFiles runs during playback.
     * seekPosition holds a position inside the target file for a seek, but a timeline position for
     * a reload.
     */
    private boolean performSeek = false, performTimelineChange = false;
    private long seekPosition = 0;

    public boolean isRendering = false;

    public SessionPlayer(AudioSessionDB csdb) {
        sessionDB = csdb;

        players = new ArrayList<>();
    }

    /**
     * Players are rebuilt on every call, but the track is created only when none exists, using the
     * channels and samplerate just read from the session. The buffer is then sized to the track's
     * minimum buffer size.
     */
    public void setup() throws IOException {
        setupPlayers();

        if (track == null) {
            // Only a count of 1 selects mono; any other channel count opens a stereo track.
            int channelConfig = (channels == 1) ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO;
            minBufferSize = AudioTrack.getMinBufferSize(samplerate,channelConfig,AudioFormat.ENCODING_PCM_16BIT);
            track = new AudioTrack(AudioManager.STREAM_MUSIC, samplerate, channelConfig, AudioFormat.ENCODING_PCM_16BIT, minBufferSize, AudioTrack.MODE_STREAM);
            Log.d(LTAG, String.format("BufSize: %d, Samplerate: %d, Channels: %d", minBufferSize, samplerate, channels));
            if (track == null) {
                throw new IOException("Not possible to create Audio Output!");
            }

            curOutputBufferIdx = 0;

            setBufferSize(minBufferSize);
        }
    }

    public void writeAudioBuffer() {
        if (track != null) {
            // Writes the whole buffer regardless of curOutputBufferIdx, so its unused part must be
            // filled or padded first, as doStopPlayer does.
            track.write(audioBuffer, 0, audioBuffer.length);
        }
    }

    /**
     * Old players are cleaned up before the list is cleared. If a new player's setup throws,
     * finally still closes the cursor, and the exception reaches the caller with the players built
     * so far left in the list.
     */
    protected void setupPlayers() throws IOException {
        for (AudioPlayer pl : players) {
            pl.cleanup();
        }
        players.clear();
        // Read before the files are loaded, because each AudioPlayer is given this channel count.
        channels = (int)sessionDB.dbHelper.getAudioSessionColumnLong(sessionDB.curSessionID, "channels");
        samplerate = (int)sessionDB.dbHelper.getAudioSessionColumnLong(sessionDB.curSessionID, "samplerate");

        Cursor c = sessionDB.dbHelper.getAllAudioFilesForPlayback(sessionDB.curSessionID);
        try {
            // An empty cursor counts as after-last straight away, which leaves players empty.
            c.moveToFirst();
            while (!c.isAfterLast()) {
                String audioFilename = c.getString(c.getColumnIndexOrThrow("filename"));
                Long fileID = c.getLong(c.getColumnIndexOrThrow(BaseColumns._ID));

                AudioPlayer pl = new AudioPlayer(sessionDB, this, audioFilename, fileID, channels);
                pl.setup();

                players.add(pl);
                c.moveToNext();
            }
        } finally {
            c.close();
        }

        curOutputBufferIdx = 0;
    }

    protected void setBufferSize(int bufSize) {
        audioBufferSize = bufSize;
        // Converted by Auphonicer.samples2uSec using the current samplerate and channels, so
        // setupPlayers must have read those first.
        audioBufferSizeuSec = (int) Auphonicer.samples2uSec(audioBufferSize, samplerate, channels);

        audioBuffer = new short[audioBufferSize];
        curOutputBufferIdx = 0;
    }

    /**
     * seekPosition is saved from getCurrentPosition, so playback resumes at the same timeline spot
     * after the reload. While the active decoder runs, setting its sawOutputEOS and
     * performTimelineChange leaves the reload to currentFileOver; otherwise doReload runs at once.
     */
    public void reloadAudioFiles() {
        if (activePlayer >= 0 && players.get(activePlayer).decoderIsRunning) {
            players.get(activePlayer).sawOutputEOS = true; // should stop this player now, then do reload ...

            // set new seek position, is used in doReload() later ...
            seekPosition = getCurrentPosition();

            performTimelineChange = true;

            Log.d(LTAG, "reloadAudioFiles: playing, doReload in callback and seek to "+seekPosition);
        } else {
            // set new seek position, is used in doReload() ...
            seekPosition = getCurrentPosition();
            Log.d(LTAG, "reloadAudioFiles: not playing, doReload and seek to "+seekPosition);
            doReload();
        }
    }

    // reloads the complete timeline of audioFiles, restart playback at position of bufferInfo (seekPosition, see above)
    private void doReload() {
        // If setupPlayers throws, the seek is skipped and the exception is only printed.
        try {
            setupPlayers();
            seekTo(seekPosition);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Prepares each player, starts the track if it is not already playing, then starts decoding
     * the active player. An exception from processNextAudio is printed, not thrown.
     */
    public void play() {
        for (AudioPlayer pl : players) {
            pl.preparePlaying();
        }

        if (activePlayer < 0)
            activePlayer = 0; // just in case we are not initialized ...

        if (track != null && track.getPlayState() != AudioTrack.PLAYSTATE_PLAYING) {
            track.play();
        }
        try {
            processNextAudio();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * performSeek is cleared because this call itself starts the file that a pending seek
     * targeted. Each call starts a new thread, and nothing here keeps or joins it.
     */
    protected void processNextAudio() {
        if (players.size() == 0)
            return; // just in case we are not initialized ...

        final AudioPlayer pl = players.get(activePlayer);
        performSeek = false;

        // decode and output the active player in its own thread
        Thread t = new Thread() {
            public void run() {
                pl.process();
            }
        };

        t.start();
    }

    /**
     * Pauses only the players; the track keeps playing until pauseTrackOutput or doStopPlayer is
     * called.
     */
    public void pause() {
        for (AudioPlayer pl : players) {
            pl.pause();
        }
    }

    public void pauseTrackOutput() {
        if (track != null && track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
            // flush drops samples that were written but not yet played, so they are not heard when
            // playback resumes.
            track.pause();
            track.flush();
        }
    }


    public long getCurrentPosition() {
        long position=-1;
        if(activePlayer>=0) {
                try {
                    AudioPlayer pl = players.get(activePlayer);
                    // Timeline offset plus progress inside the file, clamped at 0. Offset
                    // 5,000,000, startTime 1,000,000 and curPositionuSec 3,000,000 give 7,000,000.
                    // A position before startTime gives just the offset, and -1 is returned when
                    // no player is active or the index is out of range.
                    position = pl.timelineOffset + Math.max(pl.curPositionuSec - pl.startTime, 0);

                } catch (IndexOutOfBoundsException e) {
                    e.printStackTrace();
                }
        }
        return position;
    }

    public void seekTo(long uSec) {
        // Positions past the session length, and -1 (no position yet), restart at 0.
        if (uSec > sessionDB.curLengthuSec || uSec < 0)
            uSec = 0;

        // The player that was active before the seek, clamped into 0..size-1; below it decides
        // whether a running decoder has to be ended.
        int previousPlayer = Math.max(activePlayer, 0);

        previousPlayer = Math.min(previousPlayer, players.size()-1);

        activePlayer = -1;
        int i;
        // Selects the player just before the first one whose offset exceeds uSec. With offsets 0,
        // 5,000,000 and 12,000,000, seeking to 7,000,000 stops at i=2 and selects player 1 at
        // 2,000,000 inside it. Seeking to 13,000,000 finds no larger offset, so the fallback
        // selects player 2 at 1,000,000. players must not be empty, because get is called on the
        // chosen index.
        for (i=0; i<players.size(); i++) {
            if (players.get(i).timelineOffset > uSec) {
                activePlayer = i-1;
                break;
            }
        }
        if (activePlayer < 0)
            activePlayer = players.size()-1;

        long posInPlayer = uSec - players.get(activePlayer).timelineOffset;
        Log.d(LTAG, "Seek to: " + activePlayer + " - position: " + posInPlayer);
        Log.d(LTAG, "Previous Player: " + previousPlayer + " - active? " + players.get(previousPlayer).decoderIsRunning);

        // When switching files while the old one decodes, the old player is told to end and the
        // new one is prepared and positioned. performSeek then makes the next currentFileOver call
        // start the new player. Otherwise the position is set directly on the active player.
        if (previousPlayer != activePlayer && players.get(previousPlayer).decoderIsRunning) {
            Log.d(LTAG, "seekTo other File: current: " + previousPlayer + " - next: " + activePlayer);
            players.get(previousPlayer).seekToOtherPlayer = true;
            players.get(previousPlayer).sawOutputEOS = true;

            performSeek = true;
            seekPosition = posInPlayer;

            players.get(activePlayer).preparePlaying();
            players.get(activePlayer).seekTo(seekPosition);
        } else {
            players.get(activePlayer).seekTo(posInPlayer);
        }


        // reset all other players to their start, without a pending seek
        for (i=0; i<players.size(); i++) {
            if (i != activePlayer) {
                players.get(i).seekToPos = -1;
                players.get(i).curPositionuSec = players.get(i).startTime;
            }
        }

    }

    /**
     * Checks in this order: a pending cross-file seek, a pending reload, advancing to the next
     * file, and finally a stop after the last file.
     */
    public void currentFileOver() {
        if (performSeek) {
            Log.d(LTAG, "PERFORM seek to next audio");
            performSeek = false;
            // seek to other File:
            processNextAudio();
        } else if (performTimelineChange) {
            Log.d(LTAG, "PERFORM timeline change, seek to "+seekPosition);
            performTimelineChange = false;
            // reload timeline i.e. all audiofiles
            doReload();
        } else if (activePlayer < players.size() - 1) {
            activePlayer++;

            // Check if we have a (loop-)selection ...
            if (sessionDB.curSelectionEnd > 0 && sessionDB.loopCurSelection) {
                // if yes, check for end of selection
                // if not, play next one
                long newOffset = players.get(activePlayer).timelineOffset;
                if (newOffset >= sessionDB.curSelectionEnd) {
                    // if last one, stop here
                    doStopPlayer();
                } else {
                    //prepare for playing
                    players.get(activePlayer).seekTo(0);
                    processNextAudio();
                }
            } else {
                // do other player
                players.get(activePlayer).seekTo(0);
                processNextAudio();
            }
        } else {
            // stop here !
            doStopPlayer();
        }
    }
    protected void doStopPlayer() {
        // fill buffer with 0 ...
        if (audioBufferSize > 0 && curOutputBufferIdx > 0) {
            for (int i=curOutputBufferIdx; i<audioBuffer.length; i++)
                audioBuffer[i] = 0;
            writeAudioBuffer();

            curOutputBufferIdx = 0;
        }

        // stop if we are over:
        pauseTrackOutput();

        // post event that we finished playing
        App.postEvent(new PlaybackFinishedEvent(this));
    }

    /**
     * Every player is cleaned but the list is kept; a later setup cleans those players again in
     * setupPlayers before rebuilding.
     */
    public void cleanup() {
        for (AudioPlayer pl : players) {
            pl.cleanup();
        }

        // The track is released even when stop fails (a track that never initialized), and set to
        // null, which lets a later setup create a new one.
        if (track != null) {
            try {
                track.stop();
            } catch (Exception e) {
                e.printStackTrace();
            }
            track.release();
            track = null;
        }
    }
}
