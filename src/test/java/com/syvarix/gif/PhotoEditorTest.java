/*
 * Robolectric tests of the photo editing flow: picking a photo into EditImageActivity, drawing a
 * brush stroke and saving it into the app's PhotoEditor files folder, then seeing it listed,
 * shared or deleted from PhotoEditorFragment or PhotoEditorActivity. Further tests return an
 * edited frame to MakeGifActivity, check that back or a cancelled pick saves nothing, and check
 * that denied storage permissions are asked for once. Helpers write red 200x200 PNGs, drain the
 * main looper and replay touch strokes in photo pixel coordinates. A saved edit is checked by
 * decoding it and comparing one pixel on the stroke's row with one off it.
 */
package com.syvarix.gif;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ViewFlipper;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import ja.burhanrashid52.photoeditor.PhotoEditorView;

public class PhotoEditorTest extends AppTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The folder saves are expected in and the grids list from; tests read and fill it directly,
     * and the share Uris end in its name.
     */
    private final File folder = new File(app.getFilesDir(), "PhotoEditor");

    /**
     * Runs before each test so screens do not stop to ask for storage; the denial test denies both
     * again afterwards.
     */
    @Before
    public void grant() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    /** A 200x200 red PNG. */
    static File png(File file) throws Exception {
        // The PhotoEditor folder does not exist until something is saved there, so the parent is
        // created before the stream opens.
        file.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        // Every pixel is pure red, so any pixel a stroke touches compares unequal to Color.RED
        // while untouched ones stay equal.
        bitmap.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    Bitmap open(Uri uri) throws Exception {
        return BitmapFactory.decodeStream(app.getContentResolver().openInputStream(uri));
    }

    /**
     * Runs tasks queued on the main looper, such as posted layout or list loading, so views
     * reflect them before the next assert.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A brush stroke across the photo at height y, from x=20 to x=80 (pixels from the photo's corner). */
    static void stroke(EditImageActivity editor, int y) {
        // Idling first lets the photo be laid out and its image matrix set; the offsets below read
        // both.
        idle();
        PhotoEditorView view = editor.findViewById(R.id.photo_editor_view);
        ImageView photo = view.getSource();
        float[] m = new float[9];
        // The matrix translation is where the bitmap's corner sits inside the ImageView, added to
        // the view's own left and top.
        photo.getImageMatrix().getValues(m);
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < 4; i++) {
            // For i = 0..3 this gives x offsets 20, 40, 60 and 80 at event times 0 to 3 ms, all at
            // the same y, so a stroke at y = 50 covers pixel (50, 50).
            view.dispatchTouchEvent(MotionEvent.obtain(0, i, actions[i], photo.getLeft() + m[Matrix.MTRANS_X] + 20 + 20 * i, photo.getTop() + m[Matrix.MTRANS_Y] + y, 0));
        }
    }

    static void save(EditImageActivity editor) throws Exception {
        editor.findViewById(R.id.save).performClick();
        // Saving ends by finishing the editor, so waiting on isFinishing lets the test read the
        // saved file afterwards.
        waitFor(editor::isFinishing);
    }

    @Test
    public void photoEditorTabEditsAPickedPhotoAndListsIt() throws Exception {
        ActivityController<Host> host = host(new PhotoEditorFragment());
        // With the folder still empty, the placeholder is shown.
        assertEquals(View.VISIBLE, host.get().findViewById(R.id.no_edited_images).getVisibility());
        host.get().findViewById(R.id.edit_photo_fab).performClick();
        // The editor is built from the exact intent the button started, keeping its extras.
        EditImageActivity editor = Robolectric.buildActivity(EditImageActivity.class, shadowOf(host.get()).getNextStartedActivity()).setup().get();
        IntentForResult picker = shadowOf(editor).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getAction());
        assertEquals("image/*", picker.intent.getType());
        // Answers the picker with a file Uri of a fresh red PNG.
        shadowOf(editor).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png(new File(app.getCacheDir(), "pick.png")))));
        stroke(editor, 50);
        save(editor);

        File[] saved = folder.listFiles();
        assertEquals(1, saved.length);
        Bitmap edited = open(Uri.fromFile(saved[0]));
        // x = 50 lies between the stroke's 20 and 80 on row 50, so it changed; row 150 is far from
        // the stroke and stays red.
        assertNotEquals(Color.RED, edited.getPixel(50, 50));
        assertEquals(Color.RED, edited.getPixel(50, 150));
        // The pause and resume makes the tab list the folder again; idle then delivers the posted
        // update.
        host.pause().resume();
        idle();
        assertEquals(1, ((RecyclerView) host.get().findViewById(R.id.photo_editor_images)).getAdapter().getItemCount());
        assertEquals(View.GONE, host.get().findViewById(R.id.no_edited_images).getVisibility());
    }

    RecyclerView selectBoth(Host host) {
        idle();
        RecyclerView grid = host.findViewById(R.id.photo_editor_images);
        grid.getChildAt(0).performClick();
        grid.getChildAt(1).performClick();
        idle();
        // An image alpha of 100 on the second item is the selected look this helper relies on.
        assertEquals(100, ((ImageView) grid.findViewHolderForAdapterPosition(1).itemView).getImageAlpha());
        return grid;
    }

    /** share sends files as content Uris of the app's FileProvider that the receiver may read. */
    static void assertShared(Intent share, File... files) {
        assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
        ArrayList<Uri> streams = new ArrayList<>();
        for (File file : files) {
            streams.add(Uri.parse("content://com.syvarix.gif.provider/files/PhotoEditor/" + file.getName()));
        }
        assertEquals(streams, share.getParcelableArrayListExtra(Intent.EXTRA_STREAM));
        assertTrue((share.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void selectedPhotosAreSharedAndDeletedFromTheActionMode() throws Exception {
        // Both files exist before the host starts, so the grid shows two items.
        File a = png(new File(folder, "a.png")), b = png(new File(folder, "b.png"));
        ActivityController<Host> controller = host(new PhotoEditorFragment());
        Host host = controller.get();
        selectBoth(host);
        host.mode.getMenu().performIdentifierAction(R.id.image_share, 0);
        assertShared(shadowOf(host).getNextStartedActivity(), a, b);
        // Sharing also ends the action mode.
        assertNull(host.mode);

        controller.pause().resume();
        RecyclerView grid = selectBoth(host);
        host.mode.getMenu().performIdentifierAction(R.id.image_delete, 0);
        // Delete removes both files from disk and from the adapter.
        assertFalse(a.exists() || b.exists());
        assertEquals(0, grid.getAdapter().getItemCount());
        assertNull(host.mode);
    }

    @Test
    public void editedFrameReplacesTheFrameInMakeGif() throws Exception {
        ArrayList<String> uris = new ArrayList<>();
        for (String name : new String[]{"f0.png", "f1.png"}) {
            // Frames are passed to MakeGifActivity as file Uri strings under the extra uri_list.
            uris.add(Uri.fromFile(png(new File(app.getCacheDir(), name))).toString());
        }
        MakeGifActivity make = Robolectric.buildActivity(MakeGifActivity.class, new Intent(app, MakeGifActivity.class).putExtra("uri_list", uris)).setup().get();
        idle();
        RecyclerView strip = make.findViewById(R.id.images_recycle_view);
        // Edits the second frame, index 1.
        strip.getChildAt(1).findViewById(R.id.edit_frame).performClick();
        IntentForResult edit = shadowOf(make).getNextStartedActivityForResult();
        // from_screen 1 marks an edit started from MakeGifActivity, which returns its result
        // instead of saving to the folder.
        assertEquals(1, edit.intent.getIntExtra("from_screen", 0));
        EditImageActivity editor = Robolectric.buildActivity(EditImageActivity.class, edit.intent).setup().get();
        stroke(editor, 50);
        editor.findViewById(R.id.undo).performClick();
        // The first stroke at row 50 is undone, so the result is expected red at row 50 and
        // changed at row 150.
        stroke(editor, 150);
        save(editor);

        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        Intent result = shadowOf(editor).getResultIntent();
        // result_bitmap holds the saved image's Uri as a string.
        Bitmap edited = open(Uri.parse(result.getStringExtra("result_bitmap")));
        assertEquals(Color.RED, edited.getPixel(50, 50));
        assertNotEquals(Color.RED, edited.getPixel(50, 150));
        shadowOf(make).receiveResult(edit.intent, Activity.RESULT_OK, result);
        ViewFlipper flipper = make.findViewById(R.id.view_flipper);
        // The flipper's child 1 shows frame 1, which now holds the edited bitmap.
        Bitmap shown = ((BitmapDrawable) ((ImageView) flipper.getChildAt(1)).getDrawable()).getBitmap();
        assertNotEquals(Color.RED, shown.getPixel(50, 150));
    }

    @Test
    public void backOrNoPickedPhotoSavesNothing() throws Exception {
        // from_screen 2 starts with a picker; cancelling that pick finishes the editor.
        EditImageActivity picking = Robolectric.buildActivity(EditImageActivity.class, new Intent().putExtra("from_screen", 2)).setup().get();
        IntentForResult picker = shadowOf(picking).getNextStartedActivityForResult();
        shadowOf(picking).receiveResult(picker.intent, Activity.RESULT_CANCELED, null);
        assertTrue(picking.isFinishing());

        // The editor opened with from_screen 1 is given this static bitmap beforehand, since its
        // intent carries no image.
        MakeGifActivity.selectedBitmapForEditing = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        EditImageActivity editor = Robolectric.buildActivity(EditImageActivity.class, new Intent().putExtra("from_screen", 1)).setup().get();
        stroke(editor, 50);
        editor.onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(editor).getResultCode());
        // Back after a stroke writes neither the frame file in the cache nor the PhotoEditor
        // folder.
        assertFalse(new File(app.getCacheDir(), "edited_frame.png").exists() || folder.exists());
    }

    /** The screen asks for storage; once the user denies, the resume that follows does not ask again. */
    private static void assertAsksOnce(ActivityController<?> screen) {
        CreateGifTest.assertAskedForStorage(screen.get());
        screen.pause().resume();
        // After the denial, the resume makes no new request.
        assertNull(shadowOf(screen.get()).getNextStartedActivityForResult());
    }

    @Test
    public void deniedPermissionsAreAskedForOnceByTheTabAndTheActivity() {
        // Overrides the grant made before each test.
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        assertAsksOnce(host(new PhotoEditorFragment()));
        assertAsksOnce(Robolectric.buildActivity(PhotoEditorActivity.class).setup());
    }

    @Test
    public void photoEditorActivityShowsShareAndDeleteForASelection() throws Exception {
        File photo = png(new File(folder, "a.png"));
        PhotoEditorActivity activity = Robolectric.buildActivity(PhotoEditorActivity.class).setup().get();
        idle();
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        // With nothing selected, share is hidden.
        assertFalse(menu.findItem(R.id.image_share).isVisible());
        RecyclerView grid = activity.findViewById(R.id.photo_editor_images);
        assertEquals(1, grid.getAdapter().getItemCount());
        grid.getChildAt(0).performClick();
        assertTrue(menu.findItem(R.id.image_share).isVisible() && menu.findItem(R.id.image_delete).isVisible());
        activity.onOptionsItemSelected(menu.findItem(R.id.image_share));
        assertShared(shadowOf(activity).getNextStartedActivity(), photo);
        activity.onOptionsItemSelected(menu.findItem(R.id.image_delete));
        // Deleting the only photo removes the file and hides the menu items again.
        assertFalse(photo.exists() || menu.findItem(R.id.image_delete).isVisible());
    }
}
