/*
 * Stand-in for the consent SDK's download result (the SDK is served by no registry): a code and a
 * message.
 */
package com.onetrust.otpublisherssdk;

public class DownloadCompleteStatus {

    private final int code;
    private final String message;

    public DownloadCompleteStatus(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
