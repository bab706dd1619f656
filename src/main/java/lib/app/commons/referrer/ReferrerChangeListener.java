/*
 * Receives the ReferrerInfo built from an intent that opened the app.
 */
package lib.app.commons.referrer;

public interface ReferrerChangeListener {
    void onOpenReferrerChange(ReferrerInfo referrerInfo);
}
