/*
 * Shows the images saved in the app's internal PhotoEditor folder in a three-column grid, and lets
 * the user share or delete the selected ones from the toolbar menu. On each onResume,
 * loadEditedImages either lists the folder into a new EditedImageGridAdapter or, when the
 * Utilities permission check fails, asks for storage permissions once. A granted answer in
 * onRequestPermissionsResult loads the images again. The adapter reports selection changes through
 * onImageClicked, which shows or hides the share and delete items on the menu kept from
 * onCreateOptionsMenu. Ads load only when Utilities reports a store build.
 */
package com.syvarix.gif;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.syvarix.gif.Adapter.EditedImageGridAdapter;
import com.syvarix.gif.Utils.Utilities;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PhotoEditorActivity extends AppCompatActivity implements EditedImageGridAdapter.ImageClickedListener {

    private RecyclerView editedImagesRecyclerView;
    private TextView noImagesMessage;

    private Toolbar toolbar;
    private int columnWidth;
    List<File> editedFiles;
    private EditedImageGridAdapter adapter;
    /**
     * Menu kept from onCreateOptionsMenu; hideMenuItems and onImageClicked toggle its items, so
     * both need the menu to exist first.
     */
    private Menu photoEditorMenu;
    /**
     * Set before the first request and never cleared, so one activity instance asks at most once;
     * after a denial the screen keeps whatever it showed.
     */
    private boolean permissionsAsked;

    private void init() {

        editedImagesRecyclerView = findViewById(R.id.photo_editor_images);
        noImagesMessage = findViewById(R.id.no_edited_images);
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setTitle("Photo Editor Images");

        Drawable upArrow = ContextCompat.getDrawable(this, R.drawable.back_arrow);
        upArrow.setColorFilter(ContextCompat.getColor(this, R.color.colorAccent), PorterDuff.Mode.SRC_ATOP);
        getSupportActionBar().setHomeAsUpIndicator(upArrow);

        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                onBackPressed();

            }
        });

        initializeRecyclerView();


    }


    private void initializeRecyclerView() {

        // Three columns per row, so seven files give rows of 3, 3 and 1.
        GridLayoutManager layoutManager = new GridLayoutManager(this, 3);
        editedImagesRecyclerView.setLayoutManager(layoutManager);

    }

    /**
     * With permission, a folder holding at least one entry fills the grid and hides the message. A
     * missing folder, a plain file at that path or an empty folder shows the message instead.
     * Without permission it only makes its single request.
     */
    private void loadEditedImages() {


        if (Utilities.checkingPermissionsGrantedOrNot(this)) {

            final File albumStorage = new File(getFilesDir() + "/PhotoEditor");

            // listFiles returns null when the path is not a readable directory, so the null check
            // must come before length; subfolders count as entries too.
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

            // Asked once: the resume that follows the answer must not ask again.
            permissionsAsked = true;
            Utilities.requestMultiplePermission(this);

        }


    }

    /**
     * Copies into an ArrayList because Arrays.asList gives a fixed-size view and the adapter takes
     * an ArrayList; the cast holds because editedFiles was just built as one. Each load replaces
     * the adapter.
     */
    private void setEditedImagesAdapter(File files[]) {

        editedFiles = new ArrayList<File>(Arrays.asList(files));

        adapter = new EditedImageGridAdapter(this, (ArrayList<File>) editedFiles, this);
        editedImagesRecyclerView.setAdapter(adapter);


    }

    /**
     * Has the public View-parameter form a layout onClick attribute needs; opens EditImageActivity
     * with from_screen set to 2.
     */
    public void editImage(View view) {

        startActivity(new Intent(this, EditImageActivity.class).putExtra("from_screen", 2));

    }

    /**
     * Turns each selected file into a content URI through the provider authority. That authority
     * must match the app's declared FileProvider, and the provider's paths must cover the folder,
     * or getUriForFile throws IllegalArgumentException. Does nothing without an adapter or a
     * selection.
     */
    private void shareSelectedFiles() {
        if(adapter != null){
            List<File> files = adapter.getSelected();
            if(files != null && files.size()>0) {
                ArrayList<Uri> fileUris =  new ArrayList<Uri>();
                for (File file : files) {
                    fileUris.add(FileProvider.getUriForFile(this, "com.syvarix.gif.provider", file));
                }
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_SEND_MULTIPLE);
                intent.setType("text/plain");
                intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, fileUris);
                // Without this grant the receiving app could not open the content URIs.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                // The second setType replaces "text/plain", so the share goes out as image/jpeg.
                intent.setType("image/jpeg");
                startActivity(intent);
            }
        }
    }

    private void deleteSelectedFiles(){
        if(adapter != null){
            List<File> files = adapter.getSelected();
            if(files != null && files.size()>0) {

                for (File file : files) {
                    file.delete();
                }
                adapter.notifyDataSetChanged();
                Toast.makeText(PhotoEditorActivity.this, "Files deleted", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Nothing in this class shows set_wall_paper again, so it stays hidden on this screen.
     */
    private void hideMenuItems(){
        photoEditorMenu.findItem(R.id.image_share).setVisible(false);
        photoEditorMenu.findItem(R.id.image_delete).setVisible(false);
        photoEditorMenu.findItem(R.id.set_wall_paper).setVisible(false);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_editor);

        init();

        // Utilities.isStoreVersion decides whether ads are requested; the AdView is made visible
        // only in onAdLoaded, so a failed load never shows it.
        if (Utilities.isStoreVersion(this)) {

            final AdView adView = findViewById(R.id.adView);
            AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);
            adView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    adView.setVisibility(View.VISIBLE);
                }
            });

        }


    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.photo_editor_menu_options, menu);
        this.photoEditorMenu = menu;
        // Nothing is selected when the menu is first built, so the selection actions start hidden.
        hideMenuItems();
        return true;
    }

    @Override
    public void onImageClicked(List<File> selected) {
        // Any selected file shows share and delete; an empty selection hides them again.
        if(selected.size()>0){
            photoEditorMenu.findItem(R.id.image_share).setVisible(true);
            photoEditorMenu.findItem(R.id.image_delete).setVisible(true);
        }else{
            photoEditorMenu.findItem(R.id.image_share).setVisible(false);
            photoEditorMenu.findItem(R.id.image_delete).setVisible(false);

        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()){
            case R.id.image_share:
                shareSelectedFiles();
                break;
            case R.id.image_delete :
                // Delete goes to the adapter's deleteSelectedFiles, then all three items are
                // hidden; every item also reaches the superclass.
                if(adapter != null){
                    adapter.deleteSelectedFiles();
                }
                hideMenuItems();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty grantResults means the request was cancelled, which gives the "Please grant
        // permissions" message. Otherwise index 0 is read as write and index 1 as read, so the
        // request must list the permissions in that order. Both must be granted before the images
        // load.
        if (requestCode == 502) {

            boolean writePermission = false;
            boolean readPermission = false;

            if (grantResults.length > 0) {

                writePermission = (grantResults[0] == PackageManager.PERMISSION_GRANTED);
                readPermission = (grantResults[1] == PackageManager.PERMISSION_GRANTED);

                if (writePermission && readPermission) {

                    Toast.makeText(this, "Permission Granted", Toast.LENGTH_LONG).show();
                    loadEditedImages();

                } else {

                    Toast.makeText(this, "Permission Denied", Toast.LENGTH_LONG).show();

                }

            } else {

                Toast.makeText(this, "Please grant permissions", Toast.LENGTH_LONG).show();

            }

        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every return to the screen, so files added to the folder while another screen
        // was in front appear.
        loadEditedImages();
    }
}
