/*
 * Lists the app's internal PhotoEditor folder into a three-column grid on every onResume, and
 * offers share and delete through a contextual action mode. The adapter reports selection through
 * onImageClicked, which starts the action mode while anything is selected and finishes it when the
 * selection empties. The fragment requests storage permissions itself, at most once per instance,
 * and a granted answer loads the images. The floating button opens EditImageActivity.
 */
package com.syvarix.gif;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.syvarix.gif.Adapter.EditedImageGridAdapter;
import com.syvarix.gif.Utils.Utilities;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PhotoEditorFragment extends Fragment implements EditedImageGridAdapter.ImageClickedListener, View.OnClickListener {

    FloatingActionButton editFab;
    private RecyclerView editedImagesRecyclerView;
    private TextView noImagesMessage;

    private Toolbar toolbar;
    private int columnWidth;
    List<File> editedFiles;
    private EditedImageGridAdapter adapter;
    private Menu photoEditorMenu;
    /**
     * Current contextual mode, or null when none is showing; onDestroyActionMode clears it, so
     * onImageClicked never finishes a mode that has already ended.
     */
    private ActionMode mActionMode;
    /**
     * Root view from onCreateView; init finds the child views through it, so it must be set first.
     */
    private View view;
    private boolean permissionsAsked;


    /**
     * Shows the same menu resource as a contextual bar; each handled action ends the mode, which
     * runs onDestroyActionMode.
     */
    private ActionMode.Callback callback = new ActionMode.Callback() {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.getMenuInflater().inflate(R.menu.photo_editor_menu_options, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // false: the menu needs no refresh after it is created.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            switch (item.getItemId()) {
                case R.id.image_delete:
                    if (adapter != null) {
                        adapter.deleteSelectedFiles();
                    }
                    mode.finish();
                    return true;
                case R.id.image_share:
                    shareSelectedFiles();
                    mode.finish();
                    return true;
                default:
                    // Items this switch does not know are reported as not handled.
                    return false;
            }
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            mActionMode = null;

        }
    };


    private void init() {

        editedImagesRecyclerView = view.findViewById(R.id.photo_editor_images);
        noImagesMessage = view.findViewById(R.id.no_edited_images);
        editFab = view.findViewById(R.id.edit_photo_fab);
        editFab.setOnClickListener(this);
        initializeRecyclerView();


    }


    private void initializeRecyclerView() {

        // Three columns per row, so seven files give rows of 3, 3 and 1.
        GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), 3);
        editedImagesRecyclerView.setLayoutManager(layoutManager);

    }

    /**
     * With permission, a folder holding at least one entry fills the grid and hides the message,
     * while a missing, unreadable or empty folder shows the message. Without permission it only
     * makes its single request.
     */
    private void loadEditedImages() {


        if (Utilities.checkingPermissionsGrantedOrNot(getActivity())) {

            final File albumStorage = new File(getActivity().getFilesDir() + "/PhotoEditor");

            // listFiles is null for a path that is not a readable directory, so that check comes
            // before length.
            if (albumStorage.isDirectory() && albumStorage.listFiles() != null && albumStorage.listFiles().length > 0) {

                setEditedImagesAdapter(albumStorage.listFiles());
                editedImagesRecyclerView.setVisibility(View.VISIBLE);
                noImagesMessage.setVisibility(View.GONE);


            } else {

                editedImagesRecyclerView.setVisibility(View.GONE);
                noImagesMessage.setVisibility(View.VISIBLE);
                Log.v("No Images", "Found");

            }

        } else if (!permissionsAsked) {

            // Asked once: the resume that follows the answer must not ask again. The fragment
            // asks itself, so that the answer comes to its onRequestPermissionsResult.
            permissionsAsked = true;
            requestPermissions(new String[]{
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE}, 502);

        }


    }

    private void setEditedImagesAdapter(File files[]) {

        // Copies into an ArrayList because Arrays.asList is fixed-size and the adapter takes an
        // ArrayList; each load builds a new adapter.
        editedFiles = new ArrayList<File>(Arrays.asList(files));

        adapter = new EditedImageGridAdapter(getActivity(), (ArrayList<File>) editedFiles, this);
        editedImagesRecyclerView.setAdapter(adapter);


    }

    /**
     * The authority must match the app's declared FileProvider, whose paths cover the folder, or
     * getUriForFile throws IllegalArgumentException. The read grant lets the target app open the
     * URIs, and the second setType leaves image/jpeg as the type.
     */
    private void shareSelectedFiles() {
        if (adapter != null) {
            List<File> files = adapter.getSelected();
            if (files != null && files.size() > 0) {
                ArrayList<Uri> fileUris = new ArrayList<Uri>();
                for (File file : files) {
                    fileUris.add(FileProvider.getUriForFile(getActivity(), "com.syvarix.gif.provider", file));
                }
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_SEND_MULTIPLE);
                intent.setType("text/plain");
                intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, fileUris);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.setType("image/jpeg");
                startActivity(intent);
            }
        }
    }

    private void deleteSelectedFiles() {
        if (adapter != null) {
            List<File> files = adapter.getSelected();
            if (files != null && files.size() > 0) {

                for (File file : files) {
                    file.delete();
                }
                adapter.notifyDataSetChanged();
                Toast.makeText(getActivity(), "Files deleted", Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated without attaching, as onCreateView must return the view unattached, and stored
        // before init reads it; setting the title needs a host that is an AppCompatActivity with a
        // support action bar.
        view = inflater.inflate(R.layout.fragment_photo_editor_layout, container, false);

        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle("Photo Editor");

        init();

        return view;
    }

    @Override
    public void onImageClicked(List<File> selected) {
        // Finishing the mode runs onDestroyActionMode, which resets mActionMode to null.
        if (selected.size() > 0) {
            mActionMode = ((AppCompatActivity) getActivity()).startSupportActionMode(callback);

        } else {
            if (mActionMode != null) {
                mActionMode.finish();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 502 is the code that loadEditedImages asks with. A fragment only gets this callback
        // for requests it made itself, as that one is.
        if (requestCode == 502) {

            boolean writePermission = false;
            boolean readPermission = false;

            // Empty results mean the request was cancelled. Index 0 is write and index 1 is read,
            // matching the order loadEditedImages requests them in, and both must be granted
            // before loading.
            if (grantResults.length > 0) {

                writePermission = (grantResults[0] == PackageManager.PERMISSION_GRANTED);
                readPermission = (grantResults[1] == PackageManager.PERMISSION_GRANTED);

                if (writePermission && readPermission) {

                    Toast.makeText(getActivity(), "Permission Granted", Toast.LENGTH_LONG).show();
                    loadEditedImages();

                } else {

                    Toast.makeText(getActivity(), "Permission Denied", Toast.LENGTH_LONG).show();

                }

            } else {

                Toast.makeText(getActivity(), "Please grant permissions", Toast.LENGTH_LONG).show();

            }

        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so files added to the folder while another screen was in front
        // show up.
        loadEditedImages();
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        // Only the floating edit button registers this listener; it opens EditImageActivity with
        // from_screen set to 2.
        if (id == R.id.edit_photo_fab) {
            startActivity(new Intent(getActivity(), EditImageActivity.class).putExtra("from_screen", 2));

        }
    }
}
