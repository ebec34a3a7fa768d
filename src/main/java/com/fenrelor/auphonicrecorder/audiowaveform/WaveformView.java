/*
 * Renders an audio session's waveform from per-file peak statistics inside the zoomable graph
 * inherited from InteractiveLineGraphView, and lets the user seek and select on it.
 * setAudioSessionDB sets provisional axes from the session length, readPeakFiles then concatenates
 * min/max pairs from each file's .peak file into interleaved per-channel lists, and
 * updateScalerValues derives per-entry gains from volume-effect selections.
 * drawDataSeriesUnclipped reduces the visible buffers to one min/max pair per pixel column and
 * fills a closed envelope per channel, then overlays the selection and the playhead, while
 * drawMarkers adds file, selection and chapter markers. Touch handling tells clicks from drags and
 * seeks the EditFragment; with a mouse in the finish-selection state, it builds a selection from
 * the drag. setEditFragment must be called before any touch or draw, since both dereference it.
 */
package com.fenrelor.auphonicrecorder.audiowaveform;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.fenrelor.auphonicrecorder.R;
import com.fenrelor.auphonicrecorder.fragments.EditFragment;
import com.fenrelor.auphonicrecorder.fragments.EditTransportBarFragment;
import com.fenrelor.auphonicrecorder.persistence.AudioSessionDB;
import com.fenrelor.auphonicrecorder.utils.Auphonicer;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Highly customized line graph.
 */
public class WaveformView extends InteractiveLineGraphView {

    private static final String LTAG = "WaveformView";

    /**
     * Number of pixel columns sampled per draw; onSizeChanged overwrites it with the content
     * width. Being static, a value set by one view is seen by every instance.
     */
    public static int DRAW_STEPS = 512;

    protected AudioSessionDB sessionDB = null;

    /**
     * Min and max peak values, interleaved by channel: the entry for stats buffer b and channel ch
     * sits at channels*b + ch, with buffers from all files appended in cursor order.
     */
    protected ArrayList<Short> minVals = null;
    protected ArrayList<Short> maxVals = null;
    /**
     * Timeline position in microseconds of each peak file read, one per file, drawn as boundary
     * lines.
     */
    protected ArrayList<Long> fileOffsets = null;
    /**
     * Gain factor per interleaved entry, the same length as minVals; updateScalerValues resets it
     * to 1 and applies the selection ramps.
     */
    protected float[] scalerVals = null;
    /**
     * Gates data drawing and scaler updates; updatePeakFiles clears it so that readPeakFiles reads
     * again.
     */
    private boolean haveData = false;
    private int channels;

    protected Path waveformPath[];

    private long currentPositionuSec = 0;
    /**
     * When this is not positive, readOnePeakFile derives the length from the stats it reads.
     */
    private long audioLengthSamples = 0;

    public long audioLengthuSec = 0;
    private int samplerate;
    /**
     * Seconds covered by one stats buffer, statsSamplesize / samplerate; for example, 441 / 44100
     * = 0.01 s. Each peak file read overwrites it, so the last file's value maps every buffer
     * index to time.
     */
    private double bufToSecFactor = 0;

    /**
     * The down position and whether the current gesture still counts as a click rather than a
     * drag.
     */
    private float motionDownX, motionDownY;
    private boolean motionClick;

    private EditFragment editFragment;

    // Factor from microseconds to seconds (10^-6)
    private double uToSec = 1e-6;
    /**
     * Minima of the current channel for steps 0..DRAW_STEPS, kept so the lower envelope can be
     * traced backwards after the upper one; hence the +1 in the size.
     */
    private int[] cMinVals = new int[DRAW_STEPS+1];
    /**
     * Shared result buffer returned by getMinMaxVal: [min, max, clip flag]. Callers must read it
     * before the next call, because each call overwrites it.
     */
    private int[] curMinMaxClipVals = {0, 0, 0};
    /**
     * Largest peak header value over all peak files; used as the symmetric Y axis limit and as the
     * starting value of the minimum search.
     */
    private int globalMaxPeak;


    private int prevEvent = -1;

    protected Paint playheadPaint;
    protected Paint chapterPaint;
    protected Paint fileBoundaryPaint;
    protected Paint sectionMarkerPaint;
    protected Paint sectionRegionPaint;
    protected Paint selectionStartPaint;
    protected Paint volumeEffectPaint;


    public WaveformView(Context context) {
        this(context, null, 0);
    }


    public WaveformView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WaveformView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        // Paint for playhead marker
        playheadPaint = new Paint();
        playheadPaint.setAntiAlias(false);
        playheadPaint.setColor(getResources().getColor(R.color.waveformPlayhead));
        playheadPaint.setStrokeWidth(mDataThickness);
        playheadPaint.setStyle(Paint.Style.STROKE);

        // Paint for chapter markers
        chapterPaint = new Paint();
        chapterPaint.setAntiAlias(true);
        chapterPaint.setStyle(Paint.Style.FILL);
        chapterPaint.setColor(getResources().getColor(R.color.waveformChapterMarker));

        // Paint for file boundary markers and clipping indicators
        fileBoundaryPaint = new Paint();
        fileBoundaryPaint.setAntiAlias(true);
        fileBoundaryPaint.setStyle(Paint.Style.FILL);
        fileBoundaryPaint.setColor(getResources().getColor(R.color.fenrelorRed));

        // Paint for selection markers
        sectionMarkerPaint = new Paint();
        sectionMarkerPaint.setAntiAlias(true);
        sectionMarkerPaint.setStyle(Paint.Style.FILL);
        sectionMarkerPaint.setColor(getResources().getColor(R.color.waveformSelection));

        // Paint for the selection region
        sectionRegionPaint = new Paint();
        sectionRegionPaint.setAntiAlias(false);
        sectionRegionPaint.setStyle(Paint.Style.FILL);
        sectionRegionPaint.setColor(getResources().getColor(R.color.waveformSelectionRegion));

        // Paint for selection start line
        selectionStartPaint = new Paint();
        selectionStartPaint.setAntiAlias(false);
        selectionStartPaint.setColor(getResources().getColor(R.color.waveformSelection));
        selectionStartPaint.setStrokeWidth(mDataThickness);
        selectionStartPaint.setStyle(Paint.Style.STROKE);

        volumeEffectPaint = new Paint();
        volumeEffectPaint.setAntiAlias(true);
        volumeEffectPaint.setStyle(Paint.Style.FILL);
        volumeEffectPaint.setColor(getResources().getColor(R.color.waveformVolumeEffect));
    }

    /**
     * Called by the class that manages playback to make sure the graph
     * is always drawn so that the current play pointer is on the screen.
     * @param cPos Current position in microseconds
     */
    public void setCurrentPosition(long cPos) {
        // The viewport is in seconds, so the microsecond position is scaled by uToSec before being
        // compared.
        currentPositionuSec = cPos;
        // check if a viewport change is required

        if (currentPositionuSec*uToSec > mCurrentViewport.right || currentPositionuSec*uToSec < mCurrentViewport.left) {
            // Puts the playhead 10% of the viewport width in from the left edge, keeping the
            // width. Example: a width of 10 s and a position of 25 s give 24..34 s; with
            // AXIS_X_MAX at 30, the window is shifted back to 20..30 s.
            float newLeft = Math.max(((float) (currentPositionuSec * uToSec)) - mCurrentViewport.width() * 0.1f, 0);
            float newRight = newLeft + mCurrentViewport.width();
            if (newRight >= AXIS_X_MAX) {
                newRight = AXIS_X_MAX;
                newLeft = Math.max(AXIS_X_MAX - mCurrentViewport.width(), 0);
            }
            mCurrentViewport.set(newLeft, mCurrentViewport.top, newRight, mCurrentViewport.bottom);
            ViewCompat.postInvalidateOnAnimation(this);
        }
    }
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // We have as many draw steps as our content view width
        DRAW_STEPS = mContentRect.width();
        // Create a new array if it's too small.
        if (DRAW_STEPS >= cMinVals.length) {
            cMinVals = new int[DRAW_STEPS + 1];
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // With a mouse in the finish-selection state, the base class does not see the event, so a
        // drag makes a selection instead of panning.
        if (!(event.getToolType(0) == MotionEvent.TOOL_TYPE_MOUSE && editFragment.transportManager.curTransportBar == EditTransportBarFragment.FINISH_SELECTION)) {
            super.onTouchEvent(event);
        }
            // Click detection runs for every tool type, including the mouse-selection case handled
            // below.
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // finger down, save position
                    motionDownX = event.getX();
                    motionDownY = event.getY();
                        motionClick = true;
                    break;
                case MotionEvent.ACTION_UP:
                    if (motionClick) {
                        // user only clicked, so set / seek to playback position
                        long curPosuSec = setPositionFromEvent(event);
                        // Remembered so that playback can restart from the tapped position.
                        editFragment.lastPlaybackStartPosition = curPosuSec;
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (motionClick) {
                        // Check if distance moved is too big => no click
                        if (distance(motionDownX, motionDownY, event.getX(), event.getY()) > 15 ||
                                event.getEventTime() - event.getDownTime() > 1000) {
                            motionClick = false;
                        }
                    }
                    break;
            }

        // Mouse selection only takes effect once motionClick is false, i.e. after the drag
        // threshold above has been crossed.
        if (event.getToolType(0) == MotionEvent.TOOL_TYPE_MOUSE && editFragment.transportManager.curTransportBar == EditTransportBarFragment.FINISH_SELECTION) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_MOVE:
                    if (!motionClick) {
                        // Set end time of selection
                        long selectionStart = getPositionFromX(motionDownX);
                        setCurrentPosition(selectionStart);
                        long selectionEnd = getPositionFromX(event.getX());
                        editFragment.sessionDB.curSelectionStart = selectionStart;
                        editFragment.sessionDB.curSelectionEnd = Math.max(selectionStart, selectionEnd);
                        invalidate();
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    if (!motionClick) {
                        // An empty selection (end equal to start) is not added.
                        if (editFragment.sessionDB.curSelectionEnd > editFragment.sessionDB.curSelectionStart) {
                            editFragment.addSelection(editFragment.sessionDB.curSelectionStart, editFragment.sessionDB.curSelectionEnd);
                        }
                    }
                    break;
            }
        }
        // The event is always consumed, whatever its action.
        return true;
    }

    @Override
    public boolean onGenericMotionEvent(MotionEvent event) {
        return super.onGenericMotionEvent(event);
    }

    @Override
    protected void onLongPressCallback(MotionEvent e) {
        // A long press seeks and opens the add-action bar only from the default transport state.
        if (getEditFragment().transportManager.curTransportBar == EditTransportBarFragment.DEFAULT_BUTTONS) {
            setPositionFromEvent(e);
            getEditFragment().transportManager.show(EditTransportBarFragment.ADD_ACTION);
        }
    }

    /**
     * Returns the pointer distance in density-independent pixels, so the click threshold is the
     * same on every screen density.
     */
    private float distance(float x1, float y1, float x2, float y2) {
        float dx = x1 - x2;
        float dy = y1 - y2;
        // Distance in pixels
        float distanceInPx = (float) Math.sqrt(dx * dx + dy * dy);
        // Distance in density-independent pixels
        return distanceInPx / getResources().getDisplayMetrics().density;
    }

    /**
     * Clamps x to the content rectangle, maps that fraction into viewport seconds, and then, by
     * dividing by the total seconds and multiplying by audioLengthuSec, turns seconds into
     * microseconds. Example: content 0..1000 px, x = 250 and viewport 10..30 s give 0.25, then 15
     * s, then 15,000,000 µs.
     */
    private long getPositionFromX(float x) {
        double pos = Math.max(0, Math.min((x - mContentRect.left) / mContentRect.width(), 1));
        pos = mCurrentViewport.left + (mCurrentViewport.width() * pos);
        pos = pos / (audioLengthuSec * uToSec);
        return Math.round(audioLengthuSec*pos);
    }
    /**
     * Seeks the fragment first, then moves the viewport to the new position and redraws; returns
     * the position in microseconds.
     */
    private long setPositionFromEvent(MotionEvent event) {
        // user only clicked, so set / seek to playback position
        long posuSec = getPositionFromX(event.getX());
        editFragment.setPlaybackPosition(posuSec);
        // Also draw it right now
        setCurrentPosition(posuSec);
        invalidate();
        return posuSec;
    }

    @Override
    public void doScrolling() {
        // Update viewport only if we're playing
        if (editFragment.isPlaying) {
            // Playhead left of the view: playback jumps to 75% across it. Example: viewport 20..30
            // s gives 27.5 s.
            if (currentPositionuSec * uToSec < mCurrentViewport.left) {
                long posuSec = (long) ((mCurrentViewport.left + mCurrentViewport.width() * 0.75f) / uToSec);
                editFragment.setPlaybackPosition(posuSec);
                currentPositionuSec = posuSec;
            }
            // Playhead right of the view: playback jumps to 25% across it. Example: viewport
            // 20..30 s gives 22.5 s.
            if (currentPositionuSec * uToSec > mCurrentViewport.right) {
                long posuSec = (long) ((mCurrentViewport.left + mCurrentViewport.width() * 0.25f) / uToSec);
                editFragment.setPlaybackPosition(posuSec);
                currentPositionuSec = posuSec;
            }
        }
    }


    /**
     *
     * @param x - Center of new value
     * @param width - width of new value...e.g. 3 if you want 3 points to be included
     * @param ch - channel
     * @return int[0] - new min value; int[1] - new max value; int[2] - true if clipping occured
     */
    protected int[] getMinMaxVal(int x, double width, int ch) {
        // The clip flag is reset on every call, but the min and max slots keep their earlier
        // contents until they are overwritten.
        curMinMaxClipVals[2] = 0;
        // x is a stats buffer index; this turns it into the interleaved list index for channel ch.
        int idx_ch = channels*x + ch;
        // At one buffer or less per step, the single buffer at x is used, scaled by its gain.
        if (width <= 1) {
            try {
                curMinMaxClipVals[0] = (int) (minVals.get(idx_ch) * scalerVals[idx_ch]);
                curMinMaxClipVals[1] = (int) (maxVals.get(idx_ch) * scalerVals[idx_ch]);
                // check if clipping occurs
                if (minVals.get(idx_ch) <= -32768 || maxVals.get(idx_ch) >= 32767) {
                    curMinMaxClipVals[2] = 1;
                }
            } catch (IndexOutOfBoundsException e) {
                // Out of range: keep the previous values
            }
            return curMinMaxClipVals;
        }
        else {
            // Otherwise every buffer from floor(x - width/2) to ceil(x + width/2) inclusive is
            // scanned. Example: x = 100 and width 4 cover buffers 98..102.
            int range_start = (int) Math.floor(x - width / 2.);
            int range_stop  = (int) Math.ceil(x + width / 2.);
            // The searches start from globalMaxPeak and -9999, so a window with no valid index
            // returns exactly these two values.
            curMinMaxClipVals[0] = globalMaxPeak;
            curMinMaxClipVals[1] = -9999;

            for (int i = range_start; i <= range_stop; i++) {
                idx_ch = channels*i + ch;
                // Indices outside the list are skipped, so windows at the data edges use only the
                // buffers that exist.
                if ((idx_ch < minVals.size()) && (idx_ch >= 0)) {
                    if ((int) (minVals.get(idx_ch) * scalerVals[idx_ch]) < curMinMaxClipVals[0]) {
                        curMinMaxClipVals[0] = (int) (minVals.get(idx_ch) * scalerVals[idx_ch]);
                        // The clip flag is set only when a clipped buffer also becomes the new
                        // running extreme.
                        if (minVals.get(idx_ch) <= -32768) {
                            curMinMaxClipVals[2] = 1;
                        }
                    }
                    if ((int) (maxVals.get(idx_ch) * scalerVals[idx_ch]) > curMinMaxClipVals[1]) {
                        curMinMaxClipVals[1] = (int) (maxVals.get(idx_ch) * scalerVals[idx_ch]);
                        if (maxVals.get(idx_ch) >= 32767) {
                            curMinMaxClipVals[2] = 1;
                        }
                    }
                }
            }
            return curMinMaxClipVals;
        }
    }
    protected float getDrawYChannel(float y, int ch) {
        // The content height is split into equal integer bands, one per channel. Within a band,
        // viewport.top maps to the band top and viewport.bottom to its bottom. Example: a height
        // of 400 with 2 channels puts channel 1 at 200..400 px.
        int height_per_channel = mContentRect.height() / channels;
        return mContentRect.top +
                (height_per_channel* (y - mCurrentViewport.top) / mCurrentViewport.height() +
                height_per_channel*ch);
    }
    protected float getDrawXuSec(long xuSec) {
        // Maps microseconds onto content x. Example: viewport 10..30 s and content 0..1000 px put
        // 15,000,000 µs at 250 px.
        float xSec = (float) (xuSec * uToSec);
        return mContentRect.left +
                mContentRect.width() * (xSec - mCurrentViewport.left) /
                        mCurrentViewport.width();
    }

    @Override
    protected void drawDataSeriesUnclipped(Canvas canvas) {
        if (haveData) {
            // Converts the visible seconds into stats buffer indices. Example: viewport 0..10 s
            // with 0.01 s per buffer gives buffers 0..1000.
            int range_start = (int) Math.floor(mCurrentViewport.left / bufToSecFactor);
            int range_stop = (int) Math.ceil(mCurrentViewport.right / bufToSecFactor);

            // Buffers per pixel column; 1000 buffers over 500 steps gives 2, and getMinMaxVal then
            // merges about that many buffers per point.
            double stepWidth = (range_stop - range_start) / ((double) DRAW_STEPS);

            int[] minmax;
            float clipIndicatorRadius = 3 * getResources().getDisplayMetrics().density;

            for (int ch = 0; ch < channels; ch++) {
                // Each channel's path is reused: reset, then traced along the maxima left to right
                // and back along the stored minima, then closed and filled.
                waveformPath[ch].reset();
                try {
                    minmax = getMinMaxVal(range_start, stepWidth, ch);
                } catch (Exception e) {
                    curMinMaxClipVals[0] = 0;
                    curMinMaxClipVals[1] = 0;
                    curMinMaxClipVals[2] = 0;
                    minmax = curMinMaxClipVals;
                }
                waveformPath[ch].moveTo(getDrawX((float) (range_start * bufToSecFactor)), getDrawYChannel(minmax[1], ch));
                cMinVals[0] = minmax[0];

                // Step i samples buffer range_start + i*stepWidth, truncated, so step DRAW_STEPS
                // reaches range_stop.
                for (int i = 1; i <= DRAW_STEPS; i++) {
                    int x = (int) (range_start + i*stepWidth);
                    try {
                        minmax = getMinMaxVal(x, stepWidth, ch);
                    } catch (Exception e) {
                        curMinMaxClipVals[0] = 0;
                        curMinMaxClipVals[1] = 0;
                        curMinMaxClipVals[2] = 0;
                        minmax = curMinMaxClipVals;
                    }
                    float curDrawPosition = getDrawX((float) (x * bufToSecFactor));
                    waveformPath[ch].lineTo(curDrawPosition, getDrawYChannel(minmax[1], ch));
                    cMinVals[i] = minmax[0];
                    // Clip indicators are dots at the top and bottom edges of the whole content
                    // area, not of the channel's band.
                    if (minmax[2] == 1) {
                        canvas.drawCircle(curDrawPosition, mContentRect.top, clipIndicatorRadius, fileBoundaryPaint);
                        canvas.drawCircle(curDrawPosition, mContentRect.bottom, clipIndicatorRadius, fileBoundaryPaint);
                    }
                }
                // Draw minima data in reverse order
                for (int i = DRAW_STEPS; i >= 1; i--) {
                    int x = (int) (range_start + i * stepWidth);
                    waveformPath[ch].lineTo(getDrawX((float) (x * bufToSecFactor)), getDrawYChannel(cMinVals[i], ch));
                }
                waveformPath[ch].lineTo(getDrawX((float) (range_start * bufToSecFactor)), getDrawYChannel(cMinVals[0], ch));
                waveformPath[ch].close();
                canvas.drawPath(waveformPath[ch], mDataPaint);
            }
        }
        //Highlight selection region
        if (sessionDB != null) {
            // The selection region is drawn after the waveform, so it overlays the waveform.
            if (sessionDB.curSelectionStart >= 0 && sessionDB.curSelectionEnd > 0) {
                canvas.drawRect(getDrawXuSec(sessionDB.curSelectionStart), mContentRect.top,
                        getDrawXuSec(sessionDB.curSelectionEnd), mContentRect.bottom,
                        sectionRegionPaint);
            }
        }
        if (editFragment.transportManager.curTransportBar == EditTransportBarFragment.FINISH_SELECTION) {
            // Shows where a selection begun from the transport bar starts while it waits to be
            // finished.
            if (editFragment.transportManager.selectionStart > 0) {
                canvas.drawLine(getDrawXuSec(editFragment.transportManager.selectionStart), mContentRect.top, getDrawXuSec(editFragment.transportManager.selectionStart), mContentRect.bottom, selectionStartPaint);
            }
        }
        // The playhead should not be drawn outside of the allowed boundaries
        float posPlayhead = getDrawXuSec(currentPositionuSec);
        // A playhead inside the content area is pulled in by half the stroke width so that the
        // whole line stays visible at the edges; outside the area, the position is left unchanged.
        if (posPlayhead >= mContentRect.left) {
            posPlayhead = Math.max(posPlayhead, mContentRect.left + (mDataThickness/2));
        }
        if (posPlayhead <= mContentRect.right) {
            posPlayhead = Math.min(posPlayhead, mContentRect.right - (mDataThickness/2));
        }

        // drawPlayhead
        canvas.drawLine(posPlayhead, mContentRect.top,
                posPlayhead, mContentRect.bottom,
                playheadPaint);
    }

    @Override
    protected void constrainViewport() {
        // Constrain viewport to minimal data width.
        if (mCurrentViewport.right - mCurrentViewport.left <= bufToSecFactor) {
            mCurrentViewport.left = (float) (mCurrentViewport.left - bufToSecFactor);
            mCurrentViewport.right = (float) (mCurrentViewport.right + bufToSecFactor);
        }

        // X axis bounds
        mCurrentViewport.left =
                Math.max(AXIS_X_MIN, mCurrentViewport.left);
        // Right is kept at least one float step past left, so the viewport width stays positive
        // after clamping.
        mCurrentViewport.right =
                Math.max(Math.nextUp(mCurrentViewport.left),
                        Math.min(AXIS_X_MAX, mCurrentViewport.right));
        // Y axis bounds
        mCurrentViewport.top =
                Math.max(AXIS_Y_MIN, mCurrentViewport.top);
        mCurrentViewport.bottom =
                Math.max(Math.nextUp(mCurrentViewport.top),
                        Math.min(AXIS_Y_MAX, mCurrentViewport.bottom));
    }

    /**
     * Draws marker icons for chapters, selections and changes in files
     */
    @Override
    protected void drawMarkers(Canvas canvas) {

        if (sessionDB != null) {
            // Marker triangles are 12 dp wide and 6 dp tall, whatever the screen density.
            float markerWidth = 12 * getResources().getDisplayMetrics().density;
            float markerHeight = 6 * getResources().getDisplayMetrics().density;


            // Draw marker for file boundaries
            for (long markerTime : fileOffsets) {
                if (markerTime * uToSec >= mCurrentViewport.left &&
                        markerTime * uToSec <= mCurrentViewport.right) {
                    canvas.drawLine(getDrawXuSec(markerTime), mContentRect.top,
                            getDrawXuSec(markerTime), mContentRect.bottom, fileBoundaryPaint);
                }
            }
            // Draw marker for selection start
            for (int i = 0; i < sessionDB.selectionStartTimes.size(); i++) {
                long markerTime = sessionDB.selectionStartTimes.get(i);
                if (markerTime * uToSec >= mCurrentViewport.left &&
                        markerTime * uToSec <= mCurrentViewport.right) {
                    // The start marker is a triangle on the right of the line, pointing into the
                    // selection; selections with a volume effect use the volume colour.
                    Path path = new Path();
                    path.moveTo(getDrawXuSec(markerTime), mContentRect.top);
                    path.lineTo(getDrawXuSec(markerTime), mContentRect.top + markerHeight);
                    path.lineTo(getDrawXuSec(markerTime) + markerWidth / 2, mContentRect.top);
                    path.close();

                    if (sessionDB.selectionHasScaler.get(i)) {
                        canvas.drawPath(path, volumeEffectPaint);
                    } else {
                        canvas.drawPath(path, sectionMarkerPaint);
                    }

                    if (sessionDB.selectionHasScaler.get(i)) {
                        canvas.drawLine(getDrawXuSec(markerTime), mContentRect.top,
                                getDrawXuSec(markerTime), mContentRect.bottom, volumeEffectPaint);
                    } else {
                        canvas.drawLine(getDrawXuSec(markerTime), mContentRect.top,
                                getDrawXuSec(markerTime), mContentRect.bottom, sectionMarkerPaint);
                    }
                }
            }
            // Draw marker for selection end
            for (int i = 0; i < sessionDB.selectionEndTimes.size(); i++) {
                long markerTime = sessionDB.selectionEndTimes.get(i);
                if (markerTime * uToSec >= mCurrentViewport.left &&
                        markerTime * uToSec <= mCurrentViewport.right) {
                    // The end marker mirrors the start marker, with its triangle on the left of
                    // the line.
                    Path path = new Path();
                    path.moveTo(getDrawXuSec(markerTime) - markerWidth / 2, mContentRect.top);
                    path.lineTo(getDrawXuSec(markerTime), mContentRect.top + markerHeight);
                    path.lineTo(getDrawXuSec(markerTime), mContentRect.top);
                    path.close();

                    if (sessionDB.selectionHasScaler.get(i)) {
                        canvas.drawPath(path, volumeEffectPaint);
                    } else {
                        canvas.drawPath(path, sectionMarkerPaint);
                    }

                    if (sessionDB.selectionHasScaler.get(i)) {
                        canvas.drawLine(getDrawXuSec(markerTime), mContentRect.top,
                                getDrawXuSec(markerTime), mContentRect.bottom, volumeEffectPaint);
                    } else {
                        canvas.drawLine(getDrawXuSec(markerTime), mContentRect.top,
                                getDrawXuSec(markerTime), mContentRect.bottom, sectionMarkerPaint);
                    }
                }
            }
            // Draw marker for chapter markers
            for (long markerTime : sessionDB.chapterStartTimes) {
                if (markerTime * uToSec >= mCurrentViewport.left &&
                        markerTime * uToSec <= mCurrentViewport.right) {

                    // Chapter markers are centred triangles pointing down onto a full-height line.
                    Path path = new Path();
                    path.moveTo(getDrawXuSec(markerTime) - markerWidth / 2, mContentRect.top);
                    path.lineTo(getDrawXuSec(markerTime), mContentRect.top + markerHeight);
                    path.lineTo(getDrawXuSec(markerTime) + markerWidth / 2, mContentRect.top);
                    path.close();

                    canvas.drawPath(path, chapterPaint);

                    canvas.drawLine(getDrawXuSec(markerTime), mContentRect.top,
                            getDrawXuSec(markerTime), mContentRect.bottom, chapterPaint);
                }
            }
        }
    }

    public void setAudioSessionDB(AudioSessionDB sdb) {
        this.sessionDB = sdb;
        // Until peak data has been read, the axes come from the session length with a provisional
        // peak of 32000. Example: 60,000,000 µs at 44100 Hz gives an X range of 0..60 s and
        // 2,646,000 samples.
        if (!haveData) {
            this.audioLengthuSec = sessionDB.getLengthuSec(sessionDB.curSessionID);
            long curSamplerate = sessionDB.getSamplerate(sessionDB.curSessionID);
            this.audioLengthSamples = (long) (this.audioLengthuSec * uToSec * curSamplerate);


            // Initial axis limits until the peak files are read
            AXIS_X_MIN = 0;
            AXIS_X_MAX = (float) (this.audioLengthuSec * uToSec);
            AXIS_Y_MIN = -32000;
            AXIS_Y_MAX = 32000;
            zoomOutFull();
            globalMaxPeak = 32000;
        }
    }
    public void setEditFragment(EditFragment editFragment) {
        this.editFragment = editFragment;
    }
    public EditFragment getEditFragment() {
        return editFragment;
    }

    public void updateScalerValues() {
        if (haveData) {
            // The peak search starts from the file peak, so axes that grew for an earlier gain can
            // shrink back once that gain is removed.
            int newMaxPeak = globalMaxPeak;
            for (int i = 0; i < scalerVals.length; i++) {
                scalerVals[i] = 1;
            }

            for (int i = 0; i < sessionDB.selectionStartTimes.size(); i++) {
                boolean cEnabled = sessionDB.selectionHasScaler.get(i);

                if (cEnabled) {
                    float cScaleStart = sessionDB.selectionStartScaler.get(i);
                    float cScaleEnd = sessionDB.selectionEndScaler.get(i);

                    if (cScaleStart != 0 || cScaleEnd != 0) {
                        // Indices are scaled by channels because scalerVals is interleaved.
                        // Example: a selection over 1..2 s with 2 channels and 0.01 s per buffer
                        // spans indices 200..400.
                        int cStartBuf = (int) Math.round(sessionDB.selectionStartTimes.get(i) * uToSec * channels / bufToSecFactor);
                        int cEndBuf   = (int) Math.round(sessionDB.selectionEndTimes.get(i) * uToSec * channels / bufToSecFactor);
                        cEndBuf = Math.min(cEndBuf, scalerVals.length-1);

                        float cFactor;
                        for (int j = cStartBuf; j <= cEndBuf; j++) {
                            // The gain is a linear blend of the two dB values turned into linear
                            // factors: index 300 in the example above gets the midpoint. The
                            // factor is multiplied in, so overlapping selections compound.
                            cFactor = (j-cStartBuf) / (float) (cEndBuf- cStartBuf);
                            try {
                                scalerVals[j] *= (1 - cFactor) * Auphonicer.dBToRMS(cScaleStart) + Auphonicer.dBToRMS(cScaleEnd) * cFactor;
                                // check if scaler exceeds global Peak
                                if (maxVals.get(j) * scalerVals[j] > newMaxPeak) {
                                    newMaxPeak = (int) (maxVals.get(j) * scalerVals[j]);
                                }
                                if (Math.abs(minVals.get(j)) * scalerVals[j] > newMaxPeak) {
                                    newMaxPeak = (int) (Math.abs(minVals.get(j)) * scalerVals[j]);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                break;
                            }
                        }
                    }
                }
            }


            AXIS_Y_MIN = -1*newMaxPeak;
            AXIS_Y_MAX = newMaxPeak;
            // Also update the viewport directly so that we see the new limits.
            if (newMaxPeak > globalMaxPeak) {
                mCurrentViewport.set(mCurrentViewport.left, AXIS_Y_MIN, mCurrentViewport.right, AXIS_Y_MAX);
            }
            // Overall gain that keeps the loudest scaled peak within 16-bit range, never above 1.
            // Example: a peak of 40000 gives about 0.82, and a peak of 20000 gives 1.
            sessionDB.globalGain = Math.min(32767f / newMaxPeak, 1f);

            postInvalidate();
        }
    }

    public void updatePeakFiles() {
        // Clearing the flag forces a full reread. If reading fails, the flag stays false and no
        // waveform is drawn.
        haveData = false;
        try {
            readPeakFiles(false);
        } catch (IOException e) {
            e.printStackTrace();
            Log.e(LTAG, "Could not update peak files!");
        }
        postInvalidate();
    }
    public void readPeakFiles(boolean doZoomOut) throws IOException {
        // Does nothing once data is loaded; callers clear haveData first to reread.
        if (!haveData) {
            this.channels = (int)AudioSessionDB.dbHelper.getAudioSessionColumnLong(sessionDB.curSessionID, "channels");
            this.samplerate = (int)AudioSessionDB.dbHelper.getAudioSessionColumnLong(sessionDB.curSessionID, "samplerate");

            this.minVals = new ArrayList<Short>();
            this.maxVals = new ArrayList<Short>();
            boolean wasZoomedOutFull = false;
            // Whether the view was fully zoomed out is recorded before the axes change, so a
            // reload keeps the full view.
            if (Auphonicer.isEqual(AXIS_X_MIN, mCurrentViewport.left, 0.1) && Auphonicer.isEqual(AXIS_X_MAX, mCurrentViewport.right, 0.1)) {
                wasZoomedOutFull = true;
            }
            this.fileOffsets= new ArrayList<Long>();

            Cursor c = AudioSessionDB.dbHelper.getAllAudioFilesForPlayback(sessionDB.curSessionID);
            c.moveToFirst();
            // The peak is rebuilt from zero, and each file's header can raise it.
            globalMaxPeak = 0;

            // Files are appended in cursor order. A failure in any file propagates out, and the
            // finally block still closes the cursor.
            try {
                while (!c.isAfterLast()) {
                    readOnePeakFile(c);
                    c.moveToNext();
                }
            } finally {
                c.close();
            }

            waveformPath = new Path[channels];
            for (int i = 0; i < channels; i++) {
                waveformPath[i] = new Path();
            }

            AXIS_X_MIN = 0;
            AXIS_X_MAX = (float) (sessionDB.getLengthuSec(sessionDB.curSessionID) * uToSec);

            AXIS_Y_MIN = -1*globalMaxPeak;
            AXIS_Y_MAX = globalMaxPeak;


            // The new data is shown fully zoomed out when requested or when the view was already
            // full; otherwise the current zoom is kept and clamped to the new axes.
            if (doZoomOut) {
                zoomOutFull();
            } else if (wasZoomedOutFull) {
                zoomOutFull();
            } else {
                constrainViewport();
            }
            // Set before updateScalerValues, which does nothing while haveData is false.
            haveData = true;
            // Recompute the volume scalers for the new peak data
            scalerVals = new float[minVals.size()];
            updateScalerValues();
        }
    }

    /**
     * Appends one cursor row's stats to minVals and maxVals. start and end select a microsecond
     * region of the audio file, and timeline_pos is used only for the boundary marker, so drawn
     * time comes from the append order alone.
     */
    private void readOnePeakFile(Cursor c) throws IOException {
        String audioFilename = c.getString(c.getColumnIndexOrThrow("filename"));
        String filename = audioFilename + ".peak";
        long cStart = c.getLong(c.getColumnIndexOrThrow("start"));
        long cEnd = c.getLong(c.getColumnIndexOrThrow("end"));
        long cOffset = c.getLong(c.getColumnIndexOrThrow("timeline_pos"));
        long cLength = cEnd - cStart;
        Log.d(LTAG, String.format("readPeakFile %.3f -> %.3f: %s ", cStart * uToSec, cEnd * uToSec, filename));
        FileInputStream inputStream = new FileInputStream(filename);


        fileOffsets.add(cOffset);

        // TODO: Speed up loading peak files!
        DataInputStream dIn = new DataInputStream(new BufferedInputStream(inputStream, 8192));
        // Header layout as read: two ignored ints, sample rate, channel count, samples per stats
        // buffer, total buffers in the file, then one short peak, followed by min/max short pairs
        // per channel.
        dIn.readInt(); dIn.readInt();
        int curSamplerate = dIn.readInt();
        int curChannels = dIn.readInt();
        int statsSamplesize = dIn.readInt();
        // this is not the actual but the original length
        int originalStatsLength = dIn.readInt();
        // Region length in stats buffers. Example: 10 s at 44100 Hz with 441 samples per buffer
        // gives 1000.
        int statsLength = (int) Math.round(cLength * uToSec * curSamplerate / statsSamplesize);  // in STATS_SAMPLESIZE step width

        int startBuffer = (int) Math.round(cStart * uToSec * curSamplerate / statsSamplesize);  // in STATS_SAMPLESIZE step width
        // Clamps the region so that it does not run past the buffers the file holds.
        if (startBuffer + statsLength > originalStatsLength) {
            statsLength = originalStatsLength - startBuffer;
        }

        if (statsLength <= 0) {
            dIn.close();
            throw new IOException("No Stats Values available!");
        }
        bufToSecFactor = (double) statsSamplesize / curSamplerate;
        // Update maximum peak
        short curMaxPeak = dIn.readShort();
        if (curMaxPeak > globalMaxPeak) {
            globalMaxPeak = curMaxPeak;
        }

        // A header channel count above 26 is treated as mono.
        if (curChannels > 26) {
            Log.w(LTAG, "Detected " + curChannels + "channels - can't be correct? Setting it to 1.");
            curChannels = 1;
        }
        // Each buffer takes 4 bytes per channel (two shorts), so the skip uses the file's own
        // channel count.
        final int BYTES_PER_STATS_ELEMENT = 4;
        // Skip to the first relevant buffer (use the current channel count here!)
        dIn.skipBytes(startBuffer * curChannels * BYTES_PER_STATS_ELEMENT);

        try {
            // Mono files in a stereo session have each scaled pair copied to both channels.
            if (curChannels == 1 && this.channels == 2) {
                // Convert mono stats to stereo. This is done by copying the minVal and maxVal stats
                // to the two channels
                for (int i = 0; i < statsLength; i++) {
                    short monoMin = (short) (dIn.readShort() * Auphonicer.FACTOR_3DB);
                    short monoMax = (short) (dIn.readShort() * Auphonicer.FACTOR_3DB);

                    // Add stats for the two stereo channels
                    for (int j = 0; j < this.channels; j++) {
                        this.minVals.add(monoMin);
                        this.maxVals.add(monoMax);
                    }
                }
            } else {
                // Stereo files in a mono session keep the lower minimum and the higher maximum of
                // the two channels.
                if (curChannels == 2 && this.channels == 1) {
                    // Convert stereo to mono data
                    short[] stereoMin = new short[curChannels];
                    short[] stereoMax = new short[curChannels];

                    for (int i = 0; i < statsLength; i++) {
                        for (int j = 0; j < curChannels; j++) {
                            stereoMin[j] = dIn.readShort();
                            stereoMax[j] = dIn.readShort();
                        }
                        this.minVals.add((short) Math.min(stereoMin[0], stereoMin[1]));
                        this.maxVals.add((short) Math.max(stereoMax[0], stereoMax[1]));
                    }
                } else {
                    // Just read in the actually available data.
                    for (int i = 0; i < statsLength; i++) {
                        for (int j = 0; j < this.channels; j++) {
                            this.minVals.add(dIn.readShort());
                            this.maxVals.add(dIn.readShort());
                        }
                    }
                }
            }
        } catch (EOFException e) {
            Log.w(LTAG, "Incorrect stats length: " + (statsLength) + ", CORRECTED to: " + (maxVals.size() / this.channels));
            statsLength = maxVals.size() / this.channels;
        } finally {
            dIn.close();
        }

        // Compute audio file length
        if (this.audioLengthSamples <= 0) {
            this.audioLengthSamples = statsLength * statsSamplesize;
            this.audioLengthuSec = (long) ((double) this.audioLengthSamples / curSamplerate * 1000.0 * 1000.0);
        }
    }
}
