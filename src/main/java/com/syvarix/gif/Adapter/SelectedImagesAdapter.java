/*
 * Shows a list of bitmaps, one per row, and passes Edit and Remove taps to a listener together
 * with the bitmap and its current position. The adapter never changes images itself: the listener
 * makes the edits and removals on the shared list and has to notify the adapter afterwards, or the
 * rows will no longer match the list.
 */
package com.syvarix.gif.Adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.syvarix.gif.R;

import java.util.ArrayList;

/// The thumbnail strip of MakeGifActivity: each frame with its Edit and Remove buttons.
public class SelectedImagesAdapter extends RecyclerView.Adapter<SelectedImagesAdapter.Holder> {

    public interface RemoveClickedListener {
        void editImage(Bitmap bitmap, int position);

        void removeImage(Bitmap bitmap, int position);
    }

    private final Context context;
    private final RemoveClickedListener listener;
    /**
     * The caller's list, kept without copying; binding reads it directly, so changes to it show
     * after a notify.
     */
    private final ArrayList<Bitmap> images;

    public SelectedImagesAdapter(Context context, RemoveClickedListener listener, ArrayList<Bitmap> images) {
        this.context = context;
        this.listener = listener;
        this.images = images;
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(context).inflate(R.layout.selected_image_item, parent, false));
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        // The bitmap is set on every bind because holders are reused for other frames.
        holder.image.setImageBitmap(images.get(position));
    }

    @Override
    public int getItemCount() {
        return images.size();
    }

    class Holder extends RecyclerView.ViewHolder implements View.OnClickListener {
        final ImageView image;

        Holder(View view) {
            super(view);
            image = view.findViewById(R.id.frame_image);
            // Only the two buttons are clickable, and both share this holder as their listener.
            view.findViewById(R.id.edit_frame).setOnClickListener(this);
            view.findViewById(R.id.remove_frame).setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // The position is read at click time, so it reflects earlier removals as long as the
            // listener notified the adapter of them.
            int position = getAdapterPosition();
            if (view.getId() == R.id.edit_frame) {
                listener.editImage(images.get(position), position);
            } else {
                listener.removeImage(images.get(position), position);
            }
        }
    }
}
