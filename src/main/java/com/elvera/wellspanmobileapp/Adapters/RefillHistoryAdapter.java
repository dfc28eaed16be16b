/*
 * RecyclerView adapter over a list of Order objects. onCreateViewHolder inflates a card and caches
 * its three text views in OrderViewHolder, and onBindViewHolder fills them and sets a click
 * listener. A click serializes the order to JSON and hands it to RefillDetailsFragment through its
 * arguments. The list is held by reference, not copied.
 */
package com.elvera.wellspanmobileapp.Adapters;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.elvera.wellspanmobileapp.Models.Order;
import com.elvera.wellspanmobileapp.R;
import com.elvera.wellspanmobileapp.RefillDetailsFragment;
import com.elvera.wellspanmobileapp.Utilities;

import java.util.ArrayList;

/**
 * One card per refill order: its date, status and pharmacy. A tap opens the order's details in
 * refill_container of the hosting activity.
 */
public class RefillHistoryAdapter extends RecyclerView.Adapter<RefillHistoryAdapter.OrderViewHolder>
{
    /**
     * Must be a FragmentActivity, because showDetails casts it to reach the fragment manager.
     */
    private Context _context;
    private ArrayList<Order> _orders;

    public RefillHistoryAdapter(Context context, ArrayList<Order> orders)
    {
        _context = context;
        _orders = orders;
    }

    @Override
    public OrderViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        // With attachToRoot false, RecyclerView adds the view itself; the parent is passed only
        // for its layout parameters.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_refill_history_cardview, parent, false);
        return new OrderViewHolder(view);
    }

    @Override
    public void onBindViewHolder(OrderViewHolder holder, int position)
    {
        // Final so the click listener below opens the order bound at this position.
        final Order order = _orders.get(position);
        holder.date.setText(Utilities.convertEpochToDateString(order.DateCreated));
        holder.status.setText(order.getStatus());
        holder.pharmacy.setText(order.Pharmacy.Property);
        holder.itemView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                showDetails(order);
            }
        });
    }

    @Override
    public int getItemCount()
    {
        // A null list counts as empty.
        return _orders == null ? 0 : _orders.size();
    }

    private void showDetails(Order order)
    {
        Bundle bundle = new Bundle();
        // The order goes into the arguments as Gson JSON under the "order" key.
        bundle.putString("order", new Gson().toJson(order));
        Fragment fragment = RefillDetailsFragment.newInstance();
        // replace swaps out whatever is in refill_container, and addToBackStack lets Back return
        // from the details to the list.
        fragment.setArguments(bundle);
        ((FragmentActivity) _context).getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.refill_container, fragment)
                .addToBackStack(null)
                .commit();
    }

    static class OrderViewHolder extends RecyclerView.ViewHolder
    {
        TextView date;
        TextView status;
        TextView pharmacy;

        OrderViewHolder(View itemView)
        {
            super(itemView);
            date = itemView.findViewById(R.id.refill_history_date);
            status = itemView.findViewById(R.id.refill_history_status);
            pharmacy = itemView.findViewById(R.id.refill_history_pharmacy);
        }
    }
}
