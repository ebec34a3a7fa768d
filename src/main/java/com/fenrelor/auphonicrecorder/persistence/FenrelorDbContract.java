/*
 * Column and table names plus type codes for the four tables of the recording database.
 * FenrelorDbHelper builds its CREATE statements and queries from these constants, and each nested
 * class maps one table and, through BaseColumns, inherits the _ID primary key column name.
 */
package com.fenrelor.auphonicrecorder.persistence;

import android.provider.BaseColumns;

/**
 * Names shared by the schema and every query in FenrelorDbHelper. Changing a value here does not
 * rename columns in an existing database.
 */
public class FenrelorDbContract {

    /**
     * One row per recording session; audio files and markers point back to it through their
     * audiosession_id column.
     */
    public static abstract class AudioSession implements BaseColumns {

        public static final String TABLE_NAME = "audiosession";
        public static final String COLUMN_NAME_TITLE = "title";
        public static final String COLUMN_NAME_PRODUCTION = "production";
        public static final String COLUMN_NAME_LENGTH = "length_sec";
        public static final String COLUMN_NAME_SAMPLERATE = "samplerate";
        public static final String COLUMN_NAME_CHANNELS = "channels";
        /**
         * Holds the _ID of an audiofile row that acts as the session's template; the schema
         * default of -1 means no such row, and deleteAudioFile resets rather than deletes the row
         * named here.
         */
        public static final String COLUMN_NAME_INITIAL_FILE = "initial_file";
        /**
         * Filled by saveAudioSession on insert with Date.getTime(), so it holds milliseconds since
         * the epoch; getAudioSessions sorts on it.
         */
        public static final String COLUMN_NAME_CREATED = "creation_time";
    }

    public static abstract class AudioFile implements BaseColumns {
        public static final String TABLE_NAME = "audiofile";
        public static final String COLUMN_NAME_FOREIGN_KEY = "audiosession_id";
        public static final String COLUMN_NAME_START = "start";
        /**
         * A negative end, set to -1 by deleteAudioFile, marks a row that the playback and marker
         * queries skip through their end >= 0 filters.
         */
        public static final String COLUMN_NAME_END = "end";
        /**
         * Place of the file on the session timeline; file queries sort by it, and the marker union
         * uses it as the file's start.
         */
        public static final String COLUMN_NAME_TIMELINE_POS = "timeline_pos";
        public static final String COLUMN_NAME_LENGTH = "length";
        public static final String COLUMN_NAME_FILENAME = "filename";
        public static final String COLUMN_NAME_FILESIZE = "filesize";
        public static final String COLUMN_NAME_FORMAT = "format";
        public static final String COLUMN_NAME_SAMPLERATE = "samplerate";
        public static final String COLUMN_NAME_CHANNELS = "channels";
    }

    public static abstract class Marker implements BaseColumns {
        public static final String TABLE_NAME = "marker";
        public static final String COLUMN_NAME_FOREIGN_KEY = "audiosession_id";
        public static final String COLUMN_NAME_TYPE = "type";
        public static final String COLUMN_NAME_START = "start";
        public static final String COLUMN_NAME_END = "end";
        public static final String COLUMN_NAME_TITLE = "title";
        /**
         * Marker type codes stored in the type column; TYPE_SELECTION is also stamped onto file
         * rows when the marker union query turns files into markers.
         */
        public static final int TYPE_CHAPTER = 0;
        public static final int TYPE_SELECTION = 3;
    }

    public static abstract class VolumeEffect implements BaseColumns {
        public static final String TABLE_NAME = "volume_effect";
        public static final String COLUMN_NAME_TYPE = "type";
        public static final String COLUMN_NAME_STARTGAIN = "start_gain";
        public static final String COLUMN_NAME_ENDGAIN = "end_gain";
        /**
         * Despite the name, this points at a marker _ID, not at a session, so an effect belongs to
         * one selection marker.
         */
        public static final String COLUMN_NAME_FOREIGN_KEY = "selection_id";
        /**
         * haveVolumeEffect counts an effect only when this integer is at least 1.
         */
        public static final String COLUMN_NAME_ACTIVATED = "activated";
        public static final int TYPE_GAIN = 0;
        public static final int TYPE_FADE = 1;

    }
}
