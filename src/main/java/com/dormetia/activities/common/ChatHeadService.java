/*
 * Adds one image view to a system overlay window on the first start and keeps it until the service
 * is destroyed. Each start command replaces the image with App's next silhouette bitmap. The
 * window neither takes focus nor receives touches. Every start returns START_NOT_STICKY, so the
 * system does not recreate the service after killing it.
 */
package com.dormetia.activities.common;

import android.app.Service;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.ImageView;

import com.dormetia.App;

/**
 * Floats the next silhouette (App.getNextSilhouette) over the camera until the service is
 * stopped. Each start shows the silhouette set last. Without the overlay permission it stops.
 */
public class ChatHeadService extends Service {

    private WindowManager windowManager;
    private ImageView silhouetteOverlay;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // canDrawOverlays exists only from Android M on; earlier versions get the overlay
        // permission at install.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(this)) {
            stopSelf();
            return START_NOT_STICKY;
        }

        if (silhouetteOverlay == null) {
            // The view and its window are created once; later starts only swap the bitmap.
            windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
            silhouetteOverlay = new ImageView(this);
            // Touches go through to the camera underneath.
            WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                            ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                            : WindowManager.LayoutParams.TYPE_PHONE,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                    PixelFormat.TRANSLUCENT);
            // Pinned to the top-left corner, 100 pixels below the top edge.
            params.gravity = Gravity.LEFT | Gravity.TOP;
            params.y = 100;
            windowManager.addView(silhouetteOverlay, params);
        }
        silhouetteOverlay.setImageBitmap(App.getInstance().getNextSilhouette());
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        if (silhouetteOverlay != null) {
            // The view must be removed from the window manager, or its window stays on screen
            // after the service ends.
            windowManager.removeView(silhouetteOverlay);
            silhouetteOverlay = null;
        }
        super.onDestroy();
    }
}
