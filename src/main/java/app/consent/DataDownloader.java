/*
 * Decides, from network state and a stored cache marker, what download status to report before SDK
 * data is fetched. It first writes a persistent call marker into the given preferences and hands
 * the listener to the shared listener setter. It then reads connectivity and the stored
 * OT_FILE_DOWNLOADED_STATUS value. Offline, it stores a status with flag 0 in the
 * DownloadStatusHolder instance, sends a callback through the setter and returns false. Online, it
 * stores a status with flag 1, sends no callback and returns true.
 */
package app.consent;

import app.DownloadStatusHolder;

import android.content.Context;
import android.content.SharedPreferences;

import app.network.NetworkUtils;

import com.onetrust.otpublisherssdk.DownloadCompleteStatus;
import com.onetrust.otpublisherssdk.DownloadStatus;
import com.onetrust.otpublisherssdk.Logger.OTLogger;
import com.onetrust.otpublisherssdk.OTPublishersSDK;
import com.onetrust.otpublisherssdk.OneTrustDataDownloadListenerSetter;

/**
 * Starts the data download of the SDK Android client.
 */
public class DataDownloader {
    /**
     * Records the call, registers the listener and sets the download status from the network state.
     * @param context of the app.
     * @param oneTrustDataDownloadListener for the callback.
     * @param commonPref for the set value.
     * @return true if the network is available
     */
    public boolean downloadData(Context context, OTPublishersSDK.OneTrustDataDownloadListener oneTrustDataDownloadListener, SharedPreferences commonPref) {

        //Set flag as true, to check across sessions if downloadOneTrustData() was ever called.
        commonPref.edit().putInt("OT_DOWNLOAD_ONE_TRUST_DATA_METHOD_CALLED", 1).apply();

        // A null listener is only logged; execution continues and the null is still passed to the
        // setter below.
        if (oneTrustDataDownloadListener == null) {
            OTLogger.b("DownloadOneTrustData", "oneTrustDataDownloadListener not set");
        }

        OneTrustDataDownloadListenerSetter.getInstance().setOtPrefetchListener(oneTrustDataDownloadListener);

        boolean isConnected = new NetworkUtils().isConnected(context);
        // Defaults to -1 when the key was never written, so a fresh install falls into the
        // no-cache branches; any positive value counts as cached data.
        long fileDownloadStatus = commonPref.getLong("OT_FILE_DOWNLOADED_STATUS", -1);
        if (!isConnected) {
            int callbackStatusCode;
            String callbackStatusMessage;

            OTLogger.b("DownloadOneTrustData", "File download status = " + fileDownloadStatus);

            // Example: a stored value of 3 gives code 1 and the "Cache Exists" message, while 0 or
            // the default -1 goes to the else branch with code -1.
            if (fileDownloadStatus > 0) {
                callbackStatusCode = 1;
                callbackStatusMessage = "Download Status: No network. Cache Exists.";
                DownloadCompleteStatus downloadCompleteStatus = new DownloadCompleteStatus(callbackStatusCode, callbackStatusMessage);
                DownloadStatusHolder statusHolder = DownloadStatusHolder.getInstance();
                // The second argument is 0 on both offline paths; the online branch below passes
                // 1.
                DownloadStatus downloadStatus = new DownloadStatus(downloadCompleteStatus, 0);
                statusHolder.logStatus("setDownloadStatus :  ", downloadStatus);
                // The holder comes from getInstance, so this overwrites whatever status an earlier
                // call stored there.
                statusHolder.downloadStatus = downloadStatus;

                OTLogger.f("DownloadOneTrustData", callbackStatusMessage);
                OneTrustDataDownloadListenerSetter.getInstance().sendCallback(downloadCompleteStatus);
            } else {
                callbackStatusCode = -1;
                callbackStatusMessage = "Download Status: No network. No Cached Data found.";
                OTLogger.f("DownloadOneTrustData", callbackStatusMessage);
                DownloadCompleteStatus downloadCompleteStatus = new DownloadCompleteStatus(callbackStatusCode, callbackStatusMessage);
                DownloadStatusHolder statusHolder = DownloadStatusHolder.getInstance();
                DownloadStatus downloadStatus = new DownloadStatus(downloadCompleteStatus, 0);
                statusHolder.logStatus("setDownloadStatus :  ", downloadStatus);
                statusHolder.downloadStatus = downloadStatus;
                OneTrustDataDownloadListenerSetter.getInstance().sendCallback(downloadCompleteStatus);
            }
            // Both offline outcomes return false, and only after the callback has been sent.
            return false;
        } else {
            int callbackStatusCode;
            String callbackStatusMessage;
            // Online, the code still reflects whether a cache exists (1 or -1), while the message
            // always says a download started.
            callbackStatusCode = fileDownloadStatus > 0 ? 1 : -1;
            callbackStatusMessage = "Download Status: Network available. Download started.";
            DownloadCompleteStatus downloadCompleteStatus = new DownloadCompleteStatus(callbackStatusCode, callbackStatusMessage);
            DownloadStatusHolder statusHolder = DownloadStatusHolder.getInstance();
            DownloadStatus downloadStatus = new DownloadStatus(downloadCompleteStatus, 1);
            statusHolder.logStatus("setDownloadStatus :  ", downloadStatus);
            // No callback is sent on this path; only the holder is updated before returning true.
            statusHolder.downloadStatus = downloadStatus;

            return true;
        }
    }
}
