// Stand-in for android-cropimage (com.android.camera), which no package registry serves.
package com.android.camera;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;

import java.io.IOException;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Cuts the largest centred part of the intent's image that has the asked aspect ratio, scales it
 * down to fit the asked size, writes it as PNG to the save URI and returns that URI as the result
 * intent's action. A source that cannot be read or a save that fails cancels.
 */
public class CropImage extends Activity {
    private static final String TAG = "CropImage";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        Uri saveUri = intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try {
            Bitmap source;
            try (InputStream in = "file".equals(intent.getData().getScheme())
                    ? new FileInputStream(intent.getData().getPath())
                    : getContentResolver().openInputStream(intent.getData())) {
                source = BitmapFactory.decodeStream(in);
            }
            if (source == null) {
                throw new IOException("cannot decode " + intent.getData());
            }
            // Unlike the library's activity, which shows a crop frame that the user moves and
            // resizes before saving, this stub shows no frame and always takes the largest centred
            // region of the asked ratio.
            Bitmap cropped = crop(source,
                    intent.getIntExtra(CropImageIntentBuilder.EXTRA_ASPECT_X, 1),
                    intent.getIntExtra(CropImageIntentBuilder.EXTRA_ASPECT_Y, 1),
                    intent.getIntExtra(CropImageIntentBuilder.EXTRA_OUTPUT_X, 0),
                    intent.getIntExtra(CropImageIntentBuilder.EXTRA_OUTPUT_Y, 0));
            try (OutputStream out = "file".equals(saveUri.getScheme())
                    ? new FileOutputStream(saveUri.getPath())
                    : getContentResolver().openOutputStream(saveUri)) {
                cropped.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            setResult(RESULT_OK, new Intent(saveUri.toString()));
        } catch (IOException | RuntimeException e) {
            Log.w(TAG, "crop failed", e);
            setResult(RESULT_CANCELED);
        }
        finish();
    }

    private static Bitmap crop(Bitmap source, int aspectX, int aspectY, int outputX, int outputY) {
        int width = source.getWidth();
        int height = source.getHeight();
        if ((long) width * aspectY > (long) height * aspectX) {
            width = height * aspectX / aspectY;
        } else {
            height = width * aspectY / aspectX;
        }
        width = Math.max(width, 1);
        height = Math.max(height, 1);
        float scale = 1f;
        if (outputX > 0 && outputY > 0) {
            scale = Math.min(1f, Math.min((float) outputX / width, (float) outputY / height));
        }
        Bitmap cropped = Bitmap.createBitmap(source, (source.getWidth() - width) / 2,
                (source.getHeight() - height) / 2, width, height);
        if (scale < 1f) {
            cropped = Bitmap.createScaledBitmap(cropped, Math.max(1, Math.round(width * scale)),
                    Math.max(1, Math.round(height * scale)), true);
        }
        return cropped;
    }
}
