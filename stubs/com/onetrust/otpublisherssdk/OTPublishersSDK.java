/*
 * Stand-in for the consent SDK's entry point (the SDK is served by no registry): getInstance gives
 * the Intent of the plain consent screen, OTPublishersSDKActivity, with the arguments as extras.
 */
package com.onetrust.otpublisherssdk;

import android.content.Context;
import android.content.Intent;

public class OTPublishersSDK {

    private final Context context;

    public OTPublishersSDK(Context context) {
        this.context = context;
    }

    public Intent getInstance(String scriptUrl, String domainId, boolean forceLoad) {
        return new Intent(context, OTPublishersSDKActivity.class)
                .putExtra("script_url", scriptUrl)
                .putExtra("domain_id", domainId)
                .putExtra("force_load", forceLoad);
    }

    /** Receives the result of a data download. */
    public interface OneTrustDataDownloadListener {
        void onDownloadComplete(DownloadCompleteStatus status);
    }
}
