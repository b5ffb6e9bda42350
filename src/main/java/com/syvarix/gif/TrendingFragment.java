/*
 * Shows a scrolling list of GIF items in one of four modes chosen by the "Type" argument: GIF
 * files found on the device, stored favourites, or trending GIFs or stickers fetched from GIPHY.
 * onCreateView binds the views and sets up ads, then calls getDataInit to pick the source for the
 * mode; pull-to-refresh calls getDataInit again. In the network modes, results are also written to
 * the local database, so getDataInit can show them when there is no connection. Near the end of
 * the list, a scroll listener raises pageNumber and calls Pagenation, which hands the next 50
 * items to the current adapter. Device mode goes through a storage permission check and then a
 * background task that scans the app's files directory into the shared static fileList.
 */
package com.syvarix.gif;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.giphy.sdk.core.models.Media;
import com.giphy.sdk.core.models.enums.MediaType;
import com.giphy.sdk.core.network.api.CompletionHandler;
import com.giphy.sdk.core.network.api.GPHApi;
import com.giphy.sdk.core.network.api.GPHApiClient;
import com.giphy.sdk.core.network.response.ListMediaResponse;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.syvarix.gif.Adapter.GifRecyclerAdapter;
import com.syvarix.gif.Utils.Dbhelp;
import com.syvarix.gif.Utils.Utilities;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class TrendingFragment extends Fragment {
    View rootView;
    public static final int NUMBER_OF_ADS = 10;
    /**
     * The network load fills this with maps holding "id" and "title". Each full load replaces it
     * with a new list.
     */
    private ArrayList<Object> mediaArrayList;
    private GPHApi client;
    private ProgressBar progressBar, progressBarBottom;
    private RecyclerView recyclerView_list;
    private AdLoader adLoader;
    private GifRecyclerAdapter adapter;
    private LinearLayoutManager layoutManager;
    /**
     * The scroll listener refreshes all three from the layout manager on every scroll event: child
     * views on screen, items in the adapter, and the position of the first visible item. The
     * paging test uses all three.
     */
    private int pastVisibleItems, visibleItemsCount, totalItemsCount;
    /**
     * Page of trending results last requested. It starts at 1 for the initial load, and each
     * paging request raises it before Pagenation reads it to compute the offset.
     */
    private int pageNumber = 1;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Static, so it points at the empty-state view of whichever instance ran onCreateView last.
     */
    public static LinearLayout oops;
    /**
     * Starts true, so no page is requested until the first scroll down sees the item count grow
     * past previousTotal. It is set true again whenever a page request starts.
     */
    private boolean isLoading = true;
    ImageView oopsImage;
    private AdView adView;
    /**
     * Item count recorded when isLoading was last cleared. A page request counts as done once the
     * adapter holds more items than this.
     */
    private int previousTotal = 0;
    private FloatingActionButton fabMoveTop;
    public static int REQUEST_PERMISSIONS = 1;
    boolean permissionGranted;
    /**
     * Static and never emptied in this class, so GIFs found by earlier scans stay listed across
     * refreshes and fragment instances. getfile adds to it and Filelist_Asyn shows it.
     */
    public static ArrayList<File> fileList = new ArrayList<>();
    File filesDir;
    Dbhelp dbHelper;
    private List<UnifiedNativeAd> mNativeAds = new ArrayList<>();

    @Override
    @Nullable
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // getArguments() must be non-null and hold a non-null "Type" string, since every branch
        // here and in the listeners reads it. Values are compared ignoring case: "device_gif",
        // "favorite" and "gif", and any other value is treated as stickers for the network
        // requests.
        rootView = inflater.inflate(R.layout.trending_layout, container, false);
        if (getArguments().getString("Type").equalsIgnoreCase("device_gif")) {
            ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle("Local Gifs");
        } else if (getArguments().getString("Type").equalsIgnoreCase("favorite")) {
            ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle("Favourites");
        } else {
            ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle("Trending");
        }

        swipeRefreshLayout = rootView.findViewById(R.id.swipeRefreshLayout);
        fabMoveTop = rootView.findViewById(R.id.fabMoveTop);
        progressBar = rootView.findViewById(R.id.progessbar);
        progressBarBottom = rootView.findViewById(R.id.progessbar_bottom);
        recyclerView_list = rootView.findViewById(R.id.news_list);
        layoutManager = new LinearLayoutManager(getActivity());
        recyclerView_list.setLayoutManager(layoutManager);
        recyclerView_list.setHasFixedSize(true);
        oops = rootView.findViewById(R.id.oops);
        oopsImage = rootView.findViewById(R.id.gif_oops);
        // DiskCacheStrategy.SOURCE keeps the undecoded original drawable in Glide's disk cache.
        Glide.with(getActivity())
                .load(R.drawable.oops)
                .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                .crossFade()
                .into(oopsImage);
        // The banner is only made visible from onAdLoaded, so it appears once an ad has arrived.
        // Outside the store build no banner ad is requested.
        if (Utilities.isStoreVersion(getActivity())) {
            adView = rootView.findViewById(R.id.adView);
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
        // These three must be set before getDataInit runs. It uses filesDir for the device scan,
        // client for GIPHY requests and dbHelper for favourites and offline rows.
        filesDir = new File(getActivity().getFilesDir().getAbsolutePath());
        client = new GPHApiClient(getActivity().getResources().getString(R.string.GiphyApiKey));
        dbHelper = new Dbhelp(getActivity().getApplicationContext());
        getDataInit();


        swipeRefreshLayout.setColorSchemeResources(R.color.red, R.color.orange, R.color.Dblack, R.color.green, R.color.blue);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The refresh spinner replaces the centre progress bar, so both the empty state
                // and the bar are cleared before reloading through the same path as the first
                // load.
                oops.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);
                getDataInit();
            }
        });

        recyclerView_list.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                visibleItemsCount = layoutManager.getChildCount();
                totalItemsCount = layoutManager.getItemCount();
                pastVisibleItems = layoutManager.findFirstVisibleItemPosition();
                // Scrolling down hides the jump-to-top button and scrolling up shows it. When the
                // first visible position is 0 it is hidden, even right after scrolling up.
                if (dy > 0) {
                    if (fabMoveTop.isShown()) {
                        fabMoveTop.hide();
                    }
                } else if (dy < 0) {
                    if (!fabMoveTop.isShown()) {
                        fabMoveTop.show();
                    }
                }
                if (pastVisibleItems == 0) {
                    fabMoveTop.hide();
                }
                if (dy > 0) //check for scroll down
                {
                    // Once a requested page has arrived, the adapter count exceeds previousTotal.
                    // That clears isLoading and records the new count as the baseline for the next
                    // request.
                    if (isLoading) {
                        if (totalItemsCount > previousTotal) {
                            isLoading = false;
                            previousTotal = totalItemsCount;
                        }
                    }
                    if (getArguments().getString("Type").equalsIgnoreCase("device_gif") || getArguments().getString("Type").equalsIgnoreCase("favorite")) {
                        // for Local Device Gifs and Favourites: no further pages
                    } else {
                        // Items left beyond the screen are compared with the first visible
                        // position plus 20. Example: with 50 items and 5 visible, 45 <= first + 20
                        // holds from first visible position 25 onward. At that point page 2 is
                        // requested, and isLoading blocks further requests until the count grows.
                        if (!isLoading && (totalItemsCount - visibleItemsCount) <= (pastVisibleItems + 20)) {
                            pageNumber = pageNumber + 1;
                            isLoading = true;
                            Pagenation();
                        }
                    }
                }
            }
        });

        fabMoveTop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Scrolls back to position 0, where the scroll listener hides the button.
                layoutManager.smoothScrollToPosition(recyclerView_list, null, 0);
            }
        });
        // Static counter, incremented each time this view is created in any build. In the store
        // build the fifth creation resets it to 0 and loads an interstitial, so one is attempted
        // on every fifth view.
        Utilities.fullAdCount++;
        if (Utilities.isStoreVersion(getActivity())) {
            if (Utilities.fullAdCount >= 5) {
                Utilities.fullAdCount = 0;
                final InterstitialAd interstitialAd = new InterstitialAd(getActivity());
                interstitialAd.setAdUnitId(getResources().getString(R.string.fullscreen_ad));
                AdRequest adRequest = new AdRequest.Builder().build();
                interstitialAd.loadAd(adRequest);
                interstitialAd.setAdListener(new AdListener() {
                    @Override
                    public void onAdLoaded() {
                        super.onAdLoaded();
                        // The interstitial is shown the moment it finishes loading. A failed load
                        // shows nothing.
                        interstitialAd.show();
                    }

                    @Override
                    public void onAdFailedToLoad(int errorCode) {
                        super.onAdFailedToLoad(errorCode);
                    }

                    @Override
                    public void onAdClosed() {
                        super.onAdClosed();
                    }
                });
            }
        }

        return rootView;
    }


    /**
     * Fetches the first 50 trending items for the current type, stores them as the offline
     * fallback, and shows them in a new adapter. The new adapter drops any pages Pagenation added
     * earlier.
     */
    private void getDataFromServerNetwork() {

        // During pull-to-refresh the refresh spinner is already showing, so the centre progress
        // bar appears only for other loads.
        if (!swipeRefreshLayout.isRefreshing()) {

            progressBar.setVisibility(View.VISIBLE);
        }
        oops.setVisibility(View.GONE);
        MediaType mediaType;
        if (getArguments().getString("Type").equalsIgnoreCase("gif")) {
            mediaType = MediaType.gif;
        } else {
            mediaType = MediaType.sticker;
        }

        // A fresh list on each call, so results never mix with an earlier load.
        mediaArrayList = new ArrayList<Object>();
        client.trending(mediaType, 50, null, null, new CompletionHandler<ListMediaResponse>() {
            @Override
            public void onComplete(ListMediaResponse result, Throwable e) {

                if (result != null) {

                    if (result.getData() != null) {
                        // Stored rows for this media type are cleared only when a response has
                        // arrived. After it they hold only that response's items, which serve as
                        // the offline fallback; a failed request leaves them as they were.
                        if (getArguments().getString("Type").equalsIgnoreCase("gif")) {
                            dbHelper.deleteAllStoredGIFs();
                        } else {
                            dbHelper.deleteAllStoredSTICKERs();
                        }
                        // Each item is written both to the database and, as an id/title map, to
                        // the list the adapter shows, in the order of the response.
                        for (Media item : result.getData()) {
                            HashMap<String, Object> map = new HashMap<String, Object>();
                            map.put("id", item.getId());
                            map.put("title", item.getTitle());
                            if (getArguments().getString("Type").equalsIgnoreCase("gif")) {
                                dbHelper.uploadDataToGif(item.getId(), item.getTitle());
                            } else {
                                dbHelper.uploadDataToSTICKER(item.getId(), item.getTitle());
                            }
                            mediaArrayList.add(map);
                        }
                        if (mediaArrayList == null)
                            return;
                        adapter = new GifRecyclerAdapter(getActivity(), "network",mediaArrayList, false);
                        recyclerView_list.setAdapter(adapter);
                    } else {
                        // A response without data only logs. Any previous adapter stays on screen
                        // and the empty state stays hidden.
                        Log.e("giphy error", "No results found");
                    }

                } else {
                    // The request failed: the empty state shows.
                    oops.setVisibility(View.VISIBLE);
                }
                // The spinners stop whether or not the request succeeded.
                swipeRefreshLayout.setRefreshing(false);

                progressBar.setVisibility(View.GONE);
            }
        });
    }


    /**
     * Chooses the source for the current type and starts the load. It runs from onCreateView and
     * again on every pull-to-refresh.
     */
    private void getDataInit() {
        oops.setVisibility(View.GONE);

         if (getArguments().getString("Type").equalsIgnoreCase("device_gif")){

            // The scan starts here, not silently, only if the storage permission is already
            // granted; otherwise the user is asked first.
            fn_permission(false);

        }else if (getArguments().getString("Type").equalsIgnoreCase("favorite")) {
            // Favourites come only from the database and need no network. A null or empty result
            // shows the empty state.
            mediaArrayList = dbHelper.getStoredFAVORITE();

            if (mediaArrayList == null || mediaArrayList.isEmpty()){

                oops.setVisibility(View.VISIBLE);

            }else {

                adapter = new GifRecyclerAdapter(getActivity(), "network",mediaArrayList, true);
                recyclerView_list.setAdapter(adapter);
            }
            swipeRefreshLayout.setRefreshing(false);

        } else {

            // With no connection, the GIF and sticker modes show rows saved by the last network
            // load that returned data. If none were saved, the empty state shows.
            if (Utilities.isNetworkConnected(getActivity())) {
                getDataFromServerNetwork();
            } else {
                swipeRefreshLayout.setRefreshing(false);
                if (getArguments().getString("Type").equalsIgnoreCase("gif")) {
                    mediaArrayList = dbHelper.getStoredGIF();

                    if (mediaArrayList == null || mediaArrayList.isEmpty()){

                        oops.setVisibility(View.VISIBLE);

                    }else {

                        adapter = new GifRecyclerAdapter(getActivity(),"network" ,mediaArrayList, false);
                        recyclerView_list.setAdapter(adapter);
                    }

                } else {
                    mediaArrayList = dbHelper.getStoredSticker();

                    if (mediaArrayList == null || mediaArrayList.isEmpty()){

                        oops.setVisibility(View.VISIBLE);

                    }else {

                        adapter = new GifRecyclerAdapter(getActivity(), "network", mediaArrayList, false);
                        recyclerView_list.setAdapter(adapter);
                    }

                }
            }
        }
    }

    /**
     * Returns the attached context, or throws IllegalStateException when the fragment has none,
     * instead of returning null as getContext does.
     */
    private Context getRequireContext() {
        Context context = getContext();
        if (context == null) {
            throw new IllegalStateException("Fragment " + this + " not attached to a context.");
        }
        return context;
    }


    /**
     * Starts the device scan when READ_EXTERNAL_STORAGE is granted. The loading argument becomes
     * the task's silent flag, so true keeps the centre progress bar hidden.
     */
    private void fn_permission(boolean loading) {

        if ((ContextCompat.checkSelfPermission(getActivity().getApplicationContext(),
                Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)) {

            // When the system says a rationale is due, a dialog explains the need first. Its OK
            // button re-checks the permission and either requests it or starts a non-silent scan;
            // Cancel only closes the dialog.
            if ((ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE))) {
                showMessageOKCancel("Read Storage Permission required for this app", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (ContextCompat.checkSelfPermission(getActivity().getApplicationContext(),
                                Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                            ActivityCompat.requestPermissions(getActivity(),
                                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_PERMISSIONS);
                        } else {
                            permissionGranted = true;
                            new Filelist_Asyn(false).execute();

                        }
                    }
                });
                return;
            }
            // The request is made on the activity, so the user's answer goes to the activity's
            // onRequestPermissionsResult rather than to this method.
            ActivityCompat.requestPermissions(getActivity(),
                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                    REQUEST_PERMISSIONS);
        } else {

            new Filelist_Asyn(loading).execute();

        }
    }

    /**
     * Runs getfile off the main thread. Then, on the main thread, it shows the collected fileList
     * or the empty state and stops both spinners.
     */
    private class Filelist_Asyn extends AsyncTask<Void, Void, Void> {

        boolean silent = false;

        public Filelist_Asyn(boolean silent) {
            this.silent = silent;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            getfile(filesDir);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            if ((fileList != null)
                    && !(fileList.isEmpty())) {
                oops.setVisibility(View.GONE);
                adapter = new GifRecyclerAdapter(getActivity(), fileList, "device", false, false);
                recyclerView_list.setAdapter(adapter);
            } else {
                oops.setVisibility(View.VISIBLE);
            }
            if (progressBar != null) {
                progressBar.setVisibility(View.GONE);
            }
            if (swipeRefreshLayout != null)
                swipeRefreshLayout.setRefreshing(false);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // A silent scan leaves the centre bar hidden, and a scan started by pull-to-refresh
            // relies on the refresh spinner instead.
            if ((!silent)) {
                if ((progressBar != null) && (!swipeRefreshLayout.isRefreshing())) {
                    progressBar.setVisibility(View.VISIBLE);
                }

            }
        }
    }

    /**
     * Walks dir depth first and adds each file whose name ends in lowercase ".gif" to the static
     * fileList, skipping any name already present, then returns that same list. Example: a/cat.gif
     * and b/cat.gif give one entry, the first one reached; photo.GIF is not added.
     */
    public ArrayList<File> getfile(File dir) {

        // listFiles returns null for a path that is not a readable directory, and the check below
        // treats that like an empty folder.
        File listFile[] = dir.listFiles();
        if (listFile != null && listFile.length > 0) {
            for (int i = 0; i < listFile.length; i++) {
                if (listFile[i].isDirectory()) {
                    getfile(listFile[i]);
                } else {
                    if (listFile[i].getName().endsWith(".gif")) {
                        boolean alreadyListed = false;
                        // The duplicate test compares file names only, not paths, and scans the
                        // whole list for each candidate.
                        for (int j = 0; j < fileList.size(); j++) {
                            if (fileList.get(j).getName().equals(listFile[i].getName())) {
                                alreadyListed = true;
                            }
                        }
                        if (!alreadyListed) {
                            fileList.add(listFile[i]);
                        }
                    }
                }
            }
        }
        return fileList;
    }


    /**
     * The dialog cannot be cancelled, so it closes only through OK, which runs okListener, or
     * Cancel, which has no action.
     */
    public void showMessageOKCancel(String message, DialogInterface.OnClickListener okListener) {
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.app_name)
                .setIcon(R.drawable.ic_launcher)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton("OK", okListener)
                .setNegativeButton("Cancel", null)
                .create()
                .show();
    }






    /**
     * Requests page pageNumber of trending items for the current type and passes them to the
     * current adapter, with the bottom spinner showing while the request runs. It relies on the
     * adapter created by an earlier full load.
     */
    private void Pagenation() {
        progressBarBottom.setVisibility(View.VISIBLE);
        MediaType mediaType;
        if (getArguments().getString("Type").equalsIgnoreCase("gif")) {
            mediaType = MediaType.gif;
        } else {
            mediaType = MediaType.sticker;
        }
        final ArrayList<Object> itemsArrayList = new ArrayList<Object>();
        // The offset is where page pageNumber starts, 50 items a page; the first-page request passes null.
        client.trending(mediaType, 50, (pageNumber - 1) * 50, null, new CompletionHandler<ListMediaResponse>() {
            @Override
            public void onComplete(ListMediaResponse result, Throwable e) {

                // A null result shows no empty state here, unlike the first load; both spinners
                // still stop.
                if (result != null) {

                    if (result.getData() != null) {
                        for (Media item : result.getData()) {
                            HashMap<String, Object> map = new HashMap<String, Object>();
                            map.put("id", item.getId());
                            map.put("title", item.getTitle());
                            itemsArrayList.add(map);
                        }
                        if (itemsArrayList != null) {
                            adapter.addPageNationData(itemsArrayList);
                        }
                    } else {
                        Log.e("giphy error", "No results found");
                    }
                }
                swipeRefreshLayout.setRefreshing(false);
                progressBarBottom.setVisibility(View.GONE);

            }
        });
    }

    private void insertAdsInMenuItems() {
        if (mNativeAds.size() <= 0) {
            loadMenu();
            return;
        }
        int index = 2;
        for (UnifiedNativeAd ad : mNativeAds) {
            mediaArrayList.add(index, ad);
            index = index + 4;
        }
        loadMenu();
    }

    private void loadMenu(){
        adapter = new GifRecyclerAdapter(getActivity(),"network",mediaArrayList, false);
        recyclerView_list.setAdapter(adapter);
        swipeRefreshLayout.setRefreshing(false);
        progressBar.setVisibility(View.GONE);

    }




    private void loadNativeAds() {

        if (getContext()!=null) {
            AdLoader.Builder builder = new AdLoader.Builder(getRequireContext(), getString(R.string.ad_native_id));
            adLoader = builder.forUnifiedNativeAd(
                    new UnifiedNativeAd.OnUnifiedNativeAdLoadedListener() {
                        @Override
                        public void onUnifiedNativeAdLoaded(UnifiedNativeAd unifiedNativeAd) {

                            mNativeAds.add(unifiedNativeAd);
                            if (!adLoader.isLoading()) {
                                insertAdsInMenuItems();
                            }
                        }
                    }).withAdListener(
                    new AdListener() {
                        @Override
                        public void onAdFailedToLoad(int errorCode) {

                            Log.e("MainActivity", "The previous native ad failed to load. Attempting to"
                                    + " load another.");
                            if (!adLoader.isLoading()) {
                                insertAdsInMenuItems();
                            }
                        }
                    }).build();

            adLoader.loadAds(new AdRequest.Builder().build(), NUMBER_OF_ADS);
        }
    }

}
