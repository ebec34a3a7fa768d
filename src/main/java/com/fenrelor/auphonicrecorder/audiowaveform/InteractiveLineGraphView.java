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
 * and a pinch zooms along X and Y, the mouse wheel zooms along X, a fling keeps scrolling.
 * Subclasses draw the data.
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
    private float mLastSpanX, mLastSpanY;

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
                float dy = distanceY * mCurrentViewport.height() / mContentRect.height();
                setViewport(mCurrentViewport.left + dx, mCurrentViewport.width(), mCurrentViewport.top + dy, mCurrentViewport.height());
                doScrolling();
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                int surfaceWidth = getSurfaceWidth();
                int surfaceHeight = getSurfaceHeight();
                int startX = (int) (surfaceWidth * (mCurrentViewport.left - AXIS_X_MIN) / (AXIS_X_MAX - AXIS_X_MIN));
                int startY = (int) (surfaceHeight * (mCurrentViewport.top - AXIS_Y_MIN) / (AXIS_Y_MAX - AXIS_Y_MIN));
                mScroller.forceFinished(true);
                mScroller.fling(startX, startY, (int) -velocityX, (int) -velocityY, 0, Math.max(0, surfaceWidth - mContentRect.width()),
                        0, Math.max(0, surfaceHeight - mContentRect.height()));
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
                mLastSpanY = ScaleGestureDetectorCompat.getCurrentSpanY(detector);
                return true;
            }

            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float spanX = ScaleGestureDetectorCompat.getCurrentSpanX(detector);
                float spanY = ScaleGestureDetectorCompat.getCurrentSpanY(detector);
                // Fingers above each other have no X span to compare, fingers side by side no Y
                // span: that axis keeps its size.
                zoomAt(detector.getFocusX(), detector.getFocusY(), spanX > 0 && mLastSpanX > 0 ? mLastSpanX / spanX : 1,
                        spanY > 0 && mLastSpanY > 0 ? mLastSpanY / spanY : 1);
                mLastSpanX = spanX;
                mLastSpanY = spanY;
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
            zoomAt(event.getX(), event.getY(), (float) Math.pow(0.9, event.getAxisValue(MotionEvent.AXIS_VSCROLL)), 1);
            return true;
        }
        return super.onGenericMotionEvent(event);
    }

    @Override
    public void computeScroll() {
        super.computeScroll();
        if (mScroller.computeScrollOffset()) {
            float left = AXIS_X_MIN + (AXIS_X_MAX - AXIS_X_MIN) * mScroller.getCurrX() / getSurfaceWidth();
            float top = AXIS_Y_MIN + (AXIS_Y_MAX - AXIS_Y_MIN) * mScroller.getCurrY() / getSurfaceHeight();
            setViewport(left, mCurrentViewport.width(), top, mCurrentViewport.height());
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

    // Height in pixels the whole Y axis would take at the current zoom.
    private int getSurfaceHeight() {
        return (int) (mContentRect.height() * (AXIS_Y_MAX - AXIS_Y_MIN) / mCurrentViewport.height());
    }

    // Zooms by the width and height factors (below 1 zooms in), keeping the data under the focus
    // in place.
    private void zoomAt(float focusX, float focusY, float widthFactor, float heightFactor) {
        float fx = (focusX - mContentRect.left) / mContentRect.width();
        float fy = (focusY - mContentRect.top) / mContentRect.height();
        float width = mCurrentViewport.width() * widthFactor;
        float height = mCurrentViewport.height() * heightFactor;
        setViewport(mCurrentViewport.left + fx * (mCurrentViewport.width() - width), width,
                mCurrentViewport.top + fy * (mCurrentViewport.height() - height), height);
    }

    // Places the viewport, keeping its width and height where the axes allow.
    private void setViewport(float left, float width, float top, float height) {
        width = Math.min(width, AXIS_X_MAX - AXIS_X_MIN);
        left = Math.max(AXIS_X_MIN, Math.min(left, AXIS_X_MAX - width));
        height = Math.min(height, AXIS_Y_MAX - AXIS_Y_MIN);
        top = Math.max(AXIS_Y_MIN, Math.min(top, AXIS_Y_MAX - height));
        mCurrentViewport.set(left, top, left + width, top + height);
        constrainViewport();
        ViewCompat.postInvalidateOnAnimation(this);
    }
}
