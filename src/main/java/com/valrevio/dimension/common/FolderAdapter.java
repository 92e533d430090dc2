/*
 * RecyclerView adapter that shows folder and file rows from one item list, filled through addItem
 * and clear. Each row inflates one card layout. Folders show a tinted folder bitmap, while files
 * show a thumbnail from BitmapCache or from a background task that shows a placeholder until it
 * finishes. Clicks and long clicks go to AdapterView-style listeners set on the adapter, with the
 * adapter position and no parent view. The view type given at construction can switch rows to a
 * vertical, centred grid cell.
 */
package com.valrevio.dimension.common;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.core.widget.ImageViewCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.valrevio.dimension.AVApp;
import com.valrevio.dimension.R;
import com.valrevio.dimension.log.Logger;

import java.util.ArrayList;

/**
 * Files list adapter
 */
public class FolderAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements Filterable {
    private String TAG = "AV/FolderAdapter";
    /**
     * Both bitmaps are decoded once per adapter and shared by every row: the placeholder shows
     * while thumbnails load, and the other is the folder icon.
     */
    Bitmap placeholderBitmap = null;
    Bitmap folderBitmap = null;
    /**
     * The layout style is fixed at construction and compared with
     * ExtraKeys.IntConstants.gridLayout in onCreateViewHolder. It is separate from the viewType
     * argument RecyclerView passes there.
     */
    private int viewType = 0;

    /**
     * onBindViewHolder casts each entry to StorageEntry. An item of another type throws there, and
     * the exception is logged, leaving that row's views as they were.
     */
    private ArrayList<Object> items = null;
    private AdapterView.OnItemClickListener onItemClickListener;
    private AdapterView.OnItemLongClickListener onItemLongClickListener;
    private ViewGroup.LayoutParams layoutParams = null;
    private ColorStateList tintList = null;

    public FolderAdapter (Context context, int vwType) {
        this.viewType = vwType;

        placeholderBitmap = BitmapFactory.decodeResource (AVApp.getAppContext().getResources(), R.mipmap.thumbnail_dummy);
        folderBitmap = BitmapFactory.decodeResource (AVApp.getAppContext().getResources(), R.mipmap.round_folder_white_36);
        items = new ArrayList<>();

        // All four states map to the same icon tint colour, so folder icons look the same whatever
        // the row's state.
        int[][] states = new int[][]  {
                new int[]{ android.R.attr.state_enabled}, // enabled
                new int[]{-android.R.attr.state_enabled}, // disabled
                new int[]{-android.R.attr.state_checked}, // unchecked
                new int[]{ android.R.attr.state_pressed}  // pressed
        };

        int [] colors = new int[] {
                context.getResources().getColor (R.color.colorIconTintColor),
                context.getResources().getColor (R.color.colorIconTintColor),
                context.getResources().getColor (R.color.colorIconTintColor),
                context.getResources().getColor (R.color.colorIconTintColor)
        };

        tintList = new ColorStateList(states, colors);
    }

    /**
     * Listens on both the card and its root view, forwarding a click on either one to the
     * adapter's listeners.
     */
    public class FolderViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        ImageView thumbnail;
        TextView title;
        Drawable cardBackground;

        public FolderViewHolder (@NonNull View itemView) {
            super(itemView);
            bindViews (itemView);
        }

        private void bindViews (@NonNull View itemView) {
            CardView folderCardHolder = itemView.findViewById (R.id.home_card_view);
            thumbnail = itemView.findViewById(R.id.home_thumbnail);
            title = itemView.findViewById (R.id.home_title);
            // The card's original background is kept so file rows can restore it after a folder
            // row made the card transparent.
            cardBackground = folderCardHolder.getBackground();

            folderCardHolder.setOnClickListener(this);
            folderCardHolder.setOnLongClickListener(this);
            itemView.setOnClickListener (this);
            itemView.setOnLongClickListener(this);
        }

        @Override
        public void onClick (View v) {
            if (onItemClickListener != null) {
                // getAdapterPosition can be RecyclerView.NO_POSITION (-1) while the layout is
                // changing. Listeners receive it as given, with the view id passed as the item id.
                onItemClickListener.onItemClick(null, v, this.getAdapterPosition(), v.getId());
            }
        }

        @Override
        public boolean onLongClick(View view) {
            if (onItemLongClickListener != null) {
                return onItemLongClickListener.onItemLongClick(null, view, this.getAdapterPosition(), view.getId());
            }

            // Returning false when no listener is set leaves the long press unconsumed.
            return false;
        }
    }


    /**
     * Uses a cached bitmap when one exists. Otherwise, if cancelPotentialWork allows, it starts a
     * BitmapWorkerTask on the shared thread pool and shows the placeholder through an
     * AsyncDrawable tied to that task.
     */
    private void loadThumbnail (String absoluteFilePath, int id, ImageView view) {
        try {
            Bitmap cached = BitmapCache.get(String.valueOf(id));

            if (cached != null) {
                view.setImageBitmap(cached);
            } else {
                if (BitmapWorkerTask.cancelPotentialWork (id, view)) {
                    BitmapWorkerTask task = new BitmapWorkerTask (absoluteFilePath, view);
                    final BitmapWorkerTask.AsyncDrawable asyncDrawable =
                            new BitmapWorkerTask.AsyncDrawable (AVApp.getAppContext().getResources(), placeholderBitmap, task);
                    view.setImageDrawable (asyncDrawable);

                    task.executeOnExecutor (BackgroundTask.threadPoolExecutor, id);
                } else {
                    Logger.log (0, TAG, "cancelPotentialWork.");
                }
            }
        } catch (Exception e) {
            Logger.logException (TAG, e);
        }
    }

    /**
     * Neither addItem nor clear notifies the RecyclerView, so callers must call a notify method
     * after changing the list.
     */
    public void addItem (Object item) {
        try {
            items.add (item);
        } catch (Exception e) {
            Logger.logException (TAG, e);
        }
    }

    public void clear() {
        try {
            items.clear();
        } catch (Exception e) {
            Logger.logException (TAG, e);
        }
    }

    public void setOnItemClickListener (AdapterView.OnItemClickListener listener) {
        onItemClickListener = listener;
    }

    public void setOnItemLongClickListener (AdapterView.OnItemLongClickListener listener) {
        onItemLongClickListener = listener;
    }

    @Override
    public Filter getFilter() {
        // No filtering is offered, so callers of getFilter get null.
        return null;
    }

    /**
     * An out-of-range index is logged and gives null instead of throwing.
     */
    public Object getItem (int index) {
        try {
            return items.get (index);
        } catch (Exception e) {
            Logger.logException (TAG, e);
        }
        return null;
    }

    @Override
    public int getItemCount() {
        try {
            return items.size();
        } catch (Exception e) {
            Logger.logException (TAG, e);
        }
        return 0;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        getItemViewType (position);
        try {
            StorageEntry curItem = (StorageEntry) items.get (position);
            FolderViewHolder typedHolder = ((FolderViewHolder) holder);
            typedHolder.title.setText (curItem.getName());
            // Folder rows get wrap-content thumbnail sizing when layoutParams is set, transparent
            // card and thumbnail backgrounds, and the tinted folder bitmap.
            if (curItem.isNotFile()) {
                if (layoutParams != null) {
                    ViewGroup.LayoutParams tmpParams = typedHolder.thumbnail.getLayoutParams();
                    tmpParams.height = layoutParams.height;
                    tmpParams.width = layoutParams.width;
                    tmpParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                    tmpParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;

                    typedHolder.thumbnail.setLayoutParams(tmpParams);
                }

                ((CardView) typedHolder.thumbnail.getParent()).setBackgroundColor(Color.TRANSPARENT);
                ImageViewCompat.setImageTintList(typedHolder.thumbnail, tintList);
                typedHolder.thumbnail.setBackgroundColor(Color.TRANSPARENT);
                typedHolder.thumbnail.setImageBitmap(folderBitmap);
            } else {
                String filePath = curItem.getAbsolutePath();
                // The path's hash is the thumbnail id, used both as the cache key and as the task
                // argument, so the same path always looks up the same cache entry.
                final int id = filePath.hashCode();

                // Holders are recycled between folder and file rows, so the tint and backgrounds
                // set for folders must be cleared here.
                ((CardView) typedHolder.thumbnail.getParent()).setBackground(typedHolder.cardBackground);
                ImageViewCompat.setImageTintList(typedHolder.thumbnail, null);
                typedHolder.thumbnail.setBackgroundColor(Color.BLACK);
                loadThumbnail(curItem.getAbsolutePath(), id, typedHolder.thumbnail);
            }
        } catch (Exception e) {
            Logger.logException(TAG, e);
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from (parent.getContext()).inflate (R.layout.home_item_layout, parent, false);
        FolderViewHolder holder = new FolderViewHolder (itemView);

        // Grid mode changes only the padding, orientation and gravity of the shared layout. Any
        // other value uses the layout as inflated.
        if (this.viewType == ExtraKeys.IntConstants.gridLayout) {
            itemView.setPadding (2, 2, 2, 2);
            LinearLayout layout = itemView.findViewById (R.id.home_linear_layout);
            layout.setOrientation (LinearLayout.VERTICAL);
            layout.setGravity (Gravity.CENTER_HORIZONTAL);
        }

        return holder;
    }
}
