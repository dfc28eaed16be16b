/*
 * Supplies the list rows for a list of DeliveryMethod objects. Each row shows the method's
 * localized name from MedicationText, and the row at selectedPosition gets a check mark. The
 * header text is set on every row but shown only on row 0, and only when it is non-empty. Callers
 * move the check through setSelectedPosition. The adapter does not notify the list itself, so the
 * caller must trigger a refresh afterwards.
 */
package epic.mychart.android.library.medications;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.TextView;

import epic.mychart.android.library.R;

import java.util.ArrayList;

/**
 * The delivery methods to choose from, the chosen one checked. The header text from the
 * pharmacy answer is shown above the first row.
 */
public class DeliveryMethodAdapter extends BaseAdapter {
    private final Context context;
    private final ArrayList<DeliveryMethod> deliveryMethods;
    private final String header;
    /**
     * A value outside 0 to count minus 1, for example -1, leaves every row unchecked.
     */
    private int selectedPosition;

    public DeliveryMethodAdapter(Context context, ArrayList<DeliveryMethod> deliveryMethods, String header, int selectedPosition) {
        this.context = context;
        this.deliveryMethods = deliveryMethods;
        this.header = header;
        this.selectedPosition = selectedPosition;
    }

    /**
     * Only stores the position. Until the list redraws its rows, the old check mark stays on
     * screen.
     */
    public void setSelectedPosition(int position) {
        selectedPosition = position;
    }

    @Override
    public int getCount() {
        return deliveryMethods.size();
    }

    @Override
    public Object getItem(int position) {
        return deliveryMethods.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids are not stable if the list's order changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        // Reuses convertView when the list passes one, and inflates only for new rows.
        if (row == null) {
            row = LayoutInflater.from(context).inflate(R.layout.wp_med_delivery_method_row, parent, false);
        }
        TextView headerView = row.findViewById(R.id.wp_med_delivery_method_header);
        headerView.setText(header);
        // Visibility is set for every position. Otherwise a recycled view that showed row 0's
        // header would keep showing it at a later position.
        headerView.setVisibility(position == 0 && !TextUtils.isEmpty(header) ? View.VISIBLE : View.GONE);

        CheckedTextView nameView = row.findViewById(R.id.wp_med_delivery_method_name);
        nameView.setText(MedicationText.deliveryMethodName(context, deliveryMethods.get(position).getType()));
        // Set on every call for the same recycling reason: a reused view may still be checked.
        nameView.setChecked(position == selectedPosition);
        return row;
    }
}
