package life.knowledge4.videotrimmer.interfaces;

import android.net.Uri;

/** Stand-in for the k4l video trimmer library (not served here): told of the trimmed file or a cancel. */
public interface OnTrimVideoListener {
    void getResult(Uri uri);

    void cancelAction();
}
