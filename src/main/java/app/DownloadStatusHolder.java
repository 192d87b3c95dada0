/*
 * Keeps one DownloadStatusHolder, created when the class loads, whose public field carries the
 * latest download status from the code that sets it to the code that reads it. logStatus writes a
 * status to OTLogger under the tag "DownloadStatus".
 */
package app;

import com.onetrust.otpublisherssdk.DownloadStatus;
import com.onetrust.otpublisherssdk.Logger.OTLogger;

/**
 * Process-wide holder of the latest data download status.
 */
public class DownloadStatusHolder {

    private static final DownloadStatusHolder INSTANCE = new DownloadStatusHolder();

    /**
     * The latest status set by the download flow, null until the first call.
     */
    public DownloadStatus downloadStatus;

    public static DownloadStatusHolder getInstance() {
        return INSTANCE;
    }

    /**
     * Logs a status with its code, message and status value.
     *
     * @param prefix text written before the status
     * @param status status to log, may be null
     */
    public void logStatus(String prefix, DownloadStatus status) {
        // Both null checks run before any getter, so a null status, or one without a complete
        // status, logs the prefix followed by "null" instead of throwing.
        if (status == null || status.getCompleteStatus() == null) {
            OTLogger.h("DownloadStatus", prefix + "null");
            return;
        }
        OTLogger.h("DownloadStatus", prefix + "code = " + status.getCompleteStatus().getCode()
                + ", message = " + status.getCompleteStatus().getMessage() + ", status = " + status.getStatus());
    }
}
