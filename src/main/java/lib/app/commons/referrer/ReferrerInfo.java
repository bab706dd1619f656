package lib.app.commons.referrer;

import android.content.Intent;
import android.net.Uri;

/**
 * Who opened the app with an intent, and from where.
 */
public class ReferrerInfo {
    private String referrer = "";
    private String source = "";

    public ReferrerInfo(Intent intent) {
        if (intent == null) {
            return;
        }
        // Another app of ours opens this one with slots://<package>?openBy=<its name>; otherwise
        // the referrer the system put on the intent.
        Uri data = intent.getData();
        Uri referrerUri = intent.getParcelableExtra(Intent.EXTRA_REFERRER);
        if (data != null && data.isHierarchical() && data.getQueryParameter("openBy") != null) {
            referrer = data.getQueryParameter("openBy");
        } else if (referrerUri != null) {
            referrer = referrerUri.toString();
        } else if (intent.getStringExtra(Intent.EXTRA_REFERRER_NAME) != null) {
            referrer = intent.getStringExtra(Intent.EXTRA_REFERRER_NAME);
        }
        // Notification intents name their source, e.g. "LocalPush".
        if (intent.getStringExtra("intent_source") != null) {
            source = intent.getStringExtra("intent_source");
        }
    }

    public String getReferrer() {
        return referrer;
    }

    public String getSource() {
        return source;
    }
}
