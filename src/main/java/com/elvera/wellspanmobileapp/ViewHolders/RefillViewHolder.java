/*
 * Looks up the card's four views once, when the holder is created, so an adapter binding a
 * recycled card reuses these references instead of searching the layout again.
 */
package com.elvera.wellspanmobileapp.ViewHolders;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.elvera.wellspanmobileapp.R;

/**
 * One refill card (list_refill_cardview): its Rx number, status and the note with its label.
 */
public class RefillViewHolder extends RecyclerView.ViewHolder
{
    public TextView rxNumber;
    public TextView rxStatus;
    public TextView rxNote;
    public View rxNoteLabel;

    public RefillViewHolder(View itemView)
    {
        super(itemView);
        // findViewById gives null when the layout lacks an id, and that field then stays null.
        rxNumber = itemView.findViewById(R.id.rx_number);
        rxStatus = itemView.findViewById(R.id.rx_status);
        rxNote = itemView.findViewById(R.id.rx_note);
        rxNoteLabel = itemView.findViewById(R.id.rx_note_label);
    }
}
