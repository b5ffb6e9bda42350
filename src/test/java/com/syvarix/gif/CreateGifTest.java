/*
 * Drives the Create flow end to end: picking images or a video from CreateGifFragment inside Host,
 * trimming in VideoTrimmerActivity, assembling frames in MakeGifActivity and saving into
 * files/AnimatedGifs. Saved output is checked by walking the GIF89a byte stream block by block,
 * counting image descriptors and reading each graphic control delay. Frames are told apart by
 * their pixel width, which the png helper sets and widths reports in flipper order. Further tests
 * cover adding, removing and editing frames, a save that cannot write, cancelling the trimmer and
 * denied storage permissions.
 */
package com.syvarix.gif;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.ViewFlipper;

import androidx.recyclerview.widget.RecyclerView;

import com.coremedia.iso.IsoFile;
import com.coremedia.iso.boxes.MovieHeaderBox;
import com.syvarix.gif.Utils.Utilities;

import org.adw.library.widgets.discreteseekbar.DiscreteSeekBar;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;

public class CreateGifTest extends AppTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Grants both storage permissions on the application shadow; tests that skip it get the
     * permission request instead of a picker.
     */
    private void grant() {
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE);
    }

    private File video() throws Exception {
        File video = new File(app.getFilesDir(), "video.mp4");
        // Copies the bundled resource into files so the app gets a real file path; Files.copy
        // without REPLACE throws if video.mp4 already exists there.
        Files.copy(Paths.get(getClass().getResource("/video.mp4").toURI()), video.toPath());
        return video;
    }

    private static Intent picked(Uri first, Uri second) {
        Intent picked = new Intent();
        // The first URI creates the clip and the second is appended, so the result carries two
        // items in pick order, as a multi-select picker would return.
        picked.setClipData(ClipData.newRawUri("", first));
        picked.getClipData().addItem(new ClipData.Item(second));
        return picked;
    }

    /** Clicks a FAB of the Create tab and returns what it started for a result (request code kept in its low 16 bits). */
    private static ShadowActivity.IntentForResult click(Activity activity, int fab) {
        // Returns null when the click started nothing for a result.
        activity.findViewById(fab).performClick();
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    private static View withText(Activity activity, String text, int flags) {
        ArrayList<View> views = new ArrayList<>();
        // The flags choose whether visible text or content description is matched; get(0) throws
        // when nothing matched.
        activity.getWindow().getDecorView().findViewsWithText(views, text, flags);
        return views.get(0);
    }

    private Uri png(String name, int width) throws Exception {
        // Each PNG is width by 20 pixels, so frames can be identified by width alone; the width is
        // also added to the colour.
        Bitmap bitmap = Bitmap.createBitmap(width, 20, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xff00ff00 + width);
        File file = new File(app.getCacheDir(), name);
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        return Uri.fromFile(file);
    }

    /** The widths of the flipper's frames, e.g. "30,40". */
    private static String widths(Activity activity) {
        ViewFlipper flipper = activity.findViewById(R.id.view_flipper);
        StringBuilder widths = new StringBuilder();
        for (int i = 0; i < flipper.getChildCount(); i++) {
            // Assumes every flipper child is an ImageView holding a BitmapDrawable; any other
            // child throws ClassCastException.
            Bitmap frame = ((BitmapDrawable) ((ImageView) flipper.getChildAt(i)).getDrawable()).getBitmap();
            widths.append(i > 0 ? "," : "").append(frame.getWidth());
        }
        return widths.toString();
    }

    private static void clickFrame(Activity activity, int position, int button) {
        // Idles the main looper so the strip has bound its view holders;
        // findViewHolderForAdapterPosition returns null for an unbound position.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView strip = activity.findViewById(R.id.images_recycle_view);
        strip.findViewHolderForAdapterPosition(position).itemView.findViewById(button).performClick();
    }

    /** Saves and checks the one GIF in files/AnimatedGifs: 512x600, the frame count and each frame's delay (1/100 s). */
    private void saveAndCheckGif(MakeGifActivity activity, int count, int delay) throws Exception {
        shadowOf(activity).clickMenuItem(R.id.save);
        // The activity finishing is taken as the sign that the GIF has been written.
        waitFor(activity::isFinishing);
        File[] gifs = new File(app.getFilesDir(), "AnimatedGifs").listFiles();
        // Exactly one file must exist, so each test that calls this saves only once.
        assertEquals(1, gifs.length);
        byte[] b = Files.readAllBytes(gifs[0].toPath());
        assertEquals("GIF89a", new String(b, 0, 6, "US-ASCII"));
        // Logical screen width and height are little-endian 16-bit values at offsets 6 and 8,
        // right after the six-byte signature.
        assertEquals(512, u16(b, 6));
        assertEquals(600, u16(b, 8));
        // Header and logical screen descriptor take 13 bytes; byte 10 holds the global colour
        // table flags, and table() turns them into the byte length to skip.
        int i = 13 + table(b[10]), images = 0;
        // 0x3B is the GIF trailer; each turn of the loop consumes one extension or one image
        // block.
        while (b[i] != 0x3B) {
            if (b[i] == 0x21) {
                // 0x21 starts an extension; in a graphic control extension (label 0xF9) the delay
                // follows the introducer, label, block size and packed byte, so it starts at i+4.
                if (b[i + 1] == (byte) 0xF9) assertEquals(delay, u16(b, i + 4));
                // Skips introducer and label, leaving i on the first sub-block's length byte.
                i += 2;
            } else {
                images++;
                // An image descriptor is 10 bytes followed by the LZW minimum code size byte,
                // hence 11; its packed byte at i+9 may add a local colour table.
                i += 11 + table(b[i + 9]);
            }
            while (b[i] != 0) i += (b[i] & 0xff) + 1;
            i++;
        }
        assertEquals(count, images);
        // A successful save is expected to set Utilities.isRefresh.
        assertTrue(Utilities.isRefresh);
    }

    private static int u16(byte[] b, int i) {
        // Low byte first: the bytes 0x00, 0x02 give 512.
        return (b[i] & 0xff) | (b[i + 1] & 0xff) << 8;
    }

    private static int table(byte flags) {
        // Bit 7 set makes the byte negative and means a colour table follows, of 3 bytes times
        // 2^(n+1) with n the low three bits. For 0xF7, n is 7, so 3 << 8 = 768 bytes; with bit 7
        // clear the result is 0.
        return flags < 0 ? 3 << ((flags & 7) + 1) : 0;
    }

    @Test
    public void photosBecomeAGifThatTheCreateTabLists() throws Exception {
        grant();
        ActivityController<Host> controller = host(new CreateGifFragment());
        Host host = controller.get();
        ShadowActivity.IntentForResult picker = click(host, R.id.select_images);
        // The fragment started the picker, so the code carries extra high bits and only the low 16
        // bits hold 501.
        assertEquals(501, picker.requestCode & 0xffff);
        assertEquals("image/*", picker.intent.getType());
        shadowOf(host).receiveResult(picker.intent, Activity.RESULT_OK, picked(png("a.png", 30), png("b.png", 40)));

        Intent make = shadowOf(host).getNextStartedActivity();
        // 202 is what an image pick puts in video_or_images, while the video path below gives 201.
        assertEquals(202, make.getIntExtra("video_or_images", 0));
        MakeGifActivity maker = Robolectric.buildActivity(MakeGifActivity.class, make).setup().get();
        assertEquals("30,40", widths(maker));
        // The Speed option opens a dialog whose seek bar starts at 2; progress 5 is described as
        // "500", matching the delay of 50 hundredths of a second that the save check expects.
        withText(maker, "Speed", View.FIND_VIEWS_WITH_TEXT).performClick();
        DiscreteSeekBar speed = ShadowDialog.getLatestDialog().findViewById(R.id.seek_bar);
        assertEquals(2, speed.getProgress());
        speed.setProgress(5);
        assertEquals("500", speed.getStateDescription());
        saveAndCheckGif(maker, 2, 50);

        // After pause and resume the Create tab's list is expected to show the one saved GIF and
        // hide the empty message.
        controller.pause().resume();
        RecyclerView list = host.findViewById(R.id.news_list);
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals(View.GONE, CreateGifFragment.noGifsMessage.getVisibility());

        // Deleting the last created GIF removes its file and shows the empty message.
        list.measure(0, 0);
        // Laid out at a fixed size so the first row's view holder exists before its delete button
        // is clicked.
        list.layout(0, 0, 480, 800);
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.delete).performClick();
        // The file itself is removed from AnimatedGifs, not only the row.
        assertEquals(0, new File(host.getFilesDir(), "AnimatedGifs").list().length);
        assertEquals(View.VISIBLE, CreateGifFragment.noGifsMessage.getVisibility());
    }

    @Test
    public void aTrimmedPartOfAVideoBecomesAGif() throws Exception {
        File video = video();
        grant();
        Host host = host(new CreateGifFragment()).get();
        ShadowActivity.IntentForResult chooser = click(host, R.id.select_video);
        // Video selection goes through a system chooser rather than a direct picker.
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        shadowOf(host).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(video)));

        Intent trim = shadowOf(host).getNextStartedActivity();
        // The chosen file URI reaches the trimmer as a plain file path.
        assertEquals(video.getPath(), trim.getStringExtra("EXTRA_VIDEO_PATH"));
        VideoTrimmerActivity trimmer = Robolectric.buildActivity(VideoTrimmerActivity.class, trim).setup().get();
        ((SeekBar) withText(trimmer, "Start", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION)).setProgress(1);
        ((SeekBar) withText(trimmer, "End", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION)).setProgress(6);
        // With start at 1 and end at 6 set above, Save cuts a part that the header check below
        // measures as 5 seconds.
        withText(trimmer, "Save", View.FIND_VIEWS_WITH_TEXT).performClick();
        waitFor(trimmer::isFinishing);

        Intent make = shadowOf(trimmer).getNextStartedActivity();
        assertEquals(201, make.getIntExtra("video_or_images", 0));
        String part = Uri.parse(make.getStringExtra("video_uri")).getPath();
        // The part is passed as a URI string and must sit directly in the cache directory.
        assertEquals(app.getCacheDir(), new File(part).getParentFile());
        IsoFile iso = new IsoFile(part);
        MovieHeaderBox header = iso.getMovieBox().getMovieHeaderBox();
        // Duration divided by timescale gives seconds: 6 minus 1 is 5, within 0.01.
        assertEquals(5.0, (double) header.getDuration() / header.getTimescale(), 0.01);
        iso.close();

        // The retriever has no frame at 6 s: that sample is skipped.
        ShadowMediaMetadataRetriever.addMetadata(part, MediaMetadataRetriever.METADATA_KEY_DURATION, "7000");
        ShadowMediaMetadataRetriever.addFrame(part, 2000000, Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888));
        ShadowMediaMetadataRetriever.addFrame(part, 4000000, Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888));
        MakeGifActivity maker = Robolectric.buildActivity(MakeGifActivity.class, make).setup().get();
        // Loading ends with two 64-pixel frames, from the 2 s and 4 s samples.
        waitFor(() -> widths(maker).equals("64,64"));
        // After frames are loaded the cut part is deleted while the chosen video stays.
        assertFalse(new File(part).exists());
        assertTrue(video.exists());
        // Two images with a delay of 20 hundredths, matching the seek bar's starting progress of
        // 2.
        saveAndCheckGif(maker, 2, 20);
    }

    @Test
    public void framesCanBeAddedRemovedAndEditedAndFailedSavesWriteNothing() throws Exception {
        ArrayList<String> uris = new ArrayList<>();
        // Frames come from the "uri_list" extra instead of a picker.
        uris.add(png("a.png", 30).toString());
        // An image that does not decode gives no frame.
        File broken = new File(app.getCacheDir(), "broken.png");
        Files.write(broken.toPath(), "no image".getBytes());
        uris.add(Uri.fromFile(broken).toString());
        MakeGifActivity maker = Robolectric.buildActivity(MakeGifActivity.class,
                new Intent(app, MakeGifActivity.class).putExtra("uri_list", uris)).setup().get();
        // "+" asks for more images with 501; the activity started it itself, so unlike the
        // fragment case the request code is compared unmasked.
        withText(maker, "+", View.FIND_VIEWS_WITH_TEXT).performClick();
        ShadowActivity.IntentForResult picker = shadowOf(maker).getNextStartedActivityForResult();
        assertEquals(501, picker.requestCode);
        shadowOf(maker).receiveResult(picker.intent, Activity.RESULT_OK, picked(png("b.png", 40), png("c.png", 50)));
        // The broken file added no frame, so the flipper holds 30 followed by the two new picks.
        assertEquals("30,40,50", widths(maker));

        // Removing position 0 drops the 30-pixel frame.
        clickFrame(maker, 0, R.id.remove_frame);
        assertEquals("40,50", widths(maker));
        // Editing opens EditImageActivity with from_screen 1 and exposes the chosen frame through
        // the static MakeGifActivity.getBitmap(), here the 50-pixel one.
        clickFrame(maker, 1, R.id.edit_frame);
        ShadowActivity.IntentForResult edit = shadowOf(maker).getNextStartedActivityForResult();
        assertEquals(EditImageActivity.class.getName(), edit.intent.getComponent().getClassName());
        assertEquals(1, edit.intent.getIntExtra("from_screen", 0));
        assertEquals(50, MakeGifActivity.getBitmap().getWidth());
        // The edited image comes back as a URI string in result_bitmap and replaces the frame at
        // position 1 in place.
        shadowOf(maker).receiveResult(edit.intent, Activity.RESULT_OK,
                new Intent().putExtra("result_bitmap", png("d.png", 60).toString()));
        assertEquals("40,60", widths(maker));

        // A GIF that cannot be written (a file stands where its folder goes) keeps the screen.
        File gifs = new File(app.getFilesDir(), "AnimatedGifs");
        gifs.createNewFile();
        shadowOf(maker).clickMenuItem(R.id.save);
        // A failed write shows a toast instead of finishing, and the frames stay as they were.
        waitFor(() -> "Could not save the Gif".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(maker.isFinishing());
        assertEquals("40,60", widths(maker));
        // Removed so the empty-frames save below starts with no AnimatedGifs entry at all.
        gifs.delete();

        clickFrame(maker, 1, R.id.remove_frame);
        clickFrame(maker, 0, R.id.remove_frame);
        assertEquals("", widths(maker));
        // With no frames, save shows a "No Images Added" dialog and creates no folder.
        shadowOf(maker).clickMenuItem(R.id.save);
        assertEquals("No Images Added", shadowOf((AlertDialog) shownDialog()).getTitle());
        assertFalse(new File(app.getFilesDir(), "AnimatedGifs").exists());
    }

    /** The screen asked for write and read storage with code 502; the user denies both. */
    static void assertAskedForStorage(Activity activity) {
        // Clears earlier toasts so the "Permission Denied" check sees only the one this denial
        // produces.
        ShadowToast.reset();
        ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
        // Robolectric records the permission request as a for-result start with this action; the
        // code is masked because a fragment may have made the request.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", asked.intent.getAction());
        assertEquals(502, asked.requestCode & 0xffff);
        assertArrayEquals(new String[]{WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        // The result mirrors the system dialog's extras, with -1, PERMISSION_DENIED, for each
        // permission.
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[]{WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE})
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{-1, -1}));
        assertEquals("Permission Denied", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void deniedPermissionsAskAgainAndAVideoWithoutUriIsRefused() throws Exception {
        Host host = host(new CreateGifFragment()).get();
        // Without permissions the Create tab asks when shown, and the video button asks again and
        // starts nothing else.
        assertAskedForStorage(host);
        host.findViewById(R.id.select_video).performClick();
        assertAskedForStorage(host);
        assertNull(shadowOf(host).getNextStartedActivityForResult());

        // With permissions, recording starts a video capture; both an empty intent and no intent
        // lead to the cannot-retrieve toast.
        grant();
        // A camera may report success with or without a result intent, and with no video.
        for (Intent result : new Intent[]{new Intent(), null}) {
            ShadowToast.reset();
            shadowOf(host).receiveResult(click(host, R.id.record_video).intent, Activity.RESULT_OK, result);
            assertEquals(app.getString(R.string.toast_cannot_retrieve_selected_video), ShadowToast.getTextOfLatestToast());
        }
        // The latest start is still the camera: no trimmer opened.
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, shadowOf(host).getNextStartedActivity().getAction());
    }

    @Test
    public void cancelLeavesTheVideoAsItWas() throws Exception {
        // Builds the trimmer directly from a path extra.
        Intent intent = new Intent(app, VideoTrimmerActivity.class).putExtra("EXTRA_VIDEO_PATH", video().getPath());
        VideoTrimmerActivity trimmer = Robolectric.buildActivity(VideoTrimmerActivity.class, intent).setup().get();
        withText(trimmer, "Cancel", View.FIND_VIEWS_WITH_TEXT).performClick();
        assertTrue(trimmer.isFinishing());
        // Cancel starts nothing and leaves no part in the cache.
        assertNull(shadowOf(trimmer).getNextStartedActivity());
        assertEquals(0, app.getCacheDir().list().length);
    }
}
