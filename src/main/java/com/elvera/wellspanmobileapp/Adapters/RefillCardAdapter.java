/*
 * Binds a list of Refill items into cards for a RecyclerView, showing each number, status and,
 * when present, its note. Cards animate up from the bottom the first time a position past the
 * furthest one seen so far is bound.
 */
package com.elvera.wellspanmobileapp.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import androidx.recyclerview.widget.RecyclerView;

import com.elvera.wellspanmobileapp.Models.Order;
import com.elvera.wellspanmobileapp.Models.Refill;
import com.elvera.wellspanmobileapp.R;
import com.elvera.wellspanmobileapp.ViewHolders.RefillViewHolder;

import java.util.ArrayList;

public class RefillCardAdapter extends RecyclerView.Adapter<RefillViewHolder> {
    private ArrayList<Refill> _items;
    private Order _order;
    /**
     * Highest position already animated; -1 means none, so position 0 animates on its first bind.
     */
    private int lastPosition = -1;
    private Context context;

    public RefillCardAdapter(Context context, ArrayList<Refill> items, Order order) {
        _items = items;
        _order = order;
        this.context = context;
    }

    @Override
    public RefillViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_refill_cardview, parent, false);
        return new RefillViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RefillViewHolder holder, final int position) {
        Refill item = _items.get(position);

        holder.rxNumber.setText(item.Number);
        holder.rxStatus.setText(item.getStatus());

        // Both branches set visibility because holders are recycled; a card that showed a note
        // must hide it when rebound to a refill without one.
        if(item.Note != null) {
            holder.rxNote.setText(item.Note);
            holder.rxNote.setVisibility(View.VISIBLE);
            holder.rxNoteLabel.setVisibility(View.VISIBLE);
        } else {
            holder.rxNote.setVisibility(View.GONE);
            holder.rxNoteLabel.setVisibility(View.GONE);
        }

        setAnimation(holder.itemView, position);
    }

    @Override
    public int getItemCount() {
        return _items.size();
    }

    /**
     * lastPosition only grows: binding 0 to 4 animates each and leaves it at 4, scrolling back to
     * 2 animates nothing, and 5 animates next. It is never lowered, even if the list changes.
     */
    private void setAnimation(View viewToAnimate, int position) {
        // If the bound view wasn't previously displayed on screen, it's animated
        if (position > lastPosition) {
            Animation animation = AnimationUtils.loadAnimation(context, R.anim.up_from_bottom);
            viewToAnimate.startAnimation(animation);
            lastPosition = position;
        }
    }
}
