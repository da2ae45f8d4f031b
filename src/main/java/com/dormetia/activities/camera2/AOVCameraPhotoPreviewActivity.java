package com.dormetia.activities.camera2;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.dormetia.R;
import com.dormetia.activities.common.BaseActivity;
import com.bergmannsoft.util.ImageUtils;

/**
 * Full-screen preview of the photo at the "path" extra, a local file or an http(s) URL. A tap
 * closes it.
 */
public class AOVCameraPhotoPreviewActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_photo_preview);

        final ImageView image = (ImageView) findViewById(R.id.preview_image);
        String path = getIntent().getStringExtra("path");
        if (path != null && (path.startsWith("http://") || path.startsWith("https://"))) {
            ImageUtils.bitmapUrl(path, new ImageUtils.BitmapUrlCallback() {
                @Override
                public void onCompleted(Bitmap bitmap) {
                    image.setImageBitmap(bitmap);
                }
            });
        } else if (path != null) {
            // Half size on each side, as PhotoItem decodes camera photos.
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 2;
            image.setImageBitmap(BitmapFactory.decodeFile(path, options));
        }
    }

    public void closeAction(View view) {
        finish();
    }
}
