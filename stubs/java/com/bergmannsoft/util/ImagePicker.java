// Stand-in for the BergmannSoft image picker (com.bergmannsoft.util.ImagePicker), which no
// package registry serves: picks an image from the gallery, crops its centre square, scales it
// and writes it as JPEG under Utils.photoDir().
package com.bergmannsoft.util;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class ImagePicker {

    public interface ImagePickerListener {
        /** The written JPEG, or null when the picked image could not be read or written. */
        void onImage(File imageFile);

        void onCancel();
    }

    private static final String TAG = "ImagePicker";
    // The app's own codes are 0, 1, 7, 1000, 1100 and 1337.
    private static final int REQUEST_PICK_IMAGE = 2917;
    private static ImagePicker instance;

    private Activity activity;
    private ImagePickerListener listener;
    private int size;

    /** One picker, so that the instance that started the pick also gets its result. */
    public static synchronized ImagePicker getInstance(Activity activity) {
        if (instance == null)
            instance = new ImagePicker();
        instance.activity = activity;
        return instance;
    }

    public void pickUpSquared(ImagePickerListener listener, int size) {
        this.listener = listener;
        this.size = size;
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        activity.startActivityForResult(intent, REQUEST_PICK_IMAGE);
    }

    /** Takes only this picker's result; the listener is called on the calling thread. */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_PICK_IMAGE || listener == null)
            return;
        if (resultCode != Activity.RESULT_OK || data == null || data.getData() == null) {
            listener.onCancel();
            return;
        }
        File file = null;
        try {
            Bitmap picked = decode(data.getData());
            if (picked != null) {
                int side = Math.min(picked.getWidth(), picked.getHeight());
                Bitmap square = Bitmap.createBitmap(picked,
                        (picked.getWidth() - side) / 2, (picked.getHeight() - side) / 2, side, side);
                file = new File(Utils.photoDir(), "IMG_" + System.currentTimeMillis() + ".jpg");
                if (!ImageUtils.saveBitmap(Bitmap.createScaledBitmap(square, size, size, true), file.getAbsolutePath()))
                    file = null;
            }
        } catch (IOException e) {
            Log.e(TAG, "reading " + data.getData(), e);
            file = null;
        }
        listener.onImage(file);
    }

    /** Decodes the picked image, sampled down while both sides stay at least the asked size. */
    private Bitmap decode(Uri uri) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        InputStream in = activity.getContentResolver().openInputStream(uri);
        try {
            BitmapFactory.decodeStream(in, null, options);
        } finally {
            in.close();
        }
        int sample = 1;
        while (Math.min(options.outWidth, options.outHeight) / (sample * 2) >= size)
            sample *= 2;
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        in = activity.getContentResolver().openInputStream(uri);
        try {
            return BitmapFactory.decodeStream(in, null, options);
        } finally {
            in.close();
        }
    }
}
