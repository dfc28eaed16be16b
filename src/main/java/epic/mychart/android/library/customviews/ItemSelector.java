/*
 * Binds a TextView to a list of items and a selected index, where -1 means no choice. setItems and
 * setSelectedIndex keep the shown text in step with the index, and the prompt returns whenever the
 * index is out of range. showSelectionDialog builds a new single-choice dialog from the current
 * items. Picking an item updates the index, closes the dialog and then notifies the listener with
 * the anchor view.
 */
package epic.mychart.android.library.customviews;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * A text view that stands for a choice from a list: it shows the prompt until an item is chosen,
 * then the item. Tapping it (through a click listener the caller sets) opens a single-choice
 * dialog.
 */
public class ItemSelector<T> {
    private final TextView view;
    private final int promptRes;
    private final List<T> items = new ArrayList<>();
    private int selectedIndex = -1;
    private AlertDialog dialog;
    private View.OnClickListener onItemSelectedListener;

    public ItemSelector(TextView view, int promptRes) {
        this.view = view;
        this.promptRes = promptRes;
        view.setText(promptRes);
    }

    public View getView() {
        return view;
    }

    public void setItems(List<T> items) {
        this.items.clear();
        this.items.addAll(items);
        // The old index is applied to the new list, so a choice survives while the list is still
        // long enough; for example, index 3 against a new two-item list resets to the prompt.
        setSelectedIndex(selectedIndex);
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    /**
     * An index outside the list clears the choice.
     */
    public void setSelectedIndex(int index) {
        selectedIndex = index >= 0 && index < items.size() ? index : -1;
        if (selectedIndex < 0) {
            view.setText(promptRes);
        } else {
            view.setText(getItemText(items.get(selectedIndex)));
        }
    }

    public void setOnItemSelectedListener(View.OnClickListener listener) {
        onItemSelectedListener = listener;
    }

    public boolean isDialogShowing() {
        return dialog != null && dialog.isShowing();
    }

    public void showSelectionDialog(Context context, View anchor) {
        CharSequence[] names = new CharSequence[items.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = getItemText(items.get(i));
        }
        dialog = new AlertDialog.Builder(context)
                .setTitle(promptRes)
                .setSingleChoiceItems(names, selectedIndex, (d, which) -> {
                    setSelectedIndex(which);
                    d.dismiss();
                    if (onItemSelectedListener != null) {
                        onItemSelectedListener.onClick(anchor);
                    }
                })
                .create();
        dialog.show();
    }

    /**
     * Subclasses override this to change how an item is shown; the default uses String.valueOf, so
     * a null item shows as "null".
     */
    protected CharSequence getItemText(T item) {
        return String.valueOf(item);
    }
}
