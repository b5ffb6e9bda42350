/*
 * Binds one gif_row layout to either of two sources: a list of local files, or a list of Giphy
 * item maps. Whether files is non-null decides the mode, and it is checked again in getItemCount,
 * in binding and in click handling. Every row button goes through Holder.onClick to onFileClick or
 * onNetworkClick with the row's current adapter position. Network rows ask Dbhelp for their
 * favourite state on each bind, so a favourite change only needs a rebind to update the button
 * text. Removing the last row shows an empty-state view held in a static field of
 * CreateGifFragment or TrendingFragment.
 */
package com.syvarix.gif.Adapter;

import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.syvarix.gif.CreateGifFragment;
import com.syvarix.gif.DownloadShareTask;
import com.syvarix.gif.R;
import com.syvarix.gif.TrendingFragment;
import com.syvarix.gif.Utils.Dbhelp;
import com.syvarix.gif.Utils.Utilities;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * GIF rows. "device" rows are files (Share, WhatsApp, Facebook, and Delete for created GIFs);
 * "network" rows are Giphy items, maps with "id" and "title" (Favourite, Download, Share,
 * WhatsApp, Facebook, which download the GIF under its id first).
 */
public class GifRecyclerAdapter extends RecyclerView.Adapter<GifRecyclerAdapter.Holder> {
    private final FragmentActivity activity;
    private final Dbhelp dbHelper;
    /**
     * Stays null when the file constructor is used; it is read only when files is null.
     */
    private final ArrayList<Object> items;
    private final boolean isFavorite;
    /**
     * Non-null only when the file constructor was used; null puts the adapter in network mode.
     */
    private ArrayList<File> files;
    /**
     * Set only by the file constructor, so network rows always keep Delete hidden.
     */
    private boolean isCreated;

    public GifRecyclerAdapter(FragmentActivity activity, ArrayList<File> files, String kind, boolean isFavorite, boolean isCreated) {
        // Chains to the network constructor with no items; files is set right after, which
        // switches the adapter to file mode.
        this(activity, kind, null, isFavorite);
        this.files = files;
        this.isCreated = isCreated;
    }

    public GifRecyclerAdapter(FragmentActivity activity, String kind, ArrayList<Object> items, boolean isFavorite) {
        this.activity = activity;
        this.items = items;
        this.isFavorite = isFavorite;
        dbHelper = new Dbhelp(activity);
    }

    /**
     * Appends a page at the end and notifies only the new range; for example, 25 items followed by
     * 25 more gives notifyItemRangeInserted(25, 25). It needs items to be non-null, so it applies
     * to network mode only.
     */
    public void addPageNationData(ArrayList<Object> newItems) {
        int start = items.size();
        items.addAll(newItems);
        notifyItemRangeInserted(start, newItems.size());
    }

    @Override
    public int getItemCount() {
        // File mode takes priority whenever files is set.
        return files != null ? files.size() : items.size();
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(activity).inflate(R.layout.gif_row, parent, false));
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        // Visibility is set on every bind because a recycled holder may come from a row in the
        // other state.
        holder.favourite.setVisibility(files == null ? View.VISIBLE : View.GONE);
        holder.download.setVisibility(files == null ? View.VISIBLE : View.GONE);
        holder.delete.setVisibility(isCreated ? View.VISIBLE : View.GONE);
        if (files != null) {
            holder.title.setText(files.get(position).getName());
            Glide.with(activity).load(files.get(position)).into(holder.gif);
        } else {
            HashMap<?, ?> item = (HashMap<?, ?>) items.get(position);
            String id = (String) item.get("id");
            holder.title.setText((String) item.get("title"));
            // The label reflects the database at bind time, so notifyItemChanged is enough to flip
            // it after a change.
            holder.favourite.setText(dbHelper.CheckIsInFavoriteOrNot(id) ? "Unfavourite" : "Favourite");
            // The GIF URL is built from the item's id; DiskCacheStrategy.SOURCE keeps the
            // downloaded original in Glide's disk cache.
            Glide.with(activity)
                    .load("https://media3.giphy.com/media/" + id + "/giphy.gif")
                    .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                    .into(holder.gif);
        }
    }

    private void onFileClick(int viewId, int position) {
        File file = files.get(position);
        // Delete removes the file from disk, then from the list by position, and notifies that
        // single removal.
        if (viewId == R.id.delete) {
            file.delete();
            files.remove(position);
            notifyItemRemoved(position);
            if (files.isEmpty()) {
                // Shown only once the last created GIF has been deleted.
                CreateGifFragment.noGifsMessage.setVisibility(View.VISIBLE);
            }
            return;
        }
        // Other apps receive a FileProvider content URI under the com.syvarix.gif.provider
        // authority; the read-grant flag lets them open it.
        Uri fileUri = FileProvider.getUriForFile(activity, "com.syvarix.gif.provider", file);
        if (viewId == R.id.share) {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("image/gif");
            intent.putExtra(Intent.EXTRA_STREAM, fileUri);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            activity.startActivity(Intent.createChooser(intent, "Share with..."));
        } else if (viewId == R.id.whatsapp) {
            Utilities.shareWithWhatsApp(activity, fileUri);
        } else {
            Utilities.shareWithFacebook(activity, fileUri);
        }
    }

    private void onNetworkClick(int viewId, int position) {
        HashMap<?, ?> item = (HashMap<?, ?>) items.get(position);
        String id = (String) item.get("id");
        if (viewId != R.id.favourite) {
            // Turns the button id into the action name passed to DownloadShareTask; any id other
            // than download, share or whatsapp becomes FacebookShare.
            String action = viewId == R.id.download ? "download" : viewId == R.id.share ? "share"
                    : viewId == R.id.whatsapp ? "WhatsAppShare" : "FacebookShare";
            new DownloadShareTask(activity, action, id, id).execute();
        } else if (!dbHelper.CheckIsInFavoriteOrNot(id)) {
            dbHelper.uploadDataToFAVORITE(id, (String) item.get("title"));
            notifyItemChanged(position);
        } else {
            dbHelper.deleteStoredFavoriteItem(id);
            // Outside the favourites list the row stays and only its label changes.
            if (!isFavorite) {
                notifyItemChanged(position);
                return;
            }
            // The favourites list drops the row and shows the empty view once none are left.
            items.remove(position);
            notifyItemRemoved(position);
            if (items.isEmpty()) {
                TrendingFragment.oops.setVisibility(View.VISIBLE);
            }
        }
    }

    class Holder extends RecyclerView.ViewHolder implements View.OnClickListener {
        ImageView gif;
        TextView title;
        Button favourite, download, delete;

        Holder(View view) {
            super(view);
            gif = view.findViewById(R.id.gif_image);
            title = view.findViewById(R.id.title);
            favourite = view.findViewById(R.id.favourite);
            download = view.findViewById(R.id.download);
            delete = view.findViewById(R.id.delete);
            // All six buttons share this holder as their listener, and onClick tells them apart by
            // view id; hidden buttons cannot be tapped.
            for (int id : new int[]{R.id.favourite, R.id.download, R.id.share, R.id.whatsapp, R.id.facebook, R.id.delete}) {
                view.findViewById(id).setOnClickListener(this);
            }
        }

        @Override
        public void onClick(View view) {
            // A row that is being removed has no position any more.
            if (getAdapterPosition() == RecyclerView.NO_POSITION) {
                return;
            }
            // The mode is checked again at click time, with the same files-null test used when
            // binding.
            if (files != null) {
                onFileClick(view.getId(), getAdapterPosition());
            } else {
                onNetworkClick(view.getId(), getAdapterPosition());
            }
        }
    }
}
