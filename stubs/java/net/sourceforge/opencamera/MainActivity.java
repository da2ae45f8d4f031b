// Stand-in for Open Camera's main screen (net.sourceforge.opencamera.MainActivity), which no
// package registry serves: a plain camera with no device behind it. Still photos are solid-colour
// JPEGs of camera size; a video capture is a solid-colour clip with a tone, as long as the time
// between the two taps on the shutter, made by the ffmpeg runner.
package net.sourceforge.opencamera;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.dormetia.R;
import com.netcompss.ffmpeg4android.CommandValidationException;
import com.netcompss.loader.LoadJNI;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class MainActivity extends Activity {

    private static final String TAG = "MainActivity";
    private static final int PHOTO_COLOUR = 0xFF8090A0;
    private static final int BACK_CAMERA_COLOUR = 0xFF2050A0;
    private static final int FRONT_CAMERA_COLOUR = 0xFF40A040;

    private boolean videoMode;
    private int clipColour;
    private long recordingStart = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.opencamera_main);
        videoMode = MediaStore.ACTION_VIDEO_CAPTURE.equals(getIntent().getAction());
        // The camera facing only shows in the colour of the clip.
        clipColour = getIntent().getIntExtra("android.intent.extras.CAMERA_FACING", 0) == 1
                ? FRONT_CAMERA_COLOUR : BACK_CAMERA_COLOUR;
        findViewById(R.id.opencamera_preview).setBackgroundColor(videoMode ? clipColour : PHOTO_COLOUR);

        final Button shutter = (Button) findViewById(R.id.take_photo);
        shutter.setText(videoMode ? "Record" : "Photo");
        shutter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!videoMode) {
                    takePhoto(shutter);
                } else if (recordingStart < 0) {
                    recordingStart = SystemClock.uptimeMillis();
                    shutter.setText("Stop");
                } else {
                    stopRecording(SystemClock.uptimeMillis() - recordingStart);
                }
            }
        });
    }

    /** Called after each still photo is written; the shutter stays disabled until then. */
    protected void onPhotoSaved(File file) {
        findViewById(R.id.take_photo).setEnabled(true);
    }

    /**
     * Still photos ignore any EXTRA_OUTPUT and never set a result or finish the activity, whereas
     * Open Camera, started with ACTION_IMAGE_CAPTURE, writes the photo there and returns to the
     * caller.
     */
    private void takePhoto(View shutter) {
        shutter.setEnabled(false);
        File file = newFile(Environment.DIRECTORY_PICTURES, "IMG_", ".jpg");
        Bitmap bitmap = Bitmap.createBitmap(1600, 1200, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(PHOTO_COLOUR);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            Log.e(TAG, "photo not saved: " + file, e);
            shutter.setEnabled(true);
            return;
        } finally {
            bitmap.recycle();
        }
        onPhotoSaved(file);
    }

    private void stopRecording(long millis) {
        recordingStart = -1;
        Uri output = getIntent().getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        File file = output != null ? new File(output.getPath()) : newFile(Environment.DIRECTORY_MOVIES, "VID_", ".mp4");
        String[] command = {"ffmpeg", "-y",
                "-f", "lavfi", "-i", String.format(Locale.US, "color=c=0x%06X:s=640x360:r=30", clipColour & 0xFFFFFF),
                "-f", "lavfi", "-i", "sine=frequency=440:sample_rate=44100",
                "-t", String.format(Locale.US, "%.3f", millis / 1000.0),
                "-c:v", "libx264", "-preset", "ultrafast", "-pix_fmt", "yuv420p", "-c:a", "aac",
                file.getAbsolutePath()};
        try {
            new LoadJNI().run(command, getFilesDir().getAbsolutePath() + "/", this);
            setResult(RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        } catch (CommandValidationException e) {
            Log.e(TAG, "video not recorded: " + e.getMessage());
            setResult(RESULT_CANCELED);
        }
        finish();
    }

    private File newFile(String type, String prefix, String extension) {
        // Files not named by EXTRA_OUTPUT go under the app's own external files folder, not the
        // DCIM/OpenCamera folder that Open Camera uses by default.
        File dir = getExternalFilesDir(type);
        dir.mkdirs();
        String stamp = prefix + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        File file = new File(dir, stamp + extension);
        for (int n = 1; file.exists(); n++)
            file = new File(dir, stamp + "_" + n + extension);
        return file;
    }
}
