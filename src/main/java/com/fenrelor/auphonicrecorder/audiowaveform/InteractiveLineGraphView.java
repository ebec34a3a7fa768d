package com.fenrelor.auphonicrecorder.audiowaveform;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.OverScroller;

import com.fenrelor.auphonicrecorder.R;

/**
 * A view that shows data between the AXIS bounds through a viewport (X in seconds). A drag pans
 * and a pinch or the mouse wheel zooms along X, a fling keeps scrolling. Subclasses draw the data.
 */
public class InteractiveLineGraphView extends View {

    protected float AXIS_X_MIN = 0;
    protected float AXIS_X_MAX = 1;
    protected float AXIS_Y_MIN = -1;
    protected float AXIS_Y_MAX = 1;

    // The part of the data shown, in data units.
    protected RectF mCurrentViewport = new RectF(AXIS_X_MIN, AXIS_Y_MIN, AXIS_X_MAX, AXIS_Y_MAX);
    // The area the data is drawn in, in pixels.
    protected Rect mContentRect = new Rect();

    protected float mDataThickness;
    protected Paint mDataPaint;

    private GestureDetector mGestureDetector;
    private ScaleGestureDetector mScaleGestureDetector;
    private OverScroller mScroller;
    private float mLastSpanX;

    public InteractiveLineGraphView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        mDataThickness = 2 * getResources().getDisplayMetrics().density;
        mDataPaint = new Paint();
        mDataPaint.setAntiAlias(true);
        mDataPaint.setStyle(Paint.Style.FILL);
        mDataPaint.setStrokeWidth(mDataThickness);
        mDataPaint.setColor(getResources().getColor(R.color.colorPrimary));

        mScroller = new OverScroller(context);
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // A finger on the view stops a running fling.
                if (OverScrollerCompat.getCurrVelocity(mScroller) != 0) {
                    mScroller.forceFinished(true);
                }
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                float dx = distanceX * mCurrentViewport.width() / mContentRect.width();
                setViewportX(mCurrentViewport.left + dx, mCurrentViewport.width());
                doScrolling();
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                int surfaceWidth = getSurfaceWidth();
                int startX = (int) (surfaceWidth * (mCurrentViewport.left - AXIS_X_MIN) / (AXIS_X_MAX - AXIS_X_MIN));
                mScroller.forceFinished(true);
                mScroller.fling(startX, 0, (int) -velocityX, 0, 0, Math.max(0, surfaceWidth - mContentRect.width()), 0, 0);
                ViewCompat.postInvalidateOnAnimation(InteractiveLineGraphView.this);
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                onLongPressCallback(e);
            }
        });
        mScaleGestureDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                mLastSpanX = ScaleGestureDetectorCompat.getCurrentSpanX(detector);
                return true;
            }

            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float spanX = ScaleGestureDetectorCompat.getCurrentSpanX(detector);
                // Fingers above each other have no X span to compare.
                if (spanX > 0 && mLastSpanX > 0) {
                    zoomAt(detector.getFocusX(), mLastSpanX / spanX);
                }
                mLastSpanX = spanX;
                return true;
            }
        });
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mContentRect.set(getPaddingLeft(), getPaddingTop(), w - getPaddingRight(), h - getPaddingBottom());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int saveCount = canvas.save();
        canvas.clipRect(mContentRect);
        drawDataSeriesUnclipped(canvas);
        canvas.restoreToCount(saveCount);
        drawMarkers(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean handled = mScaleGestureDetector.onTouchEvent(event);
        handled = mGestureDetector.onTouchEvent(event) || handled;
        return handled || super.onTouchEvent(event);
    }

    @Override
    public boolean onGenericMotionEvent(MotionEvent event) {
        // The mouse wheel zooms around the pointer: up zooms in.
        if (event.getAction() == MotionEvent.ACTION_SCROLL) {
            zoomAt(event.getX(), (float) Math.pow(0.9, event.getAxisValue(MotionEvent.AXIS_VSCROLL)));
            return true;
        }
        return super.onGenericMotionEvent(event);
    }

    @Override
    public void computeScroll() {
        super.computeScroll();
        if (mScroller.computeScrollOffset()) {
            float left = AXIS_X_MIN + (AXIS_X_MAX - AXIS_X_MIN) * mScroller.getCurrX() / getSurfaceWidth();
            setViewportX(left, mCurrentViewport.width());
            doScrolling();
        }
    }

    /**
     * Maps a data X value to a pixel X inside mContentRect.
     */
    protected float getDrawX(float x) {
        return mContentRect.left + mContentRect.width() * (x - mCurrentViewport.left) / mCurrentViewport.width();
    }

    public void zoomOutFull() {
        mCurrentViewport.set(AXIS_X_MIN, AXIS_Y_MIN, AXIS_X_MAX, AXIS_Y_MAX);
        ViewCompat.postInvalidateOnAnimation(this);
    }

    public RectF getCurrentViewport() {
        return new RectF(mCurrentViewport);
    }

    public void setCurrentViewport(RectF viewport) {
        mCurrentViewport.set(viewport);
        constrainViewport();
        ViewCompat.postInvalidateOnAnimation(this);
    }

    /**
     * Called after every pan, zoom or set to keep mCurrentViewport within the AXIS bounds.
     */
    protected void constrainViewport() {
    }

    protected void drawDataSeriesUnclipped(Canvas canvas) {
    }

    protected void drawMarkers(Canvas canvas) {
    }

    protected void onLongPressCallback(MotionEvent e) {
    }

    /**
     * Called after each pan or fling step.
     */
    void doScrolling() {
    }

    // Width in pixels the whole X axis would take at the current zoom.
    private int getSurfaceWidth() {
        return (int) (mContentRect.width() * (AXIS_X_MAX - AXIS_X_MIN) / mCurrentViewport.width());
    }

    // Zooms X by the width factor (below 1 zooms in), keeping the data under focusX in place.
    private void zoomAt(float focusX, float widthFactor) {
        float f = (focusX - mContentRect.left) / mContentRect.width();
        float focus = mCurrentViewport.left + f * mCurrentViewport.width();
        float width = mCurrentViewport.width() * widthFactor;
        setViewportX(focus - f * width, width);
    }

    // Places the viewport on X, keeping its width where the axis allows.
    private void setViewportX(float left, float width) {
        width = Math.min(width, AXIS_X_MAX - AXIS_X_MIN);
        left = Math.max(AXIS_X_MIN, Math.min(left, AXIS_X_MAX - width));
        mCurrentViewport.left = left;
        mCurrentViewport.right = left + width;
        constrainViewport();
        ViewCompat.postInvalidateOnAnimation(this);
    }
}
