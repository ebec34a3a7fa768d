package com.fenrelor.auphonicrecorder.utils;

import android.content.Context;
import android.graphics.Rect;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

/**
 *****************************************************************************************
 * CheatSheet - A Small Java Class to Display On-Hover Descriptions & Hints for UI Views *
 *****************************************************************************************
 *
 * How it works: long-press a View to see a toast or contextual hint on screen describing the
 * function of the view.
 *
 * How to use: Pass any view and the contents of its "android:contentDescription" attribute to
 *            {@link CheatSheet#setup(View)} or add {@link CheatSheet#setup(View, int)} for
 *             runtime modifications.
 *
 * How to use in an example Android App:
 * <code>
 *         CheatSheet.setup(findViewById(R.id.action_bar_button),
 *             R.string.description_of_action_bar_button);
 * </code>
 */
public class CheatSheet {
    /**
     * Estimated toast height in dp; at density 2.0 it is 96 px. It decides whether the toast goes
     * above or below the view, and sets the offset when shown above.
     */
    private static final int ESTIMATED_TOAST_HEIGHT_DIPS = 48;

    /**
     * Sets up a listener to show a toast with the view's content description when the
     * view is long-clicked.  This is equivalent to calling {@link #setup(android.view.View, CharSequence)}
     * with the view's content description.
     */
    public static void setup(View view) {
        // Only this overload tolerates a null view. The description is read at long-click time, so
        // later changes to it are picked up.
        if (view != null) {
            view.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    return showCheatSheet(view, view.getContentDescription());
                }
            });
        }
    }

    /**
     * Sets up a listener to show toast with specified text when the view is long-clicked.
     */
    public static void setup(View view, final int textResId) {
        view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // The string is resolved on every long click, using the view's current context.
                return showCheatSheet(view, view.getContext().getString(textResId));
            }
        });
    }

    /**
     * Sets up a listener to show toast with specified text when the view is long-clicked.
     */
    public static void setup(View view, final CharSequence text) {
        view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                return showCheatSheet(view, text);
            }
        });
    }

    /** Removes a cheat sheet from this view. */
    public static void remove(View view) {
        view.setOnLongClickListener(null);
    }

    /** Shows a toast with the contents of this content description. */
    private static boolean showCheatSheet(View view, CharSequence text) {
        // Returns true only when a toast was shown, which consumes the long click. Empty or null
        // text returns false, so the default long-click handling proceeds.
        boolean toastShown;

        if (TextUtils.isEmpty(text)) {
            toastShown = false;
        } else {
            int[] screenPos = new int[2];
            Rect displayFrame = new Rect();
            view.getLocationOnScreen(screenPos);
            view.getWindowVisibleDisplayFrame(displayFrame);

            final Context context = view.getContext();
            final int viewWidth = view.getWidth();
            final int viewHeight = view.getHeight();
            // The X offset is relative to the screen centre because of CENTER_HORIZONTAL. A view
            // centred at 300 px on a 1080 px screen gives -240.
            final int viewCenterX = screenPos[0] + viewWidth / 2;
            final int screenWidth = context.getResources().getDisplayMetrics().widthPixels;
            final int estimatedToastHeight = (int) (
                    ESTIMATED_TOAST_HEIGHT_DIPS *
                    context.getResources().getDisplayMetrics().density);

            Toast cheatSheet = Toast.makeText(context, text, Toast.LENGTH_SHORT);
            // Falls back to below when there's no room above the view for a whole toast.
            boolean showBelow = screenPos[1] < estimatedToastHeight;

            if (showBelow) {
                // Show below
                // Offsets are after decorations (e.g. status bar) are factored in
                cheatSheet.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL,
                        viewCenterX - screenWidth / 2,
                        screenPos[1] - displayFrame.top + viewHeight);
            } else {
                // Show above
                // Offsets are after decorations (e.g. status bar) are factored in
                // NOTE: We can't use Gravity.BOTTOM because when the keyboard is up
                // its height isn't factored in.
                cheatSheet.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL,
                        viewCenterX - screenWidth / 2,
                        screenPos[1] - displayFrame.top - estimatedToastHeight);
            }

            cheatSheet.show();
            toastShown = true;
        }
        return toastShown;
    }
}
