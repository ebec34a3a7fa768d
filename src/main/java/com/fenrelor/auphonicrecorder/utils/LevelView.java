package com.fenrelor.auphonicrecorder.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;

import com.fenrelor.auphonicrecorder.R;

import java.util.HashMap;

/**
 * Horizontal level meter for up to two channels stacked vertically: a dB scale in segments, a
 * gradient bar for the current peak and a small box for the held peak.
 */
public class LevelView extends View {
    // allow max 2 channels
    private static int MAX_CHANNELS = 2;

    private int curNrChannels = 1;
    private long peakHoldTime = 1200;

    // the actual draw peak values
    private double[] currentPeak;
    private double[] currentPeakHold;
    private double[] currentPeakHoldDB;
    private long[] lastPeakHoldTime;

    // dB thresholds (Integer: values; Float: scale steps on [0,1])
    private Integer[] dBVals = {-48, -36, -24, -12, -6, 0};
    private HashMap<Integer, Float> dBPosMap = new HashMap<>(); // holding the respective scale position of each dB value (0 to 1)

    // view dimensions in px
    private int mHeight, mWidth;

    // drawing stuff
    private Paint scalePaint, scalePaintRed, peakPaint;
    private Shader peakShader;

    public LevelView(Context context) {
        super(context);
        init();
    }

    public LevelView(Context context, AttributeSet attribs) {
        super(context, attribs);
        init();
    }

    private void init() {
        // calculate the dBPosMap
        for (int i=0; i<dBVals.length; i++) {
            // For -48 dB this gives about 0.192, for -24 dB 0.525 and for -6 dB about 0.858; 0 dB
            // would give 1.042 and is clipped to 1.0. The divisor 6 matches the six entries of
            // dBVals.
            float pos = Math.min((i + 1.0f) / 6.0f + 0.025f, 1.0f); // fraction of i+1 plus a small offset, clipped to 1
            dBPosMap.put(dBVals[i], pos);
        }

        // allocate arrays
        currentPeak = new double[MAX_CHANNELS];
        currentPeakHold = new double[MAX_CHANNELS];
        currentPeakHoldDB = new double[MAX_CHANNELS];
        // Written out with two entries, so its length must follow MAX_CHANNELS if that changes.
        lastPeakHoldTime = new long[] {0, 0};

        // set up the paint objects
        scalePaint = new Paint();
        scalePaint.setColor(ContextCompat.getColor(getContext(), R.color.colorPrimaryLight));
        scalePaint.setStyle(Paint.Style.FILL);
        scalePaintRed = new Paint();
        scalePaintRed.setColor(ContextCompat.getColor(getContext(), R.color.waveformStartStopMarker));
        scalePaintRed.setStyle(Paint.Style.FILL);

        peakPaint = new Paint();
        peakPaint.setStyle(Paint.Style.FILL);
    }

    private void updatePeakShader() {
        // may have to be called whenever the dimension changes to adapt the shader to the width of the view
        // create the shader to paint the level peak indicator
        int[] cGradient = {ContextCompat.getColor(getContext(), R.color.peakDarkGreen),
                ContextCompat.getColor(getContext(), R.color.peakYellow),
                ContextCompat.getColor(getContext(), R.color.peakRed) };
        float[] cPositions = {0.f, 0.55f, 0.80f};
        // The gradient runs from x=0 to mWidth in pixels: green at the left, yellow at 55%, and
        // red from 80% of the width. It has to be rebuilt when the width changes.
        peakShader = new LinearGradient(0, 0, mWidth, 0, cGradient, cPositions, Shader.TileMode.MIRROR);

        peakPaint.setShader(peakShader); // set to the peakPaint
    }

    // the setter for the current peak value to be displayed
    public void setCurrentPeak(double[] peak) {
        // The peak array may hold at most MAX_CHANNELS (2) entries, or the copy overruns
        // currentPeak. Values are expected in [0,1]. This does not request a redraw.
        this.curNrChannels = peak.length;
        for (int i=0; i<curNrChannels; i++) {
            currentPeak[i] = peak[i];
        }
    }

    public int getLevelViewHeight() {return mHeight;}
    public int getLevelViewWidth() {return mWidth;}

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float width = 0.004f;
        // Integer division: a 400x30 view gives 13, so widthY is 0.052. mHeight must be nonzero
        // before drawing. The channel gap is widthY*mHeight pixels.
        float widthY = width * (mWidth / mHeight);
        float pWidth = 0.009f;

        int ch;
        float curTop, curBottom, xPrev, xCur, curWidth;
        for (ch=0; ch<curNrChannels; ch++) {
            double[] peak = getScaledPeak(currentPeak[ch]); // get the scaled peak value
            xPrev = 0;

            // if the new peak is larger than the peak hold draw, or a certain time (peakHoldTime) has passed since the last peak,
            // replace the peak hold values with the current ones.
            long curTimeMs = System.currentTimeMillis();
            // The held value rises at once to any higher peak. After peakHoldTime (1200 ms) it is
            // replaced by the current value, even a lower one.
            if (peak[0] > currentPeakHoldDB[ch] || curTimeMs > (lastPeakHoldTime[ch] + peakHoldTime)) {
                currentPeakHoldDB[ch] = peak[0];
                currentPeakHold[ch] = peak[1];
                lastPeakHoldTime[ch] = curTimeMs;
            }

            // draw is separated in different channel regions stacked on top of each other.
            curTop = 0.f;
            curBottom = mHeight;
            if (curNrChannels > 1) {
                if (ch==0) { // upper half for the first (left) channel
                    curTop = 0.f;
                    // Leaves a gap of widthY*mHeight between the two channel bands.
                    curBottom = (0.5f-widthY/2) * mHeight;
                } else { // lower half for the second (right) channel
                    curTop = (0.5f+widthY/2) * mHeight;
                    curBottom = mHeight;
                }
            }

            // draw the static level scale along each channel
            for (int i=0; i<dBVals.length; i++) {
                xCur = dBPosMap.get(dBVals[i]);
                // Each segment stops half a gap before its scale position, and the next one starts
                // half a gap after it. This leaves width*mWidth px separators, e.g. 1.6 px at 400
                // px wide.
                curWidth = (xCur-width/2) * mWidth;

                if (dBVals[i] == 0) { // draw the last rectangle up to the border
                    curWidth = mWidth;
                }

                // Above -1 dB the whole scale of that channel turns red for as long as the peak is
                // held.
                if (currentPeakHoldDB[ch] > -1) { // draw red background when peak up to 0dB is reached
                    canvas.drawRect(xPrev*mWidth, curTop, curWidth, curBottom, scalePaintRed);
                } else {
                    canvas.drawRect(xPrev*mWidth, curTop, curWidth, curBottom, scalePaint);
                }

                xPrev = xCur + width/2;
            }

            // draw current peak value
            canvas.drawRect(0, curTop, mWidth * (float) peak[1], curBottom, peakPaint);

            // draw a small box for the max peak value
            canvas.drawRect((float) (currentPeakHold[ch]-(pWidth/2))*mWidth, curTop, (float) (currentPeakHold[ch]+(pWidth/2))*mWidth, curBottom, peakPaint);
        }

        canvas.save();
    }

    // this method takes the peak values in a range from 0 (min) to 1 (max)
    // and scales them according to the scale positions.
    // also returns the dB value of the peak
    private double[] getScaledPeak(double peak) {
        double peakWidth = 0;
        // The 1e-10 avoids log10(0), so silence gives -200 dB instead of -infinity. For example, a
        // peak of 0.5 gives about -6 dB.
        double currentPeakdB = Math.min(20*Math.log10(1e-10 + peak), 0); // calculate the dB value of the peak (clip if > 0dB)

        // search for prev and current peak value to which the current peak value lies between
        Integer curThresh, prevThresh = -80;
        float curPos, prevPos = 0;
        // The floor of -80 dB sits at position 0, so levels below -48 dB are interpolated between
        // 0 and 0.192, and levels below -80 dB clip to 0. A value of 0 dB always stops the loop at
        // the last threshold, with a position of 1.0.
        for (int i=0; i<dBVals.length; i++) {
            curThresh = dBVals[i];
            curPos = dBPosMap.get(curThresh);
            if (currentPeakdB > curThresh) { // current peak value is larger than this threshold => continue!
                prevPos = curPos;
                prevThresh = curThresh;
            } else { // current peak value is smaller than this threshold => stop + cleanup!
                // calculate the interpolated position in the previous threshold bar
                // how much the (abs) current is in relation to the (abs) cur-prev interval
                peakWidth = (1.0-(Math.abs(currentPeakdB-curThresh) / Math.abs(prevThresh-curThresh))); // relative from cur to prev (1.0 = at cur; 0 = at prev; vv)
                // transform the relative position to an absolute position on the view, clipped to [0,1]
                peakWidth = Math.max(Math.min(peakWidth*(curPos-prevPos) + prevPos, 1.0), 0.0);
                // Example: at -30 dB the loop passes -48 and -36 (0.358) and stops at -24 (0.525).
                // The fraction is 1-6/12=0.5, giving 0.358+0.5*0.167 ≈ 0.442.
                break;
            }
        }
        // [0] is the peak in dB (≤ 0), [1] is its horizontal position on [0,1].
        double[] result = {currentPeakdB, peakWidth};
        return result;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Takes the spec sizes as they are, whatever the measure mode.
        mWidth = MeasureSpec.getSize(widthMeasureSpec);
        mHeight = MeasureSpec.getSize(heightMeasureSpec);

        setMeasuredDimension(mWidth, mHeight);

        updatePeakShader(); // update the shader to the new size
    }
}
