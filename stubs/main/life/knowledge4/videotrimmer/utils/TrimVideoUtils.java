package life.knowledge4.videotrimmer.utils;

import android.net.Uri;

import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.googlecode.mp4parser.authoring.tracks.CroppedTrack;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the k4l video trimmer library (not served here): cuts an MP4 with isoparser
 * (mp4parser). The cut starts at the last sync sample at or before startMs and keeps the samples
 * that start before endMs.
 */
public class TrimVideoUtils {
    /**
     * Returns the result Uri, where the library's startTrim instead takes an OnTrimVideoListener
     * and reports the result through getResult.
     */
    public static Uri startTrim(File src, String dst, long startMs, long endMs) throws IOException {
        Movie movie = MovieCreator.build(src.getPath());
        List<Track> tracks = movie.getTracks();
        movie.setTracks(new ArrayList<Track>());
        double start = startMs / 1000.0, end = endMs / 1000.0;
        for (Track track : tracks) {
            if (track.getSyncSamples() != null) {
                double[] t = times(track);
                double key = 0;
                for (long sample : track.getSyncSamples()) {
                    if (t[(int) sample - 1] <= start) key = t[(int) sample - 1];
                }
                start = key;
            }
        }
        for (Track track : tracks) {
            double[] t = times(track);
            int from = 0, to = 0;
            for (int i = 0; i < t.length - 1; i++) {
                if (t[i] < start) from = i + 1;
                if (t[i] < end) to = i + 1;
            }
            movie.addTrack(new CroppedTrack(track, from, to));
        }
        File out = new File(dst, "MP4_" + System.currentTimeMillis() + ".mp4");
        FileOutputStream stream = new FileOutputStream(out);
        new DefaultMp4Builder().build(movie).writeContainer(stream.getChannel());
        stream.close();
        for (Track track : tracks) track.close();
        return Uri.fromFile(out);
    }

    /** The start time in seconds of each sample, and the track's end. */
    private static double[] times(Track track) {
        long[] durations = track.getSampleDurations();
        double[] t = new double[durations.length + 1];
        for (int i = 0; i < durations.length; i++) {
            t[i + 1] = t[i] + (double) durations[i] / track.getTrackMetaData().getTimescale();
        }
        return t;
    }
}
