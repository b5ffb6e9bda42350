/*
 * Reads the search term from the type extra, shows it as the toolbar title, and makes one Giphy
 * search for up to 50 GIFs. The completion handler hides the progress bar and turns each Media
 * into a map holding id and title, the shape that GifRecyclerAdapter's network mode reads. It then
 * either shows the oops view or sets the adapter. Back and Up both go through onBackPressed, which
 * relaunches the app's launch screen when the activity was opened from a notification.
 */
package com.syvarix.gif;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.giphy.sdk.core.models.Media;
import com.giphy.sdk.core.models.enums.MediaType;
import com.giphy.sdk.core.network.api.CompletionHandler;
import com.giphy.sdk.core.network.api.GPHApiClient;
import com.giphy.sdk.core.network.response.ListMediaResponse;
import com.syvarix.gif.Adapter.GifRecyclerAdapter;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Searches Giphy for the GIFs of the term in the "type" extra (a category). Opened from a
 * notification (isNotification "true"), back goes to the main screen.
 */
public class GIFSeach extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gif_search);
        String term = getIntent().getStringExtra("type");
        setSupportActionBar(findViewById(R.id.toolbar));
        getSupportActionBar().setTitle(term);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Swipe-to-refresh is switched off because this screen has no way to reload.
        findViewById(R.id.swipeRefreshLayout).setEnabled(false);
        ((ImageView) findViewById(R.id.gif_oops)).setImageResource(R.drawable.oops);
        final View oops = findViewById(R.id.oops);
        final ProgressBar progressBar = findViewById(R.id.progessbar);
        final RecyclerView list = findViewById(R.id.news_list);
        list.setLayoutManager(new LinearLayoutManager(this));
        progressBar.setVisibility(View.VISIBLE);
        // The API key comes from a string resource, and the search asks for 50 results of
        // MediaType.gif.
        new GPHApiClient(getString(R.string.GiphyApiKey)).search(term, MediaType.gif, 50, null, null, null, new CompletionHandler<ListMediaResponse>() {
            @Override
            public void onComplete(ListMediaResponse result, Throwable e) {
                progressBar.setVisibility(View.GONE);
                ArrayList<Object> items = new ArrayList<Object>();
                // A null result or null data is treated as no results and shows the oops view; the
                // Throwable is not examined.
                if (result != null && result.getData() != null) {
                    for (Media item : result.getData()) {
                        HashMap<String, Object> map = new HashMap<String, Object>();
                        map.put("id", item.getId());
                        map.put("title", item.getTitle());
                        items.add(map);
                    }
                }
                if (items.isEmpty()) {
                    oops.setVisibility(View.VISIBLE);
                } else {
                    // isFavorite is false, so unfavouriting a row here only relabels it instead of
                    // removing it.
                    list.setAdapter(new GifRecyclerAdapter(GIFSeach.this, "network", items, false));
                }
            }
        });
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The Up arrow shares the back behaviour, including the notification case.
        onBackPressed();
        return true;
    }

    @Override
    public void onBackPressed() {
        // The extra is read as a string, and only the exact text "true" counts.
        if ("true".equals(getIntent().getStringExtra("isNotification"))) {
            // The launch intent of the app's own package opens the main screen; finish then
            // removes this screen from the stack.
            startActivity(getPackageManager().getLaunchIntentForPackage(getPackageName()));
            finish();
        } else {
            super.onBackPressed();
        }
    }
}
