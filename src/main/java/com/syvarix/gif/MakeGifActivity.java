/*
 * Builds an animated GIF from a list of bitmap frames and saves it to the app's files directory.
 * Frames come from one of three places: a video sampled every two seconds on a background task,
 * image URIs passed in the launching intent, or images picked from the gallery. They are shown as
 * a looping ViewFlipper preview and as a horizontal strip, where each frame can be removed or sent
 * to EditImageActivity and replaced by the result. The frames list and flipInterval are shared by
 * every path, and flipInterval sets both the preview speed and the GIF frame delay. Saving encodes
 * the frames on a background task, then finishes the activity.
 */
package com.syvarix.gif;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.gifencoder.AnimatedGifEncoder;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.syvarix.gif.Adapter.SelectedImagesAdapter;
import com.syvarix.gif.Utils.Utilities;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.adw.library.widgets.discreteseekbar.DiscreteSeekBar;

///
/// This class has method to convert Video file into frames and also takes Images from Gallery to convert into GIF file.
/// It also sends images to EditImageActivity screen for editing.

public class MakeGifActivity extends AppCompatActivity implements View.OnClickListener,SelectedImagesAdapter.RemoveClickedListener {


    /**
     * The two request codes tell gallery picks apart from edit results in onActivityResult.
     */
    private static final int PICK_MULTIPLE_IMAGES = 501;
    private static final int  EDIT_IMAGE_REQUEST=502;
    private ViewFlipper imagesFlipper;
    private ImageView playAndPause;
    private Toolbar toolbar;

    private Uri videoUri;
    private RecyclerView imagesRecyclerView;
    private ArrayList<String> uriList;

    /**
     * Held in milliseconds; the speed dialog changes it in steps of 100 ms.
     */
    private int flipInterval = 200; //Time to delay and change the image on ViewFlipper
    /**
     * The one list read by the preview, the strip, edits, removals and saving. It stays null until
     * one of the loaders fills it.
     */
    private ArrayList<Bitmap> frames;

    /**
     * The index in frames that the next edit result replaces.
     */
    private int selectedImagePosition; //Position of Image to edit
    public static Bitmap selectedBitmapForEditing;

    /*
    * The bitmap being edited is kept in a static field so that EditImageActivity can read it.
     */

    public static Bitmap getBitmap(){
        // Returns the bitmap that editImage stored last, or null before any edit.
        return selectedBitmapForEditing;
    }
    private void convertUriToBitmap(ArrayList<String> frameUrl) {

        // Starts a new list, so any earlier frames are dropped.
        frames = new ArrayList<>();

        for(int i = 0; i < frameUrl.size(); i++) {

            // Each string is parsed back into a URI and opened through the ContentResolver. A URI
            // that fails to open is logged and skipped, so frames can be shorter than frameUrl.
            try (InputStream in = getContentResolver().openInputStream(Uri.parse(frameUrl.get(i)))) {
                // decodeStream returns null for undecodable data, and that image is skipped.
                Bitmap frame = BitmapFactory.decodeStream(in);
                if (frame != null) {
                    frames.add(frame);
                }

                } catch (Exception e) {
                e.printStackTrace();
            }
        }
        setImagesAdapterToDisplay(frames); // ViewFlipper displays Images by merging Selected Images in it
    }

    private void makeGifImage(ArrayList<Bitmap> frames) {

        // Encoding and file writing happen on the task's background thread, away from the UI.
        new SaveGifImageTask(frames).execute();
    }

    //Select Images from User Gallery
    private void selectImagesFromGallery() {
        Intent intent = new Intent();
        intent.setType("image/*");
        // With multiple selection allowed, the result carries either ClipData for several images
        // or a single data URI; onActivityResult handles both.
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(intent, PICK_MULTIPLE_IMAGES);
    }

    SelectedImagesAdapter selectedImagesAdapter;
    private void setImagesAdapter(ArrayList<Bitmap> images) {
        //Adding Images Selected to Recycler View which show it on Bottom of Screen
        selectedImagesAdapter = new SelectedImagesAdapter(this, this, images);
        imagesRecyclerView.setAdapter(selectedImagesAdapter);
    }

    //View Flipper Adapter
    private void setImagesAdapterToDisplay(ArrayList<Bitmap> images) {

        // A null or empty list clears the preview and the strip and hides the play button.
        if (images != null && images.size() > 0) {
            playAndPause.setVisibility(View.VISIBLE);
            // Clearing first lets each call rebuild the flipper from the current list without
            // duplicating views.
            imagesFlipper.removeAllViews(); //Reset When User add new Images
            Log.v("Images Size", String.valueOf(images.size()));

            //Adding Image to ViewFlipper Which Shows Animation From Photos
            for (int i = 0; i < images.size(); i++) {
                ImageView imageView = new ImageView(this);
                imageView.setImageBitmap(images.get(i));
                imagesFlipper.addView(imageView);
                imagesFlipper.setFlipInterval(flipInterval);
            }
            setImagesAdapter(images);
        } else {
            imagesFlipper.removeAllViews();
            imagesRecyclerView.setAdapter(null);
            playAndPause.setVisibility(View.GONE);
        }
    }

    //Add Images Method When user Press on + Button
    public void addImages(View view) {
        selectImagesFromGallery();
    }

    //Seekbar View Handling Method for changing the Speed of Animation
    public void changeRotationSpeed(View view) {
        final Dialog dialog=new Dialog(MakeGifActivity.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        Window window=dialog.getWindow();
        // Clearing the dim flag keeps the preview behind the dialog fully visible while the speed
        // is adjusted.
        window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        WindowManager.LayoutParams layoutParams=window.getAttributes();
        window.setAttributes(layoutParams);
        dialog.setContentView(R.layout.speed_seek_layout);
        DiscreteSeekBar discreteSeekBar =dialog.findViewById(R.id.seek_bar);

        final AdView adView=dialog.findViewById(R.id.madView1);
        final AdRequest adRequest=new AdRequest.Builder().build();
        adView.loadAd(adRequest);
        adView.setAdListener(new AdListener(){
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                adView.setVisibility(View.VISIBLE);
            }
        });

        // Progress counts hundreds of milliseconds: 200 ms becomes 2, and the transformer below
        // shows it as 200.
        discreteSeekBar.setProgress(flipInterval /100);
        TextView close=dialog.findViewById(R.id.close);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        discreteSeekBar.setNumericTransformer(new DiscreteSeekBar.NumericTransformer() {
            @Override
            public int transform(int i) {
                return i * 100;
            }
        });
        discreteSeekBar.setOnProgressChangeListener(new DiscreteSeekBar.OnProgressChangeListener() {
            @Override
            public void onProgressChanged(DiscreteSeekBar seekBar, int value, boolean fromUser) {
                // Moving to 3 sets 300 ms. The flipper speeds up at once, and the next save uses
                // the same value as the GIF frame delay.
                flipInterval =value*100;
                imagesFlipper.setFlipInterval(flipInterval);
            }

            @Override
            public void onStartTrackingTouch(DiscreteSeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(DiscreteSeekBar seekBar) {
            }

        });
        dialog.show();

    }

    //Converting Video file to Frames by using Async Task
    public void convertVideoToGif(String videoUri){

        // onCreate passes a file path here, and the task hands it to
        // MediaMetadataRetriever.setDataSource(String).
        new CreateBitMapsFromUriTask(videoUri).execute();
    }


    //Editing Selected Image From Gallery
    //Passing Image to EditImageActivity screen Button Click
    @Override
    public void editImage(Bitmap bitmap, int position) {

        // Remembered so the edited result goes back at the same index.
        selectedImagePosition=position;

        selectedBitmapForEditing =bitmap;

        Intent intent=new Intent(MakeGifActivity.this,EditImageActivity.class);

        intent.putExtra("from_screen",1);

        startActivityForResult(intent,EDIT_IMAGE_REQUEST);

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {

        super.onActivityResult(requestCode, resultCode, intent);

        // Any result other than OK, such as a cancelled picker or editor, shows only a "No result"
        // toast for either request.
        if (resultCode == RESULT_OK) {

            if (requestCode == PICK_MULTIPLE_IMAGES) {

                if (intent == null) {
                return;
                }

                // Several picked images arrive as ClipData; a single one arrives as the intent's
                // data URI.
                if (intent.getClipData() != null) {
                    ArrayList<Uri> imageUris = new ArrayList<>(); //List of path of localimages
                    for (int i = 0; i < intent.getClipData().getItemCount(); i++) {
                        imageUris.add(intent.getClipData().getItemAt(i).getUri());
                        }
                        Log.e("SIZE", "" + imageUris.size());
                        //Converting selected Uris to Bitmaps
                        for (int i = 0; i < imageUris.size(); i++) {
                            Uri uri = imageUris.get(i);
                            try (InputStream in = getContentResolver().openInputStream(uri)) {
                                Bitmap bitmap = BitmapFactory.decodeStream(in);
                                // Appends to the existing list, so new picks follow earlier
                                // frames; this relies on frames having been created during
                                // onCreate. An image that does not decode is skipped.
                                if (bitmap != null) {
                                    frames.add(bitmap);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                } else {

                    Uri imageUri=intent.getData();
                    try (InputStream in = getContentResolver().openInputStream(imageUri)) {
                        Bitmap bitmap = BitmapFactory.decodeStream(in);
                        if (bitmap != null) {
                            frames.add(bitmap);
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // The preview and strip are rebuilt after every pick, so new images appear at
                // once.
                setImagesAdapterToDisplay(frames);
            }

            else if(requestCode==EDIT_IMAGE_REQUEST){

                Log.v("You are in Result","YES");
                if(intent==null){
                    return;
                }
                    // The editor returns its result as a URI string in the "result_bitmap" extra.
                    Uri imageUri=Uri.parse(intent.getStringExtra("result_bitmap"));
                    Log.v("Result Bitmap Uri", imageUri.toString());
                    try (InputStream in = getContentResolver().openInputStream(imageUri)) {
                        Bitmap bitmap=BitmapFactory.decodeStream(in);
                        // Removing and then inserting at the same index keeps the order and the
                        // count: editing frame 2 of 5 still leaves 5 frames, with the new bitmap
                        // at index 2.
                        frames.remove(selectedImagePosition);
                        frames.add(selectedImagePosition ,bitmap); //remove and Add New At Position of Edited Image
                        setImagesAdapterToDisplay(frames);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                }
        } else {

            Toast.makeText(this, "No result", Toast.LENGTH_SHORT).show();

        }
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed runs first, so the screen is already finishing while the ad logic
        // below runs.
        super.onBackPressed();

        // A static counter shared through Utilities: presses 1 to 4 do nothing, and the fifth
        // resets it to 0 and, in the store version, requests an interstitial.
        Utilities.fullAdCount++;
        if(Utilities.fullAdCount>=5){
            Utilities.fullAdCount=0;

            if(Utilities.isStoreVersion(MakeGifActivity.this)){

                final InterstitialAd mInterstitialAd = new InterstitialAd(MakeGifActivity.this);
                mInterstitialAd.setAdUnitId(getResources().getString(R.string.fullscreen_ad));
                AdRequest adRequest=new AdRequest.Builder().build();
                mInterstitialAd.loadAd(adRequest);

                mInterstitialAd.setAdListener(new AdListener(){

                    @Override
                    public void onAdClosed() {
                        super.onAdClosed();
                    }

                    @Override
                    public void onAdFailedToLoad(int i) {
                        super.onAdFailedToLoad(i);
                    }
                    @Override
                    public void onAdLoaded() {
                        super.onAdLoaded();
                        // loadAd is asynchronous, so the ad is shown only from onAdLoaded.
                        mInterstitialAd.show();
                    }
                });
            }
        }
    }
    //ClickHandler
    @Override
    public void onClick(View view) {

        int id = view.getId();

        if (id == R.id.play_pause) {
            // The same button toggles between stopping and starting the preview, and its icon is
            // swapped to match.
            if (imagesFlipper.isFlipping()) {
                imagesFlipper.stopFlipping();
                playAndPause.setImageResource(R.drawable.ic_play_rounded_button);

            } else {

                playAndPause.setImageResource(R.drawable.ic_round_pause_button);
                // With auto-start set, the flipper also resumes flipping when it is attached to a
                // window again.
                imagesFlipper.setAutoStart(true);
                imagesFlipper.setFlipInterval(flipInterval);
                imagesFlipper.startFlipping();
            }
        }

    }
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gif_maker);
        toolbar=findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setTitle("Create GIF");

        Drawable drawable=ContextCompat.getDrawable(MakeGifActivity.this,R.drawable.back_arrow);
        // The back arrow is tinted colorAccent before it becomes the toolbar's up indicator.
        drawable.setColorFilter(ContextCompat.getColor(MakeGifActivity.this,R.color.colorAccent),PorterDuff.Mode.SRC_ATOP);
        getSupportActionBar().setHomeAsUpIndicator(drawable);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        imagesFlipper = findViewById(R.id.view_flipper);
        playAndPause = findViewById(R.id.play_pause);
        imagesRecyclerView = findViewById(R.id.images_recycle_view);

        // The launch extras pick the source: "video_or_images" equal to 201 takes the video
        // branch, and any other value, including a missing key (getInt gives 0), reads "uri_list".
        // Without extras, frames stays null until images are picked.
        if (getIntent().getExtras() != null) {
            int type=getIntent().getExtras().getInt("video_or_images");
            if(type == 201) {
                videoUri = Uri.parse(getIntent().getExtras().getString("video_uri"));
                // Only the URI's path is passed on, so the video must be readable as a plain file
                // path.
                String videoPath = videoUri.getPath();
                convertVideoToGif(videoPath);
            }
            else{ //only Images selected
                uriList= (ArrayList<String>) getIntent().getSerializableExtra("uri_list");
                convertUriToBitmap(uriList);
            }
        }

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Routing the toolbar arrow through onBackPressed means it also counts toward the
                // interstitial counter.
                onBackPressed();
            }
        });

        playAndPause.setOnClickListener(this);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false);

        imagesRecyclerView.setLayoutManager(linearLayoutManager);

        // The banner is loaded only in the store version and becomes visible only once an ad has
        // loaded.
        if(Utilities.isStoreVersion(MakeGifActivity.this)){

            final AdView adView = findViewById(R.id.adView);
            AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);

            adView.setAdListener(new AdListener(){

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
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_items, menu);
        // Replaces the first item's title with "Save", coloured colorAccent through a span that
        // covers the whole text.
        MenuItem item = menu.getItem(0);
        SpannableString s = new SpannableString("Save");
        s.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.colorAccent)), 0, s.length(), 0);
        item.setTitle(s);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id=item.getItemId();

        if(id==R.id.save){
            Toast.makeText(this, "Save", Toast.LENGTH_SHORT).show();
            // Saving requires at least one frame; otherwise a notification asks the user to add
            // images.
            if (frames!=null && frames.size() > 0) {
                Log.v("images gif create", String.valueOf(frames.size()));
                makeGifImage(frames);
            }
           else{
               Utilities.showNotificationMessage("No Images Added", "Please add images to create a Gif", MakeGifActivity.this,0);
           }
        }

        // The superclass result is returned even after a save is handled.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Samples a video into bitmaps off the UI thread, behind a spinner that cannot be dismissed.
     */
    private class CreateBitMapsFromUriTask extends AsyncTask<Void, Integer, Void> {

        ProgressDialog progressDialog;
        String videoPath;

        public CreateBitMapsFromUriTask(String videoPath) {
            this.videoPath = videoPath;
        }

        @Override
        protected Void doInBackground(Void... params) {

            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            retriever.setDataSource(videoPath); //Setting Video Source using MediaMetaData
            // The duration arrives as a string of milliseconds; the loop compares it in
            // microseconds, multiplied by 1000.
            long millis = Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));//Getting Duration of Video in Milli seconds.
            Bitmap bitmap = null;

            // Times are in microseconds, so this is 2 s. For a 7000 ms video the frames are taken
            // at 2 s, 4 s and 6 s, giving 3 frames; a video of 2 s or less yields none, and the
            // preview is hidden.
            long extractTime = 2000000;

            // The list is replaced on the background thread and read on the main thread in
            // onPostExecute.
            frames=new ArrayList<>();

            Log.v("Video duration", String.valueOf(millis));

            while (extractTime < (millis * 1000)) {
                // The single-argument getFrameAtTime returns the nearest sync frame, so frames
                // need not fall exactly on the two-second marks.
                bitmap = retriever.getFrameAtTime(extractTime); //adding bitmap, the time in micro seconds
                // A timestamp that the retriever cannot decode gives null and no frame.
                if (bitmap != null) {
                    frames.add(bitmap);
                }
                extractTime += 2000000;
            }
            try {
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
            Log.w("TAG", "media: " + frames.size());
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            // onPostExecute runs on the main thread, so the dialog is closed before the views are
            // rebuilt.
            progressDialog.dismiss();

            // The video file at videoPath is deleted once its frames are taken, so it cannot be
            // sampled again.
            if(videoPath!=null) {
                File file = new File(videoPath);
                if (file.exists()) {

                    file.delete();
                }
            }
            setImagesAdapterToDisplay(frames);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // onPreExecute runs on the main thread before doInBackground, and the dialog cannot be
            // cancelled, so the user waits for extraction.
            progressDialog = new ProgressDialog(MakeGifActivity.this);
            progressDialog.setMessage("Loading please wait....");
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setCancelable(false);
            progressDialog.show();

        }
    }

    /**
     * Encodes the frames into a GIF in memory and writes it to a new file, showing horizontal
     * progress while it works.
     */
    private class SaveGifImageTask extends AsyncTask<Void, Integer, Void> {

        ProgressDialog progressDialog;
        ArrayList<Bitmap> bitmapFrames;
        /**
         * Set on the background thread and read in onPostExecute, which runs after doInBackground
         * returns.
         */
        boolean failed;

        public SaveGifImageTask(ArrayList<Bitmap> bitmaps) {

            this.bitmapFrames = bitmaps;
        }

        @Override
        protected Void doInBackground(Void... params) {

            if (bitmapFrames != null && bitmapFrames.size() > 0) {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                AnimatedGifEncoder encoder = new AnimatedGifEncoder(); // Here AnimatedGifEncoder is a class that encodes bitmap frames
                // The delay equals flipInterval, so the GIF plays at the preview's speed; repeat 0
                // makes the GIF loop forever.
                encoder.setDelay(flipInterval);
                encoder.setRepeat(0);
                encoder.start(baos);
                float lastProgress = 0;
                Log.v("No of Images Added", String.valueOf(bitmapFrames.size()));
                for (int i = 0; i < bitmapFrames.size(); i++) {
                    // Progress is published only after it grows by at least one percent. With 4
                    // frames it reports 25, 50 and 75; 100 is never sent, because the loop ends at
                    // the last index.
                    float progress = ((float) i) / bitmapFrames.size();
                    float p = progress - lastProgress;
                    if (p >= .01) {
                        int percentage = (int) (progress * 100);
                        Log.v("Progress", String.valueOf(percentage));
                        publishProgress(percentage);
                        lastProgress = progress;
                    }
                    Log.v("i value===", i + "");
                    Log.v("Bitmap WIDTH", String.valueOf(bitmapFrames.get(i).getWidth()));
                    Log.v("Bitmap HEIGHT", String.valueOf(bitmapFrames.get(i).getHeight()));
                    int height = bitmapFrames.get(i).getHeight();
                    int width = bitmapFrames.get(i).getWidth();

                    // Every frame is scaled to 512 by 600 pixels, so all GIF frames share one
                    // size, and other aspect ratios are stretched to fit.
                    encoder.addFrame(Bitmap.createScaledBitmap(bitmapFrames.get(i),512,600,true)); //setting width and height
                }
                // finish writes the GIF trailer; the whole file is held in baos before anything
                // reaches disk.
                encoder.finish();

                // Files go into an AnimatedGifs folder inside the app's private files directory,
                // which is created on first use.
                File gifFolder = new File(MakeGifActivity.this.getFilesDir() + "/AnimatedGifs");
                if (!gifFolder.exists()) {
                    gifFolder.mkdirs();
                }

                long timestamp = System.currentTimeMillis();
                String fileName = "gifimage-" + timestamp + ".gif";
                File file = new File(gifFolder, fileName);
                // If gifimage-1000.gif already exists, the name moves to gifimage-1001.gif, and so
                // on until it is free.
                while (file.exists()) { //if file already exists then increase timestamp with + 1 again until it gets a unique timestamp
                    Log.v("file Name found", "yes");
                    fileName = "gifimage-" + (++timestamp) + ".gif";
                    file = new File(gifFolder, fileName);
                }
                try {
                    FileOutputStream fos = new FileOutputStream(file);

                    fos.write(baos.toByteArray());
                    fos.close();

                } catch (IOException e) {
                    e.printStackTrace();
                    // A part-written file is no GIF; onPostExecute reports the failure.
                    file.delete();
                    failed = true;
                }
            }

            return null;

        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            progressDialog.dismiss();
            // A failed write keeps this screen and its frames, so the user can save again.
            if (failed) {
                Toast.makeText(MakeGifActivity.this, "Could not save the Gif", Toast.LENGTH_LONG).show();
                return;
            }
            // Signals other screens through static state to reload the GIF list.
            Utilities.isRefresh = true;
            // Success closes the screen; the frames are not kept.
            MakeGifActivity.this.finish();
        }

        @Override
        protected void onProgressUpdate(final Integer... values) {
            MakeGifActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // values[0] is a percentage from 0 to 99, which fits the dialog's default
                    // maximum of 100.
                    progressDialog.setProgress(values[0]);
                }
            });
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(MakeGifActivity.this);
            progressDialog.setMessage("Saving file....");
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setCancelable(false);
            progressDialog.setProgress(0);
            progressDialog.show();

        }
    }

    @Override
    public void removeImage(Bitmap bitmap, int position) {

        // Removes by the bitmap instance rather than by position, then rebuilds the preview and
        // strip; removing the last frame hides the preview.
        frames.remove(bitmap);
        setImagesAdapterToDisplay(frames);
    }

}
