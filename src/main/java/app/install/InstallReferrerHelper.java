/*
 * Opens an InstallReferrerClient and, when setup reports back through the state listener, reads
 * the referrer details and passes them to the callback with the caller's source string. The
 * callback runs only when setup returned OK and the read succeeded. Other setup codes and a
 * RemoteException are logged, and nothing is delivered.
 */
package app.install;

import android.content.Context;
import android.os.RemoteException;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;

import app.util.Logger2;

/**
 * Asks the store's install referrer service once; the callback hears only a referrer that came
 * back.
 */
public class InstallReferrerHelper {
    private static final String TAG = "InstallReferrer";

    public static void fetch(final String source, Context context, final InstallReferrerCallback callback) {
        final InstallReferrerClient client = InstallReferrerClient.newBuilder(context).build();
        client.startConnection(new InstallReferrerStateListener() {
            @Override
            public void onInstallReferrerSetupFinished(int responseCode) {
                if (responseCode == InstallReferrerClient.InstallReferrerResponse.OK) {
                    try {
                        ReferrerDetails details = client.getInstallReferrer();
                        // source is passed through as the callback's appStore argument; both
                        // timestamps come from the library in seconds.
                        callback.OnGetReferrer(source, details.getInstallReferrer(), details.getReferrerClickTimestampSeconds(), details.getInstallBeginTimestampSeconds());
                    } catch (RemoteException e) {
                        Logger2.error(TAG, e.toString());
                    }
                } else {
                    Logger2.warn(TAG, "install referrer not available: " + responseCode);
                }
                // Closes the client after every setup result, whether or not a referrer was read.
                client.endConnection();
            }

            @Override
            public void onInstallReferrerServiceDisconnected() {
                Logger2.warn(TAG, "install referrer service disconnected");
            }
        });
    }
}
