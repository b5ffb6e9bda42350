/*
 * Puts a PhotoEditor in brush mode on top of PhotoEditorView and takes its picture from one of two
 * places, depending on from_screen. With 1, the bitmap comes from MakeGifActivity.getBitmap(), and
 * saving writes a fixed cache file whose file URI goes back as the result_bitmap extra. Any other
 * value opens the system picker, decodes the picked image into the editor, and saving writes a
 * timestamped PNG into the app's PhotoEditor folder without setting a result. Undo and Save are
 * the only click targets.
 */
package com.syvarix.gif;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.io.FileNotFoundException;

import ja.burhanrashid52.photoeditor.PhotoEditor;
import ja.burhanrashid52.photoeditor.PhotoEditorView;

/// Edits a frame of MakeGifActivity (from_screen=1) or a photo from the picker (from_screen=2)
/// with brush drawing and undo, then saves it.
public class EditImageActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Request code used when starting the image picker.
     */
    private static final int PICK_IMAGE = 601;
    private PhotoEditorView photoEditorView;
    private PhotoEditor photoEditor;
    /**
     * Defaults to 0 when the extra is missing, and 0 takes the picker path just as 2 does.
     */
    private int fromScreen;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_image);
        photoEditorView = findViewById(R.id.photo_editor_view);
        photoEditor = new PhotoEditor.Builder(this, photoEditorView).build();
        photoEditor.setBrushDrawingMode(true);
        findViewById(R.id.undo).setOnClickListener(this);
        findViewById(R.id.save).setOnClickListener(this);

        fromScreen = getIntent().getIntExtra("from_screen", 0);
        if (fromScreen == 1) {
            photoEditorView.getSource().setImageBitmap(MakeGifActivity.getBitmap());
        } else if (savedInstanceState == null) {
            startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), PICK_IMAGE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Without a photo (picker cancelled or unreadable) there is nothing to edit.
        if (resultCode != RESULT_OK) {
            finish();
            return;
        }
        try {
            photoEditorView.getSource().setImageBitmap(BitmapFactory.decodeStream(getContentResolver().openInputStream(data.getData())));
        } catch (FileNotFoundException e) {
            finish();
        }
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.undo) {
            photoEditor.undo();
        } else {
            save();
        }
    }

    private void save() {
        final File file;
        if (fromScreen == 1) {
            // The fixed name means each save overwrites the previous edited frame.
            file = new File(getCacheDir(), "edited_frame.png");
        } else {
            File folder = new File(getFilesDir(), "PhotoEditor");
            // The mkdirs result is ignored; it returns false when the folder already exists.
            folder.mkdirs();
            // The millisecond timestamp keeps successive saves under distinct names.
            file = new File(folder, "photo-" + System.currentTimeMillis() + ".png");
        }
        photoEditor.saveAsFile(file.getPath(), new PhotoEditor.OnSaveListener() {
            @Override
            public void onSuccess(String imagePath) {
                // On the picker path the screen just closes, and the PNG stays in the folder.
                if (fromScreen == 1) {
                    setResult(RESULT_OK, new Intent().putExtra("result_bitmap", Uri.fromFile(file).toString()));
                }
                finish();
            }

            @Override
            public void onFailure(Exception exception) {
                // The activity stays open after a failed save, so the user can try again.
                Toast.makeText(EditImageActivity.this, "Could not save the image", Toast.LENGTH_SHORT).show();
            }
        });
    }
}
