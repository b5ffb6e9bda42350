/*
 * Trimmer view made of plain widgets. setVideoURI reads the whole-second duration from the MP4
 * movie header and sets both bars. onProgressChanged moves the other bar so the range stays
 * between 1 s and maxDuration. Save trims on a new thread and posts the new Uri, or an error
 * toast, back to the view's thread. setMaxDuration needs to come before setVideoURI, since the end
 * bar's first value is the smaller of duration and maxDuration.
 */
package life.knowledge4.videotrimmer;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.coremedia.iso.IsoFile;
import com.coremedia.iso.boxes.MovieHeaderBox;

import java.io.File;
import java.io.IOException;

import life.knowledge4.videotrimmer.interfaces.OnTrimVideoListener;
import life.knowledge4.videotrimmer.utils.TrimVideoUtils;

/**
 * Stand-in for the k4l video trimmer library's view (not served here): the video, a Start and an
 * End bar in whole seconds (the kept part is 1 s to the max duration long), Cancel and Save. Save
 * trims with TrimVideoUtils on a background thread and hands the new file to the listener.
 */
public class K4LVideoTrimmer extends LinearLayout implements SeekBar.OnSeekBarChangeListener {
    private final VideoView video;
    private final TextView range;
    private final SeekBar startBar;
    private final SeekBar endBar;
    private Uri src;
    private String destination;
    private int maxDuration;
    private OnTrimVideoListener listener;

    public K4LVideoTrimmer(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        video = new VideoView(context);
        video.setMediaController(new MediaController(context));
        addView(video, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
        range = new TextView(context);
        addView(range);
        startBar = bar("Start");
        endBar = bar("End");
        LinearLayout buttons = new LinearLayout(context);
        addView(buttons);
        Button cancel = new Button(context);
        cancel.setText("Cancel");
        buttons.addView(cancel);
        Button save = new Button(context);
        save.setText("Save");
        buttons.addView(save);
        cancel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.cancelAction();
            }
        });
        save.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                trim();
            }
        });
    }

    private SeekBar bar(String name) {
        SeekBar bar = new SeekBar(getContext());
        bar.setContentDescription(name);
        addView(bar);
        return bar;
    }

    public void setMaxDuration(int seconds) {
        maxDuration = seconds;
    }

    public void setDestinationPath(String path) {
        destination = path;
    }

    public void setOnTrimVideoListener(OnTrimVideoListener listener) {
        this.listener = listener;
    }

    public void setVideoURI(Uri uri) {
        src = uri;
        video.setVideoURI(uri);
        try {
            IsoFile file = new IsoFile(uri.getPath());
            MovieHeaderBox header = file.getMovieBox().getMovieHeaderBox();
            int seconds = (int) (header.getDuration() / header.getTimescale());
            file.close();
            startBar.setMax(seconds - 1);
            endBar.setMax(seconds);
            endBar.setProgress(Math.min(seconds, maxDuration));
        } catch (IOException e) {
            failed(e);
        }
        startBar.setOnSeekBarChangeListener(this);
        endBar.setOnSeekBarChangeListener(this);
        showRange();
    }

    @Override
    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
        // Keeps the other bar 1 s to maxDuration away; its own change comes back here and stops.
        int length = Math.max(1, Math.min(maxDuration, endBar.getProgress() - startBar.getProgress()));
        if (bar == startBar) {
            endBar.setProgress(progress + length);
        } else {
            startBar.setProgress(progress - length);
        }
        video.seekTo(progress * 1000);
        showRange();
    }

    @Override
    public void onStartTrackingTouch(SeekBar bar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar bar) {
    }

    private void showRange() {
        range.setText(startBar.getProgress() + " s - " + endBar.getProgress() + " s");
    }

    private void trim() {
        final File file = new File(src.getPath());
        final long start = startBar.getProgress() * 1000L;
        final long end = Math.max(endBar.getProgress(), startBar.getProgress() + 1) * 1000L;
        new Thread() {
            @Override
            public void run() {
                try {
                    final Uri uri = TrimVideoUtils.startTrim(file, destination, start, end);
                    post(new Runnable() {
                        @Override
                        public void run() {
                            listener.getResult(uri);
                        }
                    });
                } catch (final IOException e) {
                    post(new Runnable() {
                        @Override
                        public void run() {
                            failed(e);
                        }
                    });
                }
            }
        }.start();
    }

    private void failed(IOException e) {
        Toast.makeText(getContext(), "Cannot trim this video: " + e.getMessage(), Toast.LENGTH_LONG).show();
    }
}
