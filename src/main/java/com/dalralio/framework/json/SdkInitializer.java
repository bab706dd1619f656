package com.dalralio.framework.json;

import android.app.Application;

import com.google.firebase.FirebaseApp;

import app.util.Logger2;

/**
 * Starts the SDKs that nothing else starts.
 */
public class SdkInitializer {
    /**
     * FirebaseApp takes its project values from the google_app_id, google_api_key, project_id and
     * gcm_defaultSenderId string resources.
     */
    public static void init(Application application) {
        if (FirebaseApp.getApps(application).isEmpty() && FirebaseApp.initializeApp(application) == null) {
            Logger2.error("SdkInitializer", "FirebaseApp not started: its string resources are missing");
        }
    }
}
