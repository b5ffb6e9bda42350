package com.syvarix.gif;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;

import life.knowledge4.videotrimmer.K4LVideoTrimmer;
import life.knowledge4.videotrimmer.interfaces.OnTrimVideoListener;

/**
 * Shows the video at EXTRA_VIDEO_PATH, lets the user pick the part to keep, trims it into the
 * cache folder and hands that copy to MakeGifActivity (which deletes it after taking frames).
 */
public class VideoTrimmerActivity extends AppCompatActivity implements OnTrimVideoListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_trimmer);
        K4LVideoTrimmer trimmer = findViewById(R.id.timeLine);
        // Caps the part the user can keep at 10.
        trimmer.setMaxDuration(10);
        trimmer.setOnTrimVideoListener(this);
        // The trimmed copy goes into the cache folder.
        trimmer.setDestinationPath(getCacheDir().getPath());
        // The path extra is required: new File(null) throws a NullPointerException.
        trimmer.setVideoURI(Uri.fromFile(new File(getIntent().getStringExtra("EXTRA_VIDEO_PATH"))));
    }

    @Override
    public void getResult(Uri uri) {
        Intent intent = new Intent(this, MakeGifActivity.class);
        // 201 tells MakeGifActivity that the source is a video.
        intent.putExtra("video_or_images", 201);
        intent.putExtra("video_uri", uri.toString());
        startActivity(intent);
        // Finished so that back from MakeGifActivity skips the trimmer.
        finish();
    }

    @Override
    public void cancelAction() {
        finish();
    }
}
