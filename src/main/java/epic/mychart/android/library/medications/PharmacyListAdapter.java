/*
 * Backs a list dialog for choosing a pharmacy. Each listed pharmacy gets a row showing its name,
 * its hours when any are set, and a check mark when its position equals the selection. When free
 * text is allowed, one extra row at the end holds an EditText. Its text is mirrored into typedName
 * as the user types. finishInput then turns the trimmed text into a typed-in Pharmacy that the
 * caller reads with getEnteredPharmacy. resetInput and onDialogDismissed clear the text or hide
 * the keyboard on the captured entry view.
 */
package epic.mychart.android.library.medications;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;

import java.util.ArrayList;

/**
 * The pharmacies to choose from, the chosen one checked. When free text is allowed a last row
 * takes the name of a pharmacy that is not listed; Done turns what was typed into a new pharmacy.
 */
public class PharmacyListAdapter extends BaseAdapter {
    private final Context context;
    private final int rowLayout;
    private final ArrayList<Pharmacy> pharmacies;
    private final boolean allowFreeText;
    /**
     * An index into pharmacies. A value outside 0 to size-1 leaves every row unchecked.
     */
    private int selection;
    private String typedName = "";
    /**
     * Null until finishInput sees non-blank text.
     */
    private Pharmacy enteredPharmacy;
    /**
     * The EditText of the entry row last bound. It lets the adapter clear the text or hide the
     * keyboard outside getView.
     */
    private EditText entryView;

    public PharmacyListAdapter(Context context, int rowLayout, ArrayList<Pharmacy> pharmacies, int selection, boolean allowFreeText) {
        this.context = context;
        this.rowLayout = rowLayout;
        this.pharmacies = pharmacies;
        this.selection = selection;
        this.allowFreeText = allowFreeText;
    }

    public void setSelection(int selection) {
        this.selection = selection;
    }

    public int getSelection() {
        return selection;
    }

    public Pharmacy getEnteredPharmacy() {
        return enteredPharmacy;
    }

    public boolean hasEnteredPharmacy() {
        return enteredPharmacy != null;
    }

    /**
     * Forgets what was typed.
     */
    public void resetInput() {
        // Clearing typedName here also covers the case where no entry view has been bound yet.
        // setText("") on a bound view fires the watcher, which sets it to "" again.
        typedName = "";
        enteredPharmacy = null;
        if (entryView != null) {
            entryView.setText("");
        }
    }

    /**
     * Turns the typed name, if any, into a pharmacy.
     */
    public void finishInput() {
        // Blank or whitespace-only text leaves enteredPharmacy unchanged rather than clearing it.
        // For example, "  Corner Drug " becomes a typed-in pharmacy named "Corner Drug".
        if (!StringUtils.isNullOrWhiteSpace(typedName)) {
            enteredPharmacy = new Pharmacy(typedName.trim());
        }
    }

    public void onDialogDismissed() {
        if (entryView != null) {
            // Hides the soft keyboard opened for the entry row and drops focus, so neither
            // outlives the dialog.
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(entryView.getWindowToken(), 0);
            entryView.clearFocus();
        }
    }

    @Override
    public int getCount() {
        // For example, 3 pharmacies with free text allowed give 4 rows; position 3 is the entry
        // row.
        return pharmacies.size() + (allowFreeText ? 1 : 0);
    }

    @Override
    public Object getItem(int position) {
        // The entry row has no pharmacy behind it, so it yields null.
        return position < pharmacies.size() ? pharmacies.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // Two view types keep the list from handing a pharmacy row's recycled view to the entry
        // row, and the reverse.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return position < pharmacies.size() ? 0 : 1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        if (row == null) {
            // Both row kinds inflate the same layout. Every branch below sets each child's
            // visibility, so a reused view shows the right parts.
            row = LayoutInflater.from(context).inflate(rowLayout, parent, false);
        }
        TextView nameView = row.findViewById(R.id.wp_med_pharmacy_row_name);
        TextView hoursView = row.findViewById(R.id.wp_med_pharmacy_row_hours);
        CompoundButton checkView = row.findViewById(R.id.wp_med_pharmacy_row_check);
        EditText entry = row.findViewById(R.id.wp_med_pharmacy_row_entry);

        if (position < pharmacies.size()) {
            Pharmacy pharmacy = pharmacies.get(position);
            nameView.setText(pharmacy.getName());
            hoursView.setText(pharmacy.getHours());
            // Hides the hours line when the hours are null, empty or blank, so no empty gap
            // remains.
            hoursView.setVisibility(StringUtils.isNullOrWhiteSpace(pharmacy.getHours()) ? View.GONE : View.VISIBLE);
            nameView.setVisibility(View.VISIBLE);
            checkView.setVisibility(View.VISIBLE);
            checkView.setChecked(position == selection);
            entry.setVisibility(View.GONE);
        } else {
            nameView.setVisibility(View.GONE);
            hoursView.setVisibility(View.GONE);
            checkView.setVisibility(View.GONE);
            entry.setVisibility(View.VISIBLE);
            // Binding runs on every getView. A watcher is added and the typed text restored only
            // when a different EditText shows up, so rebinding the same view never stacks
            // watchers.
            if (entryView != entry) {
                entryView = entry;
                entry.setText(typedName);
                entry.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        // Keeps typedName current, so finishInput sees the latest text even after
                        // the view has been recycled or rebound.
                        typedName = s.toString();
                    }
                });
            }
        }
        return row;
    }
}
