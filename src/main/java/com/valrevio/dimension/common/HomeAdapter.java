/*
 * RecyclerView adapter that lists the VideoItems of one folder as cards with a title and a
 * thumbnail, loading them once in the constructor from VideoDBManager. Each bind first looks up a
 * cached bitmap keyed by the path's hashCode. On a miss it starts a BitmapWorkerTask on
 * BackgroundTask's shared executor, and meanwhile the view shows a drawable built from a
 * placeholder bitmap. Clicks and long clicks on an item go to the AdapterView listeners set by the
 * caller, with a null parent and the holder's adapter position.
 */
package com.valrevio.dimension.common;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.core.widget.ImageViewCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.valrevio.dimension.AVApp;
import com.valrevio.dimension.R;
import com.valrevio.dimension.log.Logger;

public class HomeAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private String TAG = "AV/HomeAdapter";
    private VideoCursorList dataSource = null;
    private AdapterView.OnItemClickListener itemClickListener;
    private AdapterView.OnItemLongClickListener itemLongClickListener;
    private int viewType = 0;
    /**
     * Decoded once per adapter from R.mipmap.thumbnail_dummy and shared by every pending thumbnail
     * drawable.
     */
    Bitmap placeholderBitmap = null;

    /**
     * folderPath picks the folder passed to VideoDBManager.getFolderContents. If that call throws,
     * the exception is only logged and dataSource stays null, which lists no items.
     */
    public HomeAdapter(String folderPath, int type) {
        viewType = type;
        placeholderBitmap = BitmapFactory.decodeResource(AVApp.getAppContext().getResources(), R.mipmap.thumbnail_dummy);
        try {
            dataSource = VideoDBManager.getFolderContents(folderPath);
        } catch(Exception e) {
            Logger.logException(TAG, e);
        }
    }

    public class HomeViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        ImageView thumbnail;
        TextView title;

        public HomeViewHolder(@NonNull View itemView) {
            super(itemView);
            CardView cardView = itemView.findViewById(R.id.home_card_view);
            thumbnail = itemView.findViewById(R.id.home_thumbnail);
            title = itemView.findViewById(R.id.home_title);

            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
        }


        @Override
        public void onClick(View view) {
            Logger.log(0, TAG, "Clicked item:" + view.getClass().toString());
            if (itemClickListener != null) {
                // getAdapterPosition can be RecyclerView.NO_POSITION (-1) while an item is removed
                // or layout is pending, and the listener receives that value as it is.
                itemClickListener.onItemClick(null, view, getAdapterPosition(), view.getId());
            }
        }

        @Override
        public boolean onLongClick(View view) {
            if (itemLongClickListener != null) {
                return itemLongClickListener.onItemLongClick(null, view, getAdapterPosition(), view.getId());
            }
            return false;
        }
    }


    private void loadThumbnail(String videoPath, int videoHash, ImageView imageView) {
        try {
            // The cache key is the decimal string of the hash, so a hash of -42 is looked up as
            // "-42".
            Bitmap cachedBitmap = BitmapCache.get(String.valueOf(videoHash));
            if (cachedBitmap != null) {
                imageView.setImageBitmap(cachedBitmap);
            } else if (BitmapWorkerTask.cancelPotentialWork(videoHash, imageView)) {
                BitmapWorkerTask task = new BitmapWorkerTask(videoPath, imageView);
                BitmapWorkerTask.AsyncDrawable asyncDrawable =
                        new BitmapWorkerTask.AsyncDrawable(
                                AVApp.getAppContext().getResources(), placeholderBitmap, task);
                imageView.setImageDrawable(asyncDrawable);
                // The hash goes to the task as its argument; the path was given to its
                // constructor.
                task.executeOnExecutor(BackgroundTask.threadPoolExecutor, videoHash);
            } else {
                Logger.log(0, TAG, "cancelPotentialWork.");
            }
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

    /**
     * Expects dataSource to be loaded; when it is null, getItemCount is 0, so RecyclerView asks
     * for no positions.
     */
    public Object getItem(int position) {
        return dataSource.getItem(position);
    }

    @Override
    public int getItemCount() {
        return (dataSource != null) ? dataSource.getCount() : 0;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        VideoItem item = (VideoItem) dataSource.getItem(position);
        if (item == null) return;
        HomeAdapter.HomeViewHolder vh = (HomeAdapter.HomeViewHolder) holder;
        vh.title.setText(item.getTitle());
        // Two paths with the same hashCode share one cache key and so one thumbnail.
        int videoHash = item.getPath().hashCode();

        // Tint and background are reset on every bind, so a recycled holder looks the same as a
        // new one.
        ImageViewCompat.setImageTintList(vh.thumbnail, null);
        vh.thumbnail.setBackgroundColor(Color.BLACK);
        loadThumbnail(item.getPath(), videoHash, vh.thumbnail);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        View inflatedView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.home_item_layout, parent, false);
        HomeViewHolder holder = new HomeViewHolder(inflatedView);

        int type = ExtraKeys.IntConstants.gridLayout;
        return holder;
    }
}
