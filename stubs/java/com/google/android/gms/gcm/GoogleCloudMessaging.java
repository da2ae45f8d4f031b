// Stand-in for Google Play services' push registration (com.google.android.gms.gcm.GoogleCloudMessaging):
// no Google service here, so a registration succeeds whenever the device is online and yields a
// new unique id.
package com.google.android.gms.gcm;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {

    private final Context context;

    private GoogleCloudMessaging(Context context) {
        this.context = context;
    }

    /** Holds no state of its own, so each call may give a new instance. */
    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging(context.getApplicationContext());
    }

    /** Blocks; throws IOException("SERVICE_NOT_AVAILABLE") when there is no connected network. */
    public String register(String... senderIds) throws IOException {
        NetworkInfo network = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
                .getActiveNetworkInfo();
        if (network == null || !network.isConnected())
            throw new IOException("SERVICE_NOT_AVAILABLE");
        return TextUtils.join(",", senderIds) + ":" + UUID.randomUUID();
    }
}
