/*
 * Downloads a GIF by its id into the app's "DownloadGifs" folder, reusing an existing file of the
 * same name, and then either reports the saved path or shares the file. The AsyncTask order
 * matters: onPreExecute shows a blocking dialog on the UI thread, doInBackground does the network
 * and file work and sets resultFile only on success, and onPostExecute dismisses the dialog and
 * acts on resultFile. When resultFile is null, meaning the download failed, no message or share
 * follows.
 */
package com.syvarix.gif;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;

import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentActivity;

import com.syvarix.gif.Utils.Utilities;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;

public class DownloadShareTask extends AsyncTask<Void, Void, Void> {

    FragmentActivity activity;
    String gifId;
    String fileName;
    String action;
    File resultFile;
    ProgressDialog progressDialog;

    /**
     * action selects the step after the download ("download", "share", "WhatsAppShare" or
     * "FacebookShare", compared without case); fileName is used without the ".gif" suffix.
     */
    public DownloadShareTask(FragmentActivity activity, String action, String fileName, String gifId) {
        this.fileName = fileName;
        this.gifId = gifId;
        this.activity = activity;
        this.action = action;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        try {
            File folder = new File(activity.getFilesDir()
                    + "/DownloadGifs");

            if (!folder.exists()) {
                folder.mkdirs();
            }
            String gifFileName = fileName + ".gif";
            File file = new File(folder, gifFileName);

            // A file that already exists is returned without a network call, so the name acts as
            // the cache key.
            if (!file.exists()) {
                InputStream input = new URL("https://media3.giphy.com/media/" + gifId + "/giphy.gif").openStream();
                FileOutputStream fileStream;
                BufferedInputStream buffer;

                // Reads byte by byte into memory, through a buffer, and writes the file only once
                // the whole GIF has been read.
                buffer = new BufferedInputStream(input);
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                int data;
                while ((data = buffer.read()) != -1) {
                    out.write(data);
                }

                fileStream = new FileOutputStream(file);
                fileStream.write(out.toByteArray());
                fileStream.flush();
                fileStream.close();
                input.close();
                resultFile = file;
            } else {
                resultFile = file;
            }
        } catch (Exception e) {
            e.printStackTrace();
            // resultFile is set only once the GIF is whole, so a part-written file is not kept as
            // the cache.
            if (resultFile == null) {
                new File(activity.getFilesDir() + "/DownloadGifs", fileName + ".gif").delete();
            }
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);

        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        if (resultFile != null) {
            // Files in the private folder are shared as a content URI from the app's FileProvider
            // authority, not as a file path.
            Uri fileUri = FileProvider.getUriForFile(
                    activity,
                    "com.syvarix.gif.provider",
                    resultFile
            );
            // Any action other than the four checked here leaves the file saved but does nothing
            // else.
            if (action.equalsIgnoreCase("download")) {
                Utilities.showNotificationMessage("Download Successfully.",
                        "Gif Image is saved in bellow path.\n\n" + resultFile.getAbsolutePath(), activity, R.drawable.ic_information_white);
            } else if (action.equalsIgnoreCase("share")) {
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("image/gif");
                intent.putExtra(Intent.EXTRA_STREAM, fileUri);
                activity.startActivity(Intent.createChooser(intent, "Share with..."));
            } else if (action.equalsIgnoreCase("WhatsAppShare")) {
                Utilities.shareWithWhatsApp(activity, fileUri);
            } else if (action.equalsIgnoreCase("FacebookShare")) {
                Utilities.shareWithFacebook(activity, fileUri);
            }

        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // The dialog cannot be cancelled, so the user waits until onPostExecute dismisses it.
        progressDialog = new ProgressDialog(activity);
        progressDialog.setCancelable(false);
        progressDialog.setMessage("Please wait loading..");
        progressDialog.show();
    }
}
