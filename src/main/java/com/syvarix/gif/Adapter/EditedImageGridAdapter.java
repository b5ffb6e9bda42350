/*
 * Shows image files in a grid, loading each one with Glide, and keeps a separate list of the files
 * that are selected. A tap on a cell adds the file to the selection or removes it, rebinds that
 * cell so its opacity matches, and passes the live selection list to the listener.
 * deleteSelectedFiles deletes each selected file from storage and from the shown list, then
 * empties the selection and redraws every cell.
 */
package com.syvarix.gif.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.syvarix.gif.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/// The grid of edited photos: a tap toggles a photo's selection (shown faded) and reports it.
public class EditedImageGridAdapter extends RecyclerView.Adapter<EditedImageGridAdapter.Holder> {

    public interface ImageClickedListener {
        void onImageClicked(List<File> selected);
    }

    private final Context context;
    private final ArrayList<File> files;
    private final ImageClickedListener listener;
    /**
     * Holds File objects taken from files; contains and remove compare with equals, so any File
     * equal to a listed one counts as selected.
     */
    private final List<File> selected = new ArrayList<>();

    public EditedImageGridAdapter(Context context, ArrayList<File> files, ImageClickedListener listener) {
        this.context = context;
        this.files = files;
        this.listener = listener;
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(context).inflate(R.layout.edited_image_item, parent, false));
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        File file = files.get(position);
        Glide.with(context).load(file).centerCrop().into(holder.image);
        // An alpha of 100 out of 255 fades a selected cell; unselected cells are set back to 255
        // because holders are reused between rows.
        holder.image.setImageAlpha(selected.contains(file) ? 100 : 255);
    }

    @Override
    public int getItemCount() {
        return files.size();
    }

    public List<File> getSelected() {
        // Returns the live list, not a copy, so later taps and deleteSelectedFiles change what the
        // caller holds.
        return selected;
    }

    /**
     * Files are removed by object rather than by index, so the order of selection does not matter;
     * the whole grid is then rebound because many positions may have shifted.
     */
    public void deleteSelectedFiles() {
        for (File file : selected) {
            file.delete();
            files.remove(file);
        }
        selected.clear();
        notifyDataSetChanged();
    }

    class Holder extends RecyclerView.ViewHolder implements View.OnClickListener {
        final ImageView image;

        Holder(View view) {
            super(view);
            image = (ImageView) view;
            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            File file = files.get(getAdapterPosition());
            // remove returns false when the file was not selected, so one call both unselects a
            // file and tells when it must be added instead.
            if (!selected.remove(file)) {
                selected.add(file);
            }
            notifyItemChanged(getAdapterPosition());
            // The listener gets the same list object that getSelected returns, after it has been
            // updated.
            listener.onImageClicked(selected);
        }
    }
}
