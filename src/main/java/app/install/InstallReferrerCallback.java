package app.install;

public interface InstallReferrerCallback {
    /**
     * appStore is the store that was asked, source the install referrer it recorded; the times
     * are in seconds.
     */
    void OnGetReferrer(String appStore, String source, long clickTime, long installTime);
}
