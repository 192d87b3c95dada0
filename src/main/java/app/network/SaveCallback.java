/*
 * Retrofit callback that passes the body of an asynchronous string response to
 * ConsentNetworkClient.saveFile, together with the save type, folder and file name it was built
 * with.
 */
package app.network;

import app.consent.StringUtils;

import com.onetrust.otpublisherssdk.Logger.OTLogger;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SaveCallback implements Callback<String> {

    public final int saveType;
    public final String directory, fileName;
    public final ConsentNetworkClient client;

    public SaveCallback(ConsentNetworkClient client, int saveType, String directory, String fileName) {
        this.client = client;
        this.saveType = saveType;
        this.directory = directory;
        this.fileName = fileName;
    }

    @Override
    public void onResponse(Call<String> call, Response<String> response) {
        // The status code is not checked; for an unsuccessful response Retrofit returns a null
        // body, which saveFile ignores.
        String out = response.body();
        OTLogger.h("NetworkCall", " out is null? = " + StringUtils.isNullOrEmpty(out));
        if (saveType == 1 || saveType == 2) {
            client.saveFile(saveType, out, directory, fileName);
        } else {
            OTLogger.h("NetworkCall", " wrong save type = " + saveType);
        }
    }

    @Override
    public void onFailure(Call<String> call, Throwable error) {
        // Failures are only logged; nothing is retried or saved.
        OTLogger.h("NetworkCall", " network call response error out = " + error.getMessage());
    }
}
