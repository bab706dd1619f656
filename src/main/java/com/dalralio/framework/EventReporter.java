/*
 * Sends a JSON report to clientReportUrl as a signed HTTP POST and only logs the outcome.
 * getInstance() creates one instance on first use and then returns it. sendReport reads the
 * signing keys from RemoteConfig on every call, so a key change there applies to the next report.
 */
package com.dalralio.framework;

import app.core.common.connection.Connection;
import app.core.common.connection.SignedConnection;
import app.core.common.connection.http.HttpRequest;
import app.util.ErrorDetail;
import app.util.Logger2;

import com.pelvinia.common.config.RemoteConfig;

import org.json.JSONObject;

public class EventReporter {

    public static EventReporter getInstance() {
        if (instance == null) {
            instance = new EventReporter();
        }

        return instance;
    }

    private static EventReporter instance;

    /**
     * Public and mutable; sendReport reads it on each call, so a new value applies only to reports
     * sent after the change.
     */
    public static String clientReportUrl = "https://report-server.example/slots/clientreport";



    public void sendReport(JSONObject report) {
        // Empty objects are dropped without a request being made; Utils.GetPushData returns one
        // when building the payload fails.
        if (report.length() == 0) {
            return;
        }

        SignedConnection post = new SignedConnection(clientReportUrl, HttpRequest.Method.POST, report);
        String sigKey = RemoteConfig.getString("libCommons", "Connection", "SigKey");
        String hashKey = RemoteConfig.getString("libCommons", "Connection", "HashKey");
        post.setSignKeys(hashKey, sigKey);
        post.setConnectionFinishedListener(new Connection.ConnectionFinishedListener() {
            @Override
            public void onConnectionFinished(Connection clientResponse) {
                if (clientResponse.isSucceeded()) {
                    Logger2.debug("push --- SendEs : ", " successful");

                }
            }

            @Override
            public void onConnectionFailed(Connection clientResponse, ErrorDetail error) {
                Logger2.debug("push --- SendEs : ", " falure " + error.toString());
            }
        });

        post.start();
    }
}
