// Stand-in for the tutorial-overlay library uk.co.deanwild.materialshowcaseview (MaterialShowcaseSequence):
// own minimal code with only what the app calls.
package uk.co.deanwild.materialshowcaseview;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/** Shows its items one after another; its id is single-use like a single view's. */
public class MaterialShowcaseSequence {

    public interface OnSequenceItemDismissedListener {
        void onDismiss(MaterialShowcaseView itemView, int position);
    }

    private final Activity activity;
    private final String id;
    private final List<MaterialShowcaseView> items = new ArrayList<>();
    private ShowcaseConfig config;
    private OnSequenceItemDismissedListener listener;

    public MaterialShowcaseSequence(Activity activity, String id) {
        this.activity = activity;
        this.id = id;
    }

    public void setConfig(ShowcaseConfig config) {
        this.config = config;
    }

    public void addSequenceItem(MaterialShowcaseView item) {
        items.add(item);
    }

    public void setOnItemDismissedListener(OnSequenceItemDismissedListener listener) {
        this.listener = listener;
    }

    public void start() {
        if (MaterialShowcaseView.prefs(activity).getBoolean(id, false)) return;
        // This stub marks the id as done before any item shows and always starts at item 0,
        // whereas the library saves progress as each item is dismissed and resumes an unfinished
        // sequence.
        MaterialShowcaseView.prefs(activity).edit().putBoolean(id, true).apply();
        showItem(0);
    }

    private void showItem(final int position) {
        if (position >= items.size()) return;
        final MaterialShowcaseView item = items.get(position);
        if (config != null) item.delay = config.delay;
        item.onDismissed = () -> {
            if (listener != null) listener.onDismiss(item, position);
            showItem(position + 1);
        };
        item.show(activity);
    }
}
