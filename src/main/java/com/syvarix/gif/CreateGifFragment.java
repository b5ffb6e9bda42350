/*
 * Lists the GIFs that the app has saved under the app's private "AnimatedGifs" folder and starts
 * GIF creation from picked images, a picked video or a newly recorded video. Each entry point
 * first checks storage permissions and asks for them if they are missing; the permission result
 * then reloads the list. Pickers report back through onActivityResult: request 501 carries images
 * to MakeGifActivity, and request 1 carries a video URI to VideoTrimmerActivity. The swipe
 * gesture, the permission grant and onResume (when the shared Utilities.isRefresh flag is set) all
 * rebuild the list through showCreatedGifs. onCreateView must run before onActivityCreated,
 * because the listeners use the views it binds.
 */
package com.syvarix.gif;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.syvarix.gif.Adapter.GifRecyclerAdapter;
import com.syvarix.gif.Utils.Utilities;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

import life.knowledge4.videotrimmer.utils.FileUtils;

public class CreateGifFragment extends Fragment {

    /**
     * These views are static, so they can be reached without a fragment reference; each
     * onCreateView overwrites them with the views of the newest instance.
     */
    public static LinearLayout noGifsMessage;
    ImageView oopsImage;
    public static SwipeRefreshLayout swipeRefreshLayout;
    private LinearLayoutManager layoutManager;
    private RecyclerView recyclerView_list;
    private GifRecyclerAdapter adapter;
    private ProgressBar progressBar;
    private ProgressBar progressBarBottom;
    FloatingActionMenu floatingMenu;
    FloatingActionButton selectImagesButton;
    FloatingActionButton selectVideoButton;
    FloatingActionButton recordVideoButton;
    public static TextView tryAgain;
    private View view;


    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Binds every view and sets up the list; the listeners are attached later, in
        // onActivityCreated, after these fields are filled.
        view = inflater.inflate(R.layout.activity_main, container, false);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle("Create GIF");
        progressBar = view.findViewById(R.id.progessbar);
        progressBarBottom = view.findViewById(R.id.progessbar_bottom);
        recyclerView_list = view.findViewById(R.id.news_list);
        swipeRefreshLayout = view.findViewById(R.id.swipeRefreshLayout);
        noGifsMessage = view.findViewById(R.id.oops);
        tryAgain = view.findViewById(R.id.tryAgain);
        layoutManager = new LinearLayoutManager(getActivity());
        recyclerView_list.setLayoutManager(layoutManager);
        // The list's own size does not depend on its items, so the RecyclerView can skip layout
        // passes when the adapter content changes.
        recyclerView_list.setHasFixedSize(true);
        floatingMenu = view.findViewById(R.id.material_design_android_floating_action_menu);
        selectImagesButton = view.findViewById(R.id.select_images);
        selectVideoButton = view.findViewById(R.id.select_video);
        recordVideoButton = view.findViewById(R.id.record_video);
        oopsImage = view.findViewById(R.id.gif_oops);

        // Loads the drawable shown with the empty-state message into oopsImage.
        Glide.with(getActivity())
                .load(R.drawable.oops)
                .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                .crossFade()
                .into(oopsImage);

        // The banner is requested only when Utilities.isStoreVersion is true for this activity,
        // and it is made visible only once an ad has loaded.
        if (Utilities.isStoreVersion(getActivity())) {
            final AdView mAdView = view.findViewById(R.id.adView);
            AdRequest adRequest = new AdRequest.Builder().build();
            mAdView.loadAd(adRequest);
            mAdView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    mAdView.setVisibility(View.VISIBLE);
                }
            });
        }

        return view;
    }

    /**
     * Runtime permissions exist only from API 23 (M); on older releases the method always returns
     * true. From M on, it returns true only if both write and read external storage are granted.
     */
    public boolean checkingPermissionsGrantedOrNot() {
        boolean isPermissionsGranted = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if ((ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
                    && (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)) {
                isPermissionsGranted = true;
            } else {
                isPermissionsGranted = false;
            }
        }
        return isPermissionsGranted;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The first load runs only with permissions already granted; otherwise the permission
        // dialog opens, and its grant callback performs the load.
        if (checkingPermissionsGrantedOrNot()) {
            showCreatedGifs();
        } else {

            requestMultiplePermission();
        }

        swipeRefreshLayout.setColorSchemeResources(R.color.red, R.color.orange, R.color.Dblack, R.color.green, R.color.blue);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The swipe spinner stands in for the centre progress bar during a refresh. If
                // permissions are missing, the spinner is stopped here because showCreatedGifs,
                // which would normally stop it, does not run.
                progressBar.setVisibility(View.GONE);
                if (checkingPermissionsGrantedOrNot()) {
                    showCreatedGifs();
                } else {

                    swipeRefreshLayout.setRefreshing(false);
                    requestMultiplePermission();
                }
            }
        });

        // Opens a content picker for one or more images, tagged with request code 501 so that
        // onActivityResult sends the result to makeGifImage.
        selectImagesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                floatingMenu.close(true);
                if (checkingPermissionsGrantedOrNot()) {
                    Intent intent = new Intent();
                    intent.setType("image/*");
                    intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                    intent.setAction(Intent.ACTION_GET_CONTENT);
                    startActivityForResult(intent, 501);
                } else {
                    requestMultiplePermission();
                }
            }
        });

        // Gallery video pick; pickFromGallery checks permissions again and uses request code 1.
        selectVideoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                floatingMenu.close(true);
                if (checkingPermissionsGrantedOrNot()) {
                    pickFromGallery();
                } else {
                    requestMultiplePermission();
                }
            }
        });

        // Camera recording also uses request code 1, so onActivityResult handles it exactly like a
        // gallery video.
        recordVideoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                floatingMenu.close(true);
                if (checkingPermissionsGrantedOrNot()) {
                    openVideoCapture();
                } else {
                    requestMultiplePermission();
                }
            }
        });
    }

    /**
     * Reads the folder listing on the calling (UI) thread. When the folder is missing, or
     * listFiles returns null or no entries, the list is hidden, the empty message is shown and any
     * running refresh spinner is stopped. Otherwise the adapter is rebuilt from all entries.
     */
    public void showCreatedGifs() {
        noGifsMessage.setVisibility(View.GONE);
        // The path comes from the app's internal files directory, so this folder is private to the
        // app.
        File createdGifPath = new File(getActivity().getFilesDir() + "/AnimatedGifs");
        if (createdGifPath.exists()) {
            File[] files = createdGifPath.listFiles();
            ArrayList<File> fileList = new ArrayList<>();
            // listFiles returns null on an I/O error or when the path is not a directory, so null
            // is treated the same as an empty folder.
            if (files != null && files.length > 0) {
                for (int i = 0; i < files.length; i++) {
                    fileList.add(files[i]);
                }
                if (fileList.size() > 0) {
                    noGifsMessage.setVisibility(View.GONE);
                    swipeRefreshLayout.setVisibility(View.VISIBLE);
                    setCreatedGifsAdapter(fileList);
                } else {
                    swipeRefreshLayout.setVisibility(View.GONE);
                    noGifsMessage.setVisibility(View.VISIBLE);
                    if (swipeRefreshLayout.isRefreshing()) {
                        swipeRefreshLayout.setRefreshing(false);
                    }
                }
            } else {
                swipeRefreshLayout.setVisibility(View.GONE);
                noGifsMessage.setVisibility(View.VISIBLE);
                if (swipeRefreshLayout.isRefreshing()) {
                    swipeRefreshLayout.setRefreshing(false);
                }
            }
        } else {
            swipeRefreshLayout.setVisibility(View.GONE);
            noGifsMessage.setVisibility(View.VISIBLE);
            if (swipeRefreshLayout.isRefreshing()) {
                swipeRefreshLayout.setRefreshing(false);
            }
        }
    }

    /**
     * Requests both storage permissions together under code 502; onRequestPermissionsResult reads
     * them back in this same order (index 0 write, index 1 read).
     */
    private void requestMultiplePermission() {

        // Creating String Array with Permissions.
        requestPermissions(new String[]{
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE}, 502);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only code 502 is handled. An empty result array, which the platform returns when the
        // request is interrupted, leads to the "Please grant permissions" toast.
        if (requestCode == 502) {

            if (grantResults.length > 0) {

                // Indices follow the array order used in requestMultiplePermission; the list
                // reloads only if both are granted.
                boolean writeExternalPermission = grantResults[0] == PackageManager.PERMISSION_GRANTED;
                boolean readExternalPermission = grantResults[1] == PackageManager.PERMISSION_GRANTED;

                if (writeExternalPermission && readExternalPermission) {

                    Toast.makeText(getActivity(), "Permission Granted", Toast.LENGTH_LONG).show();
                    showCreatedGifs();
                } else {

                    Toast.makeText(getActivity(), "Permission Denied", Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(getActivity(), "Please grant permissions", Toast.LENGTH_LONG).show();
            }
        }
    }

    private void setCreatedGifsAdapter(ArrayList<File> fileList) {
        // Reverses the order that listFiles returned, in place, before handing the list to the
        // adapter. A new adapter is built on each load, so the list always matches the folder's
        // current contents.
        Collections.reverse(fileList);
        swipeRefreshLayout.setVisibility(View.VISIBLE);
        // The "device" source tag and the two flags are passed to GifRecyclerAdapter unchanged;
        // their meaning is decided there.
        adapter = new GifRecyclerAdapter(getActivity(), fileList, "device", false, true);
        recyclerView_list.setAdapter(adapter);
        if (swipeRefreshLayout.isRefreshing()) {
            swipeRefreshLayout.setRefreshing(false);
        }
    }

    /**
     * Converts the URIs to strings so they fit into a String ArrayList extra; MakeGifActivity gets
     * them under "uri_list" with mode value 202 under "video_or_images".
     */
    private void makeGifImage(ArrayList<Uri> imageUris) {
        ArrayList<String> uriStrings = new ArrayList<>();
        for (int i = 0; i < imageUris.size(); i++)
            uriStrings.add(imageUris.get(i).toString());

        Intent intent = new Intent(getActivity(), MakeGifActivity.class);
        intent.putExtra("video_or_images", 202);
        intent.putExtra("uri_list", uriStrings);
        startActivity(intent);
    }

    private void pickFromGallery() {
        if (checkingPermissionsGrantedOrNot()) {
            //Create an Intent with action as ACTION_GET_CONTENT
            Intent intent = new Intent();
            // setTypeAndNormalize lowercases the MIME type. CATEGORY_OPENABLE limits the choices
            // to content that can be opened as a stream.
            intent.setTypeAndNormalize("video/*");
            intent.setAction(Intent.ACTION_GET_CONTENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            // Launching the Intent
            startActivityForResult(Intent.createChooser(intent, getString(R.string.label_select_video)), 1);
        } else {
            requestMultiplePermission();
        }
    }

    /**
     * The capture intent carries no output URI, so the recorded video's URI is expected back in
     * the result intent's data.
     */
    private void openVideoCapture() {
        Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        startActivityForResult(intent, 1);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Any result other than RESULT_OK, such as a cancelled picker, only logs and changes
        // nothing.
        if (resultCode == Activity.RESULT_OK) {
            // Code 1 covers both the gallery pick and the camera capture.
            if (requestCode == 1) {
                // Some camera apps report success with no result intent; that counts as no video.
                Uri uri = intent != null ? intent.getData() : null;
                if (uri != null) {
                    // Starting the video trimmer
                    startTrimActivity(uri);
                } else {
                    Toast.makeText(getActivity(), R.string.toast_cannot_retrieve_selected_video, Toast.LENGTH_SHORT).show();
                }
            } else if (requestCode == 501) {
                if (intent != null) {
                    ArrayList<Uri> listOfImages = new ArrayList<>();
                    // ClipData is filled when several images are chosen; for one image, pickers
                    // may set only getData, which is read in the else branch.
                    if (intent.getClipData() != null) {
                        for (int i = 0; i < intent.getClipData().getItemCount(); i++) {
                            listOfImages.add(intent.getClipData().getItemAt(i).getUri());
                        }
                    } else {
                        Uri singleImage = intent.getData();
                        try {
                            listOfImages.add(singleImage);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    makeGifImage(listOfImages);
                } else {
                    Toast.makeText(getActivity(), "please select an image", Toast.LENGTH_SHORT).show();
                }
            }
        } else {
            Log.v("Result Code not OK", "yes");
        }
    }

    private void startTrimActivity(@NonNull Uri uri) {
        Intent intent = new Intent(getActivity(), VideoTrimmerActivity.class);
        // The trimmer gets a file-system path, not a URI, which FileUtils.getPath resolves from
        // the content URI.
        intent.putExtra("EXTRA_VIDEO_PATH", FileUtils.getPath(getActivity(), uri));
        startActivity(intent);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The flag is cleared before reloading, so each time it is set the list reloads only once,
        // on the next resume.
        if (Utilities.isRefresh) {
            Utilities.isRefresh = false;
            if (checkingPermissionsGrantedOrNot()) {
                showCreatedGifs();
            } else {
                requestMultiplePermission();
            }
        }
    }
}
