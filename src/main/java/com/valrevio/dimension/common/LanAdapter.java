/*
 * RecyclerView adapter for FileEntry rows, shown in a grid or a list layout chosen by the type
 * given to the constructor. addItem drops a host entry whose hostId is already listed. Binding
 * shows the display name with a movie icon for files, a folder icon for folders and no image for
 * other types. addItem and clearItems do not notify RecyclerView, so the caller must notify the
 * adapter after changing items. Clicks on the card view go to the caller's AdapterView listeners
 * with a null parent and the adapter position.
 */
package com.valrevio.dimension.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.valrevio.dimension.AVApp;
import com.valrevio.dimension.R;
import com.valrevio.dimension.log.Logger;

import java.util.ArrayList;

public class LanAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements Filterable {
    private String TAG = "AV/LanAdapter";
    private ArrayList<Object> items = null;
    private AdapterView.OnItemClickListener itemClickListener;
    private AdapterView.OnItemLongClickListener itemLongClickListener;
    /**
     * Both icons are decoded once in the constructor and reused by every bound row.
     */
    Bitmap movieBitmap = null;
    Bitmap folderBitmap = null;
    /**
     * onCreateViewHolder compares this with ExtraKeys.IntConstants.gridLayout and listLayout to
     * choose the row layout.
     */
    private int viewType = 0;

    public class LanViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        private ImageView thumbnail;
        private TextView title;

        public LanViewHolder(@NonNull View itemView) {
            super(itemView);
            bindViews(itemView);
        }

        private void bindViews(@NonNull View itemView) {
            CardView cardView = itemView.findViewById(R.id.card_view);
            thumbnail = itemView.findViewById(R.id.mediaItemThumbnail);
            title = itemView.findViewById(R.id.mediaItemTitle);
            // The listeners sit on the card view, so only taps inside the card are reported.
            cardView.setOnClickListener(this);
            cardView.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View view) {
            if (LanAdapter.this.itemClickListener != null) {
                LanAdapter.this.itemClickListener.onItemClick(null, view, getAdapterPosition(), view.getId());
            }
        }

        @Override
        public boolean onLongClick(View view) {
            if (LanAdapter.this.itemLongClickListener != null) {
                return LanAdapter.this.itemLongClickListener.onItemLongClick(null, view, getAdapterPosition(), view.getId());
            }
            return false;
        }
    }

    /**
     * context is not used.
     */
    public LanAdapter(Context context, int type) {
        viewType = type;
        movieBitmap = BitmapFactory.decodeResource(AVApp.getAppContext().getResources(), R.mipmap.baseline_movie_white_36);
        folderBitmap = BitmapFactory.decodeResource(AVApp.getAppContext().getResources(), R.mipmap.round_folder_white_36);
        items = new ArrayList<Object>();
    }

    public void addItem(Object entry) {
        try {
            // A non-FileEntry argument throws ClassCastException here; it is logged and nothing is
            // added.
            FileEntry newEntry = (FileEntry) entry;
            // Only hosts are checked for duplicates. The loop compares the hostId of every item of
            // any type, so a host "A" is also dropped when a folder entry with hostId "A" is
            // already listed; files and folders are always appended.
            if (newEntry.type == FileEntry.FileType.TYPE_HOST) {
                for (FileEntry item : (ArrayList<FileEntry>) (ArrayList) items) {
                    if (item.hostId.equals(newEntry.hostId)) {
                        return;
                    }
                }
            }
            items.add(entry);
        } catch (Exception e) {
            Logger.logException(TAG, e);
        }
    }

    public void clearItems() {
        try {
            items.clear();
        } catch (Exception e) {
            Logger.logException(TAG, e);
        }
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener clickListener) {
        this.itemClickListener = clickListener;
    }

    public void setOnItemLongClickListener(AdapterView.OnItemLongClickListener longClickListener) {
        this.itemLongClickListener = longClickListener;
    }

    @Override
    public Filter getFilter() {
        return null;
    }


    public Object getItem(int position) {
        try {
            // Returns null for an out-of-range position instead of throwing.
            return items.get(position);
        } catch (Exception e) {
        }
        return null;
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
    public int getItemViewType(int position) {
        // All rows share one view type; the layout depends only on the constructor's type.
        return 0;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        int viewType = getItemViewType(position);
        try {
            FileEntry item = (FileEntry) items.get(position);
            LanViewHolder vh = (LanViewHolder) holder;
            // getDisplayName cuts the path at "$" or "/", so "nas$share" shows as "nas".
            vh.title.setText(item.getDisplayName());
            // Hosts and drives get no image, as in a new row, so a recycled holder's icon is cleared.
            if (item.type == FileEntry.FileType.TYPE_FILE) {
                vh.thumbnail.setImageBitmap(movieBitmap);
            } else if (item.type == FileEntry.FileType.TYPE_FOLDER) {
                vh.thumbnail.setImageBitmap(folderBitmap);
            } else {
                vh.thumbnail.setImageBitmap(null);
            }
        } catch (Exception e) {
            Logger.logException(TAG, e);
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        View inflatedView = null;
        if (this.viewType == ExtraKeys.IntConstants.gridLayout) {
            inflatedView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.lan_grid_item_layout, parent, false);
        } else if (this.viewType == ExtraKeys.IntConstants.listLayout) {
            inflatedView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.lan_list_item_layout, parent, false);
        } else {
            return null;
        }
        Logger.log(0, TAG, "onCreateViewHolder");
        LanViewHolder holder = new LanViewHolder(inflatedView);
        holder.thumbnail = inflatedView.findViewById(R.id.mediaItemThumbnail);
        holder.title = inflatedView.findViewById(R.id.mediaItemTitle);
        holder.thumbnail.setPadding(0, 0, 0, 0);
        inflatedView.setPadding(0, 0, 0, 0);
        // The holder is also stored as the root view's tag, so it can be read back from the view.
        inflatedView.setTag(holder);
        return holder;
    }

}
