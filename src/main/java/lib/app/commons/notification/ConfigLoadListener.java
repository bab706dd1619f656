/*
 * Gets the observed name and a ParamStore holding the changed flag.
 */
package lib.app.commons.notification;

import app.util.ParamStore;

public interface ConfigLoadListener {
    void onReceive(String key, ParamStore paramStore);
}
