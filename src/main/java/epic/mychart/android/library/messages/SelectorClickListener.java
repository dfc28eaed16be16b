/*
 * Used as a click listener, it opens the selector's choice dialog in the given activity.
 */
package epic.mychart.android.library.messages;

import android.app.Activity;
import android.view.View;

import epic.mychart.android.library.customviews.ItemSelector;

/**
 * Opens a selector's choice dialog when its view is tapped.
 */
class SelectorClickListener implements View.OnClickListener {
    private final Activity activity;
    private final ItemSelector<?> selector;

    SelectorClickListener(Activity activity, ItemSelector<?> selector) {
        this.activity = activity;
        this.selector = selector;
    }

    @Override
    public void onClick(View v) {
        // Anchors the dialog on the selector's own view, not on the clicked one, so this listener
        // can be set on any view.
        selector.showSelectionDialog(activity, selector.getView());
    }
}
