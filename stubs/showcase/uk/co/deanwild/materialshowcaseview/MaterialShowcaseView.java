// Stand-in for the tutorial-overlay library uk.co.deanwild.materialshowcaseview (MaterialShowcaseView):
// own minimal code with only what the app calls.
package uk.co.deanwild.materialshowcaseview;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.os.Handler;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Overlay added to the activity's content frame: dims everything but the target's bounds (read when
 * drawn) and shows a text and a dismiss button.
 */
public class MaterialShowcaseView extends FrameLayout {

    private static final String PREFS = "material_showcaseview_stub";

    private final Paint dimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final TextView contentView;
    private final Button dismissButton;
    private final LinearLayout box;
    private View target;
    private boolean rectangle, targetTouchable, dismissOnTargetTouch;
    private int shapePadding = 10;
    private String singleUseId;
    long delay;
    Runnable onDismissed;

    public MaterialShowcaseView(Context context) {
        super(context);
        setWillNotDraw(false);
        dimPaint.setColor(0xDD000000);
        box = new LinearLayout(context);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(48, 48, 48, 48);
        contentView = new TextView(context);
        contentView.setTextColor(Color.WHITE);
        dismissButton = new Button(context);
        dismissButton.setOnClickListener(v -> dismiss());
        box.addView(contentView);
        box.addView(dismissButton);
        addView(box, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
    }

    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static void resetSingleUse(Context context, String showcaseID) {
        prefs(context).edit().remove(showcaseID).apply();
    }

    public static void resetAll(Context context) {
        prefs(context).edit().clear().apply();
    }

    /** Adds the overlay after the delay unless its single-use id was shown before. */
    void show(final Activity activity) {
        if (singleUseId != null && prefs(activity).getBoolean(singleUseId, false)) return;
        // After the delay the overlay is attached in one step, with no fade-in, whereas the
        // library by default animates the overlay in.
        new Handler(activity.getMainLooper()).postDelayed(() -> {
            if (singleUseId != null) prefs(activity).edit().putBoolean(singleUseId, true).apply();
            ViewGroup content = activity.getWindow().getDecorView().findViewById(android.R.id.content);
            content.addView(this, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }, delay);
    }

    /**
     * The overlay is removed at once, with no fade-out, whereas the library by default animates it
     * out before removing it.
     */
    private void dismiss() {
        if (getParent() == null) return;
        ((ViewGroup) getParent()).removeView(this);
        if (onDismissed != null) onDismissed.run();
    }

    /** The target's bounds plus padding, in this overlay's coordinates. */
    private Rect hole() {
        int[] t = new int[2], o = new int[2];
        target.getLocationInWindow(t);
        getLocationInWindow(o);
        int l = t[0] - o[0], top = t[1] - o[1];
        return new Rect(l - shapePadding, top - shapePadding,
                l + target.getWidth() + shapePadding, top + target.getHeight() + shapePadding);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Keeps the text box on the half of the overlay the target is not in.
        ((LayoutParams) box.getLayoutParams()).gravity =
                hole().centerY() > (bottom - top) / 2 ? Gravity.TOP : Gravity.BOTTOM;
        super.onLayout(changed, left, top, right, bottom);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Rect h = hole();
        Path path = new Path();
        path.setFillType(Path.FillType.EVEN_ODD);
        path.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
        if (rectangle) {
            path.addRect(h.left, h.top, h.right, h.bottom, Path.Direction.CW);
        } else {
            path.addCircle(h.exactCenterX(), h.exactCenterY(), Math.max(h.width(), h.height()) / 2f, Path.Direction.CW);
        }
        canvas.drawPath(path, dimPaint);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (hole().contains((int) ev.getX(), (int) ev.getY())) {
            if (dismissOnTargetTouch && ev.getAction() == MotionEvent.ACTION_DOWN) dismiss();
            // Returning false lets the views below (the target) receive the touch.
            if (targetTouchable) return false;
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return true;
    }

    public static class Builder {

        private final Activity activity;
        private final MaterialShowcaseView view;

        public Builder(Activity activity) {
            this.activity = activity;
            view = new MaterialShowcaseView(activity);
        }

        public Builder setDismissOnTargetTouch(boolean dismissOnTargetTouch) {
            view.dismissOnTargetTouch = dismissOnTargetTouch;
            return this;
        }

        public Builder setTarget(View target) {
            view.target = target;
            return this;
        }

        public Builder setDismissText(CharSequence text) {
            view.dismissButton.setText(text);
            return this;
        }

        public Builder setContentText(CharSequence text) {
            view.contentView.setText(text);
            return this;
        }

        public Builder withRectangleShape(boolean rectangle) {
            view.rectangle = rectangle;
            return this;
        }

        public Builder setTargetTouchable(boolean targetTouchable) {
            view.targetTouchable = targetTouchable;
            return this;
        }

        public Builder setShapePadding(int padding) {
            view.shapePadding = padding;
            return this;
        }

        public Builder setDelay(int delay) {
            view.delay = delay;
            return this;
        }

        public Builder singleUse(String showcaseID) {
            view.singleUseId = showcaseID;
            return this;
        }

        public MaterialShowcaseView build() {
            return view;
        }

        public MaterialShowcaseView show() {
            view.show(activity);
            return view;
        }
    }
}
