/*
 * Stand-in for the consent SDK's listener registry (the SDK is served by no registry): keeps one
 * download listener and passes results to it.
 */
package com.onetrust.otpublisherssdk;

public class OneTrustDataDownloadListenerSetter {

    private static final OneTrustDataDownloadListenerSetter INSTANCE = new OneTrustDataDownloadListenerSetter();

    private OTPublishersSDK.OneTrustDataDownloadListener listener;

    public static OneTrustDataDownloadListenerSetter getInstance() {
        return INSTANCE;
    }

    public void setOtPrefetchListener(OTPublishersSDK.OneTrustDataDownloadListener listener) {
        this.listener = listener;
    }

    /** Passes the result to the listener, if one is set. */
    public void sendCallback(DownloadCompleteStatus status) {
        if (listener != null) {
            listener.onDownloadComplete(status);
        }
    }
}
