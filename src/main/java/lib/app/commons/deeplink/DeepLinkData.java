package lib.app.commons.deeplink;

import android.content.Intent;
import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

/**
 * The deep link an intent opened the app with, such as slots://host/path?key=value. An intent
 * without data, or no intent, gives "" and no params.
 */
public class DeepLinkData {

    public interface DeepLinkListener {
        void onChange(DeepLinkData deepLinkData);
    }

    private final Uri uri;

    public DeepLinkData(Intent intent) {
        uri = intent == null ? null : intent.getData();
    }

    public String getLink() {
        return uri == null ? "" : uri.toString();
    }

    public String getHost() {
        return uri == null || uri.getHost() == null ? "" : uri.getHost();
    }

    public String getPath() {
        return uri == null || uri.getPath() == null ? "" : uri.getPath();
    }

    /**
     * The query parameters; for a repeated name the first value.
     */
    public Map<String, String> getParams() {
        Map<String, String> params = new HashMap<>();
        if (uri != null && uri.isHierarchical()) {
            for (String name : uri.getQueryParameterNames()) {
                params.put(name, uri.getQueryParameter(name));
            }
        }
        return params;
    }
}
