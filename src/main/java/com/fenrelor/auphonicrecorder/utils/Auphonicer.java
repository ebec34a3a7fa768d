/*
 * Stateless helpers for the recorder: sample-count and dB conversions, display formatting of
 * times, sizes and durations, filename handling, free-space lookup, runtime permission requests
 * and the choice of a recording sample rate; only the last three touch the given context, and no
 * state is shared between calls.
 */
package com.fenrelor.auphonicrecorder.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class Auphonicer {
    /**
     * Linear amplitude of -3 dB, the value dBToRMS(-3) returns: 10^(-3/20) ≈ 0.708.
     */
    public static double FACTOR_3DB = 0.7079457843841379;

    public static boolean isEqual(double d1, double d2, double accuracy) {
        return Math.abs(d1 - d2) < accuracy;
    }

    /**
     * Interleaved samples are divided by channelCount to get frames, then by samplerate for
     * seconds: 88200 samples at 44100 Hz stereo give 44100 frames, 1 s, 1000000 µs; the cast
     * truncates any fraction.
     */
    public static long samples2uSec(int sampleCount, int samplerate, int channelCount) {
        return (long) (((double) sampleCount / channelCount) / samplerate * 1e6);
    }

    public static long uSec2Samples(long usec, int samplerate, int channelCount) {
        // Frames are truncated to a whole number before multiplying by channelCount, so the result
        // is always a multiple of the channel count: 500000 µs at 48000 Hz stereo gives 24000
        // frames, 48000 samples.
        return ((long) ((usec / 1e6) * samplerate)) * channelCount;
    }

    public static float dBToRMS(float valdB) {
        return (float) Math.pow(10.0, valdB / 20.0);
    }

    /**
     * Silence (0) comes out as 20·log10(1e-11) = -220 dB.
     */
    public static float RMSTodB(float valRMS) {
        // add 10^-11 in order to prevent impossible low dB values (-inf)
        return 20.0f * (float) Math.log10(valRMS + 1.0e-11);
    }

    public static String timeToHHMMSS(long uSec) {
        // Zero or negative times show as 00:00, and hours appear only from one hour up: 65000000
        // µs gives 01:05, 3725000000 µs gives 01:02:05.
        if (uSec <= 0)
            return "00:00";

        long curMS = uSec / 1000;
        int sec = (int) ((curMS / 1000) % 60);
        int min = (int) ((curMS / 1000) / 60);
        int hr = min / 60;

        if (hr < 1) {
            return String.format("%02d:%02d", min % 60, sec);
        }
        else {
            return String.format("%02d:%02d:%02d", hr, min % 60, sec);
        }
    }

    public static String timeToHHMMSSmmm(long uSec, boolean forceWithHours) {
        long curMS = uSec / 1000;

        // Anything below one millisecond, negatives included, truncates to 0 here.
        if (curMS <= 0)
            return "00:00.000";

        // 1234567 µs gives curMS 1234, ms 234, sec 1 and "00:01.234"; forceWithHours would give
        // "00:00:01.234".
        int ms  = (int) curMS % 1000;
        int sec = (int) ((curMS / 1000) % 60);
        int min = (int) ((curMS / 1000) / 60);
        int hr  = min / 60;

        if (hr <  1 && ! forceWithHours) {
            return String.format("%02d:%02d.%03d", min % 60, sec, ms);
        }
        else {
            return String.format("%02d:%02d:%02d.%03d", hr, min % 60, sec, ms);
        }
    }

    public static String timeToHHMMSSmmm(long uSec) {
        return timeToHHMMSSmmm(uSec, false);
    }

    public static long getDeviceFreeSpace(String path) {
        StatFs stat = new StatFs(path);
        // Bytes available to applications on the file system holding path: free block count times
        // block size, both as long.
        return stat.getAvailableBlocksLong() * stat.getBlockSizeLong();
    }

    public static String fileSizeString(long bytes) {
        boolean si = false;
        int unit = si ? 1000 : 1024;
        // Binary units since si is false: 1536 gives exp 1, prefix K and "1.5K"; values below 1024
        // print as whole bytes like "500B".
        if (bytes < unit) return bytes + "B";
        int exp = (int) (Math.log(bytes) / Math.log(unit));
        String pre = "" + ("KMGTPE").charAt(exp - 1);
        return String.format(Locale.ENGLISH, "%.1f%s", bytes / Math.pow(unit, exp), pre);
    }

    public static String[] getFileExtension(String filename) {
        String[] res = {"", ""};

        int i = filename.lastIndexOf('.');
        // Splits at the last dot: "take.01.wav" gives ["take.01", "wav"]; a name without a dot, or
        // whose only dot is first like ".hidden", gives two empty strings.
        if (i > 0) {
            res[0] = filename.substring(0, i);
            res[1] = filename.substring(i + 1);
        }

        return res;
    }

    public static String replaceInvalidFilenameCharacters(String basename) {
        return basename.replace("|", "-")
                .replace("\\", "-")
                .replace("?", "")
                .replace("*", "")
                .replace("<", " ")
                .replace("\"", "")
                .replace(":", "-")
                .replace(">", " ")
                .replace("+", "")
                .replace("[", "")
                .replace("]", "")
                .replace("/", "-")
                .replace("'", "")
                .replace(",", "");
    }

    public static String secToTimeString(double sec) {
        String timeStr;
        // Bounds are strict, so exactly 3600 s prints "60.0 min" and exactly 48 hours prints "48.0
        // hours"; days start only above that.
        if (sec > 48 * 3600)
            timeStr = String.format(Locale.ENGLISH, "%.1f days", sec / (24 * 3600));
        else if (sec > 3600)
            timeStr = String.format(Locale.ENGLISH, "%.1f hours", sec / (3600));
        else if (sec > 60)
            timeStr = String.format(Locale.ENGLISH, "%.1f min", sec / (60));
        else
            timeStr = String.format(Locale.ENGLISH, "%.1f sec", sec);

        return timeStr;
    }

    // an array of permission names can be given
    public static void askForPermissions(Context context, int permCallbackId, String... permissions) {
        // Below API 23 nothing is requested; context must be an Activity, as it is cast for the
        // rationale check and the request.
        if (android.os.Build.VERSION.SDK_INT >= 23) {
            if (context == null || permissions == null) return;

            List<String> missing = new ArrayList<String>();
            for (String perm : permissions) {
                int hasPermission = ActivityCompat.checkSelfPermission(context, perm);

                if (hasPermission != PackageManager.PERMISSION_GRANTED) {
                    if (ActivityCompat.shouldShowRequestPermissionRationale((Activity) context,
                            perm)) {

                        String msg = "";
                        if (perm == Manifest.permission.RECORD_AUDIO)
                            msg = "We need microphone access, otherwise FenrelorEdit can't record audio!";
                        if (perm == Manifest.permission.WRITE_EXTERNAL_STORAGE)
                            msg = "We need storage access, otherwise FenrelorEdit can't record audio!";

                        Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
                    }

                    missing.add(perm);
                }
            }
            // All missing permissions go in one request: a second request while one is pending is
            // dropped.
            if (!missing.isEmpty())
                ActivityCompat.requestPermissions((Activity) context,
                        missing.toArray(new String[0]), permCallbackId);
        }
    }

    public static int getSamplerate(Context c) {
        // check for samplerate setting ...
        int samplerate = Integer.parseInt(
                PreferenceManager.getDefaultSharedPreferences(c)
                        .getString("pref_recordingSamplerate", "0"));

        // A non-positive preference, including the "0" default, falls back to the native output
        // sample rate that AudioManager reports.
        if (samplerate <= 0) {
            // ... or use (hopefully) optimal samplerate - supported by this device
            AudioManager am = (AudioManager) c.getSystemService(Context.AUDIO_SERVICE);
            samplerate = Integer.parseInt(am.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE));
            Log.d("Auphonicer", "Queried Native Output Samplerate: " + samplerate);
        }

        return samplerate;
    }
}
