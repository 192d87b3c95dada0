/*
 * Stand-in for the consent SDK's download status (the SDK is served by no registry): a download
 * result and a status value (1 while a download runs, 0 otherwise).
 */
package com.onetrust.otpublisherssdk;

public class DownloadStatus {

    private final DownloadCompleteStatus completeStatus;
    private final int status;

    public DownloadStatus(DownloadCompleteStatus completeStatus, int status) {
        this.completeStatus = completeStatus;
        this.status = status;
    }

    public DownloadCompleteStatus getCompleteStatus() {
        return completeStatus;
    }

    public int getStatus() {
        return status;
    }
}
