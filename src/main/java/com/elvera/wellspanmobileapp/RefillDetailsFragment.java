/*
 * Shows one refill order. It decodes an Order from a JSON string argument, lists the order's
 * refills in a RecyclerView through RefillCardAdapter, and fills the date, patient name and
 * pharmacy text from the same object. The order must be parsed before setUpRecyclerView and the
 * text fields run, because all of them read _order.
 */
package com.elvera.wellspanmobileapp;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.elvera.wellspanmobileapp.Adapters.RefillCardAdapter;
import com.elvera.wellspanmobileapp.Models.Order;

public class RefillDetailsFragment extends Fragment {
    private Context _context;
    private View view;

    private RecyclerView mRecyclerView;
    private Order _order;

    /**
     * Sets no arguments, so the caller must add an order argument holding Order JSON before the
     * fragment is shown; onCreateView dereferences _order without a check.
     */
    public static RefillDetailsFragment newInstance() {
        return new RefillDetailsFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Tells the host that this fragment contributes options menu items.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        view = inflater.inflate(R.layout.fragment_refill_details, container, false);

        if (getArguments() != null) {
            String json = getArguments().getString("order");
            if (!json.equals(null)) {
                _order = new Gson().fromJson(json, Order.class);
            }
        }

        mRecyclerView = view.findViewById(R.id.cardList);
        setUpRecyclerView();

        TextView dateTextView = view.findViewById(R.id.refill_order_date);
        // The pattern starts with a space, so the displayed text begins with a space before the
        // month abbreviation.
        String date = Utilities.convertEpochToDateString(_order.DateCreated, " MMM dd, yyyy");
        dateTextView.setText(date);

        TextView patientTextView = view.findViewById(R.id.refill_details_patient);
        patientTextView.setText(_order.FirstName + " " + _order.LastName);

        TextView pharmacyTextView = view.findViewById(R.id.refill_pharmacy);
        pharmacyTextView.setText(_order.Pharmacy.Property);

        getActivity().setTitle(R.string.refill_details_title);
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Stored here, and onAttach runs before onCreateView, so the adapter built in
        // setUpRecyclerView receives a context.
        _context = context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    private void setUpRecyclerView() {
        // Lets the list skip relayout of itself when adapter contents change, since its size comes
        // from the layout rather than its items.
        mRecyclerView.setHasFixedSize(true);
        LinearLayoutManager llm = new LinearLayoutManager(getActivity());
        llm.setOrientation(RecyclerView.VERTICAL);
        mRecyclerView.setLayoutManager(llm);
        RefillCardAdapter adapter = new RefillCardAdapter(_context, _order.Refills, _order);
        mRecyclerView.setAdapter(adapter);
    }

}
