/*
 * RecyclerView adapter that shows each TextItem's text in a single text view row. The holder
 * registers itself on the text view, so only taps on the text, not on the whole row, reach the
 * caller's AdapterView listeners, with a null parent and the adapter position. With no listener
 * set, clicks do nothing and long clicks return false.
 */
package com.valrevio.dimension.common;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.valrevio.dimension.R;
import com.valrevio.dimension.log.Logger;

import java.util.ArrayList;

public class HorizontalListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private String TAG = "AV/HorizontalListAdapter";
    /**
     * Declared as Objects, but binding casts each entry to TextItem.
     */
    private ArrayList<Object> items = new ArrayList<>();
    private AdapterView.OnItemClickListener itemClickListener;
    private AdapterView.OnItemLongClickListener itemLongClickListener;

    public class TextViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        public TextView textView;

        public TextViewHolder(@NonNull View itemView) {
            super(itemView);
            textView = itemView.findViewById(R.id.txtView);
            textView.setOnClickListener(this);
            textView.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View view) {
            if (itemClickListener != null) {
                itemClickListener.onItemClick(null, view, getAdapterPosition(), view.getId());
            }
        }

        @Override
        public boolean onLongClick(View view) {
            if (itemLongClickListener != null) {
                // The listener's result tells the view whether the long click was consumed; false
                // lets the view's normal long-press handling go on.
                return itemLongClickListener.onItemLongClick(null, view, getAdapterPosition(), view.getId());
            }
            return false;
        }
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener clickListener) {
        itemClickListener = clickListener;
    }

    public void setOnItemLongClickListener(AdapterView.OnItemLongClickListener longClickListener) {
        itemLongClickListener = longClickListener;
    }

    @Override
    public int getItemCount() {
        try {
            return items.size();
        } catch (Exception e) {
            Logger.logException(TAG, e);
        }
        return 0;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        try {
            // A non-TextItem entry throws ClassCastException here; it is logged, and a recycled
            // row keeps the text it showed before.
            TextItem item = (TextItem) items.get(position);
            TextViewHolder vh = (TextViewHolder) holder;
            vh.textView.setText(item.text);

        } catch (Exception e) {
            Logger.logException(TAG, e);
        }
    }


    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View inflatedView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.text_view_single_item, parent, false);
        TextViewHolder holder = new TextViewHolder(inflatedView);
        // Any padding set on the root of text_view_single_item is removed from the row.
        inflatedView.setPadding(0, 0, 0, 0);
        return holder;
    }
}
