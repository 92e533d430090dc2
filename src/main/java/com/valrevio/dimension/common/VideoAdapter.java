/*
 * Shows one folder from VideoDBManager in a RecyclerView, as grid or list rows. Folder rows show a
 * folder icon, and video rows get thumbnails through BitmapCache or a background BitmapWorkerTask.
 * The constructor takes the folder's list from the manager. getFilter swaps in a search list and
 * resets the cached count, which getItemCount reports. onCreateViewHolder writes the measured
 * thumbnail size into BitmapWorkerTask's static fields, so tasks started later scale to the size
 * of the most recently created holder. Clicks and long presses on a row's card, and clicks on its
 * more button, go to the AdapterView listeners with the adapter position.
 */
package com.valrevio.dimension.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.core.widget.ImageViewCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.valrevio.dimension.AVApp;
import com.valrevio.dimension.R;
import com.valrevio.dimension.log.Logger;

/**
 * RecyclerView adapter over one VideoCursorList. viewMode selects the grid or list layout.
 * itemCount is cached and changes only in the constructor and in publishResults.
 */
public class VideoAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements Filterable,View.OnClickListener {
    Context        context;
    private String TAG          = "AV/VideoAdapter";
    Bitmap         dummyThumbnail = null;
    Bitmap folderThumbnail = null;
    private       int                           viewMode            = 0;
    private       String                        filterText          = null;
    private       int                           itemCount           = 0;
    private       String                        folderPath;
    public        VideoCursorList                folder;
    private       AdapterView.OnItemClickListener itemClickListener = null;
    private       AdapterView.OnItemLongClickListener itemLongClickListener = null;

    public VideoAdapter(Context context, int viewMode, String folderPath) {
        this.context = context;
        this.viewMode = viewMode;
        this.folderPath = folderPath;
        itemCount = 0;
        // Both placeholder bitmaps are decoded once per adapter and shared by every row.
        dummyThumbnail = BitmapFactory.decodeResource(AVApp.getAppContext().getResources(), R.mipmap.thumbnail_dummy);
        folderThumbnail = BitmapFactory.decodeResource(AVApp.getAppContext().getResources(), R.mipmap.round_folder_white_36);
        try {
            folder = VideoDBManager.getFolderContents(this.folderPath);
            // If the manager is not initialised or does not know the path, folder is null,
            // getCount throws, the exception is logged, and itemCount stays 0. A null path also
            // leaves the count at 0.
            if (folderPath != null)
                itemCount = folder.getCount();
        } catch (Exception e) {
            Logger.log(0, TAG, "Folder Path:" + this.folderPath);
            Logger.logException(TAG, e);
        }
    }

    /**
     * A cached bitmap is shown at once. Otherwise the view first gets a placeholder that links it
     * to a new task, and only then does the task start on the shared pool. The link must be in
     * place before the task finishes, because onPostExecute checks it.
     */
    private void loadThumbnail(String path, int id, ImageView imageView) {
        try {
            Bitmap bitmap = BitmapCache.get(String.valueOf(id));
            if (bitmap != null) {
                imageView.setImageBitmap(bitmap);
            } else {
                if (BitmapWorkerTask.cancelPotentialWork(id, imageView)) {
                    final BitmapWorkerTask task = new BitmapWorkerTask(path, imageView);
                    final BitmapWorkerTask.AsyncDrawable asyncDrawable =
                            new BitmapWorkerTask.AsyncDrawable(AVApp.getAppContext().getResources(), dummyThumbnail, task);
                    imageView.setImageDrawable(asyncDrawable);
                    task.executeOnExecutor(BackgroundTask.threadPoolExecutor, id);
                } else {
                    // Reached when the same id is already loading into this view, so no second
                    // task is started.
                    Logger.log(0, TAG, "cancelPotentialWork.");
                }
            }
        } catch (Exception e) {
            Logger.logException(TAG, e);
        }
    }

    public VideoItem getItem(int index) {
        return (VideoItem) folder.getItem(index);
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        itemClickListener = listener;
    }

    @Override
    public Filter getFilter() {
        // An empty or null constraint restores the manager's full contents; any other constraint
        // builds a new VideoCursorList. count is always 1, and publishResults ignores it in favour
        // of getCount().
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                // Runs on the filter's worker thread. The folder's own list is the default result,
                // and a search list replaces it only when there is text.
                FilterResults results = new FilterResults();
                results.values = VideoDBManager.getFolderContents(folderPath);
                results.count = 1;
                if (constraint != null && constraint.length() > 0) {
                    results.values = new VideoCursorList(context, folderPath, constraint.toString());
                    results.count = 1;
                }
                return results;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Replaces the whole data set and redraws every row. A list made by an earlier
                // filter is closed; the manager's own list stays open. No list counts as empty.
                if (folder != null && folder != VideoDBManager.getFolderContents(folderPath))
                    folder.close();
                folder = (VideoCursorList) results.values;
                itemCount = (folder != null) ? folder.getCount() : 0;
                notifyDataSetChanged();
            }
        };
    }

    @Override
    public int getItemCount() {
        return itemCount;
    }

    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    public void setOnItemLongClickListener(AdapterView.OnItemLongClickListener listener) {
        itemLongClickListener = listener;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        getItemViewType(position);
        VideoItem vitem = (VideoItem) folder.getItem(position);
        // A missing item returns early and leaves the holder showing whatever it was last bound
        // to.
        if (vitem == null) return;
        VideoViewHolder vholder = ((VideoViewHolder) holder);
        vholder.itemId = vitem.id;
        vholder.title.setText(vitem.getTitle());
        vholder.description.setText(vitem.getSubtitle());
        vholder.position = position;
        if (filterText != null) {
            int startPosition = vitem.getTitle().toLowerCase().indexOf(filterText);
            int endPosition = startPosition + filterText.length();
            Spannable spannable = Spannable.Factory.getInstance().newSpannable(vholder.title.getText());
            int highlightColor = context.getResources().getColor(R.color.colorTextHighlight);
            spannable.setSpan(new ForegroundColorSpan(highlightColor), startPosition, endPosition, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);//changes color of the text
            vholder.title.setText(spannable, TextView.BufferType.SPANNABLE);//setting our custom colored text back to our TextView;
        }
        if (vitem.type == VideoItem.ItemType.FOLDER) {
            ViewParent v = null;
            // In the grid layout the CardView is the thumbnail's grandparent, and in the list
            // layout its direct parent. Folder rows make the card and thumbnail transparent, let
            // the thumbnail wrap the folder icon, and hide the description and more button.
            if (this.viewMode == ExtraKeys.IntConstants.gridLayout) {
                v = vholder.thumbnail.getParent().getParent();
            } else
                v = vholder.thumbnail.getParent();
            CardView cv = (CardView) v;
            cv.setBackgroundColor(Color.TRANSPARENT);
            ViewGroup.LayoutParams vlayout = vholder.thumbnail.getLayoutParams();
            vlayout.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            vlayout.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            vholder.thumbnail.setLayoutParams(vlayout);
            vholder.thumbnail.setBackgroundColor(Color.TRANSPARENT);
            vholder.thumbnail.setImageBitmap(folderThumbnail);
            vholder.description.setVisibility(View.GONE);
            vholder.moreButton.setVisibility(View.GONE);
        } else {
            try {
                // A holder recycled from a folder row gets the card, size and views of its layout
                // back.
                vholder.itemView.findViewById(R.id.card_view).setBackground(vholder.cardBackground);
                ViewGroup.LayoutParams vlayout = vholder.thumbnail.getLayoutParams();
                vlayout.width = vholder.thumbnailWidth;
                vlayout.height = vholder.thumbnailHeight;
                vholder.thumbnail.setLayoutParams(vlayout);
                vholder.description.setVisibility(View.VISIBLE);
                vholder.moreButton.setVisibility(View.VISIBLE);
                // Clears any tint so that the video thumbnail is drawn in its own colours.
                ImageViewCompat.setImageTintList(vholder.thumbnail, null);
                // The cache and task lookup both use the item id, so rows with the same id share
                // one cached thumbnail.
                loadThumbnail(vitem.path, vholder.itemId, vholder.thumbnail);
            } catch (Exception e) {
                Logger.logException(TAG, e);
            }
        }
    }

    @Override
    public void onClick(View view) {

    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = null;
        // Any viewMode other than grid or list produces no holder.
        if (viewMode == ExtraKeys.IntConstants.gridLayout) {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.video_grid_layout, parent, false);
            v.setPadding(2, 2, 2, 2);
        } else if (viewMode == ExtraKeys.IntConstants.listLayout) {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.video_list_layout, parent, false);
            v.setPadding(0,0,0,0);
        } else
            return null;
        if (v == null)
            return null;
        VideoViewHolder vh = new VideoViewHolder(v);
        vh.thumbnail.setPadding(0,0,0,0);
        v.setTag(vh);
        // A measure spec of 0 is UNSPECIFIED with size 0, so the thumbnail reports its natural
        // size from the layout.
        vh.thumbnail.measure(0,0);
        ViewGroup.LayoutParams slayout = vh.thumbnail.getLayoutParams();
        // A width or height of 0 in the layout params means the size comes from measuring.
        // Otherwise the layout values are used as they are. Each new holder overwrites the shared
        // task size.
        if (slayout.height==0 || slayout.width==0) {
            BitmapWorkerTask.thumbnailHeight =vh.thumbnail.getMeasuredHeight();
            BitmapWorkerTask.thumbnailWidth =vh.thumbnail.getMeasuredWidth();
        }
        else{
            BitmapWorkerTask.thumbnailHeight = slayout.height;
            BitmapWorkerTask.thumbnailWidth = slayout.width;
        }
        return vh;
    }

    /**
     * Wraps one inflated row. It records the row's original card background and thumbnail size,
     * and forwards clicks to the adapter's listeners.
     */
    public class VideoViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        public ImageView thumbnail;
        public TextView  title;
        public TextView  description;
        public ImageView moreButton;
        public int       itemId;
        public int       position;
        // As the layout made them, for a holder that a folder row changed.
        Drawable cardBackground;
        int thumbnailWidth, thumbnailHeight;

        public VideoViewHolder(@NonNull View itemView) {
            super(itemView);
            bindViews(itemView);
            // Both the whole row and its card forward clicks, so a tap reaches the listener
            // whichever view receives it.
            itemView.setOnClickListener(this);
        }

        private void bindViews(@NonNull View itemView) {
            CardView v = itemView.findViewById(R.id.card_view);
            thumbnail = itemView.findViewById(R.id.mediaItemThumbnail);
            title = itemView.findViewById(R.id.mediaItemTitle);
            description = itemView.findViewById(R.id.mediaItemDesc);
            moreButton = itemView.findViewById(R.id.item_more);
            // Read before any folder row changes the card, so these are the layout's own values
            // that the video branch restores.
            cardBackground = v.getBackground();
            thumbnailWidth = thumbnail.getLayoutParams().width;
            thumbnailHeight = thumbnail.getLayoutParams().height;
            v.setOnClickListener(this);
            v.setOnLongClickListener(this);
            moreButton.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // Passes no AdapterView, the current adapter position (which can be -1 if the row was
            // just removed), and the clicked view's id as the row id.
            if (itemClickListener != null)
                itemClickListener.onItemClick(null, view, getAdapterPosition(), view.getId());
        }

        @Override
        public boolean onLongClick(View v) {
            if (itemLongClickListener != null) {
                return itemLongClickListener.onItemLongClick(null, v, getAdapterPosition(), v.getId());
            }
            // Without a listener the long press is not consumed.
            return false;
        }
    }
}
