/*
 * Keeps the working photo as a PNG in app-private storage and routes the user through each tool.
 * Picking decodes the gallery image and saves it there; Blur and Swirl set
 * globals.currentBlurEffect and open standardBlurActivity, whose "shouldMove" result opens
 * regBlurActivity or radialBlurActivity. A "shouldSave" result from those, or "dosave" from the
 * sticker screen, copies the photo to the external pictures folder, then opens
 * saveRequestActivity. Other screens set globals.didChangeBitmap, which onResume checks before
 * reloading the preview.
 */
package com.dalnevo.faceblur;

import android.Manifest;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * The start: pick a photo, then blur, swirl or add stickers to it. Each tool's screens are
 * chained here, and an edited photo goes on to saveRequestActivity.
 */
public class mainActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Each step has its own code so onActivityResult can tell which screen answered.
     */
    static final int PICK_REQUEST_CODE = 10;
    static final int SHAPE_REQUEST_CODE = 11;
    static final int BLUR_REQUEST_CODE = 12;
    static final int STICKER_REQUEST_CODE = 13;

    ImageView photoView;
    String savePath;
    /**
     * Only the latest save task is held, so onDestroy can detach its callback.
     */
    saveLocally asyncTaskSave;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_activity);

        // The working photo that every tool reads and overwrites.
        ContextWrapper cw = new ContextWrapper(getApplicationContext());
        // getDir creates the private folder if it is missing.
        File directory = cw.getDir(globals.dirName, Context.MODE_PRIVATE);
        savePath = new File(directory, globals.photoName + globals.photoExt).getAbsolutePath();

        photoView = findViewById(R.id.imageView);
        findViewById(R.id.pickbtn).setOnClickListener(this);
        findViewById(R.id.blurbtn).setOnClickListener(this);
        findViewById(R.id.swirlbtn).setOnClickListener(this);
        findViewById(R.id.stickerbtn).setOnClickListener(this);

        // saveRequestActivity checks this permission before it shares or saves.
        if(ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED){
            // The answer to this request is not handled here.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
        }

        // Shows a photo kept from an earlier run, if the file exists.
        showPhoto();
    }

    @Override
    protected void onDestroy(){
        if(asyncTaskSave != null) {
            // Drops the callback so the task no longer refers to this destroyed screen.
            asyncTaskSave.setListener(null);
        }
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Decoding only when the flag is set avoids reloading the photo on every return to this
        // screen.
        if(globals.didChangeBitmap) {
            showPhoto();
        }
    }

    private void showPhoto() {
        // Cleared first so each change is shown once.
        globals.didChangeBitmap = false;
        if(new File(savePath).exists()) {
            // decodeFile gives null for a file it cannot read, which empties the view.
            photoView.setImageBitmap(BitmapFactory.decodeFile(savePath));
        }
    }

    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.pickbtn) {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");
            startActivityForResult(intent, PICK_REQUEST_CODE);
        }
        // The tools act only once a photo has been picked.
        else if(!new File(savePath).exists()) {
            return;
        }
        else if(v.getId() == R.id.stickerbtn) {
            startActivityForResult(new Intent(this, stickerPickActivity.class), STICKER_REQUEST_CODE);
        }
        else {
            // Any other button is Blur or Swirl: blurbtn gives effect 1, the other gives 2.
            globals.currentBlurEffect = v.getId() == R.id.blurbtn ? 1 : 2;
            startActivityForResult(new Intent(this, standardBlurActivity.class), SHAPE_REQUEST_CODE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled screen, or one that returns no intent, changes nothing.
        if(resultCode != RESULT_OK || data == null) {
            return;
        }
        if(requestCode == PICK_REQUEST_CODE) {
            // The stream is closed by try-with-resources; an IOException while opening it, or an
            // image that fails to decode, leaves the photo as it was.
            try (InputStream in = getContentResolver().openInputStream(data.getData())) {
                Bitmap picked = BitmapFactory.decodeStream(in);
                if(picked != null) {
                    // openSave is false, so a successful write just refreshes the preview.
                    save(picked, savePath, false);
                }
            } catch (IOException e) {
            }
        }
        else if(requestCode == SHAPE_REQUEST_CODE && data.getBooleanExtra("shouldMove", false)) {
            // The effect chosen at the button press picks which blur screen follows the shape
            // step.
            Class<?> blurScreen = globals.currentBlurEffect == 1 ? regBlurActivity.class : radialBlurActivity.class;
            startActivityForResult(new Intent(this, blurScreen), BLUR_REQUEST_CODE);
        }
        else if((requestCode == BLUR_REQUEST_CODE && data.getBooleanExtra("shouldSave", false))
                || (requestCode == STICKER_REQUEST_CODE && data.getBooleanExtra("dosave", false))) {
            // The save screen works on its own copy in the shared pictures folder.
            File saveFile = new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES), globals.tmpName + globals.photoExt);
            // Decodes the working photo and writes it again as the save screen's copy; success
            // opens that screen.
            save(BitmapFactory.decodeFile(savePath), saveFile.getAbsolutePath(), true);
        }
    }

    /**
     * Writes the bitmap to path, then shows the picked photo or opens the save screen.
     */
    private void save(Bitmap bitmap, String path, final Boolean openSave) {
        asyncTaskSave = new saveLocally(path, 0f);
        asyncTaskSave.setListener(new saveLocally.bTaskListener() {
            @Override
            public void bTaskFinished(Boolean didWork) {
                // A failed write does nothing, so neither screen opens.
                if(didWork && openSave) {
                    startActivity(new Intent(mainActivity.this, saveRequestActivity.class));
                }
                else if(didWork) {
                    showPhoto();
                }
            }
        });
        asyncTaskSave.execute(bitmap);
    }
}
