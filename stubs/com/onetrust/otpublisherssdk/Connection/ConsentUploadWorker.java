/*
 * Stand-in for the consent SDK's upload worker (the SDK is served by no registry): posts the
 * consent payload stored under the payload_id input, removes it on success and retries on failure.
 */
package com.onetrust.otpublisherssdk.Connection;

import app.consent.storage.SdkPreferences;
import app.network.ConsentApi;
import app.network.ConsentNetworkClient;
import app.network.ResponseCodes;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.onetrust.otpublisherssdk.Logger.OTLogger;

import retrofit2.Response;

public class ConsentUploadWorker extends Worker {

    public ConsentUploadWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    /** A payload that is no longer stored fails at once: there is nothing to retry. */
    @NonNull
    @Override
    public Result doWork() {
        Context ctx = getApplicationContext();
        String payloadId = getInputData().getString("payload_id");
        SharedPreferences prefs = new SdkPreferences(ctx).preferences;
        String payload = payloadId == null ? null : prefs.getString(payloadId, null);
        if (payload == null) {
            OTLogger.f("ConsentUploadWorker", "no stored payload for " + payloadId);
            return Result.failure();
        }
        try {
            Response<String> response = new ConsentNetworkClient(ctx)
                    .createRetrofit(getInputData().getString("consent_log_base_url"))
                    .create(ConsentApi.class)
                    .postPayload(getInputData().getString("consent_log_end_point"), payload)
                    .execute();
            if (ResponseCodes.isSuccessful(response.code())) {
                prefs.edit().remove(payloadId).apply();
                return Result.success();
            }
            OTLogger.j("ConsentUploadWorker", "consent upload failed, code " + response.code());
        } catch (Exception e) {
            OTLogger.f("ConsentUploadWorker", "consent upload failed: " + e.getMessage());
        }
        return Result.retry();
    }
}
