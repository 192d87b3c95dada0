/*
 * Moves consent data and SDK assets between the app and remote servers using Retrofit with a
 * scalars converter, WorkManager and the app's private storage. logConsent builds the final
 * payload from preferences and hands it to scheduleUpload. scheduleUpload parks the payload in
 * preferences under a random id and enqueues a ConsentUploadWorker that runs only when a network
 * is connected. downloadJs fetches a file asynchronously, and SaveCallback writes it back through
 * saveFile. downloadFile and downloadImage run synchronously, save the body through
 * ResponseFileWriter and record url-to-file-name pairs in a map the caller supplies.
 */
package app.network;

import app.consent.ResponseFileWriter;
import app.consent.StringUtils;
import app.consent.storage.SdkPreferences;
import app.data.ConsentPreferences;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.onetrust.otpublisherssdk.Connection.ConsentUploadWorker;
import com.onetrust.otpublisherssdk.Logger.OTLogger;

import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.scalars.ScalarsConverterFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Consent uploading/ downloading utility class
 */
public class ConsentNetworkClient {

    public final Context context;
    /**
     * Set by logConsent from the payload's consentApi value; it stays null until that succeeds.
     */
    public String consentApi;

    public ConsentNetworkClient(Context context) {
        this.context = context;
    }

    /**
     * Create retrofit client
     *
     * @param baseUrl base url of the calls
     * @return Retrofit.
     */
    public final Retrofit createRetrofit(String baseUrl) {
        // A fresh OkHttp client and Retrofit instance are built on every call; nothing is shared
        // between requests.
        OkHttpClient.Builder client = new OkHttpClient.Builder();
        Retrofit.Builder builder = new Retrofit.Builder();
        // Relative paths such as the fetchFile segment resolve against this base URL, and Retrofit
        // rejects a malformed one here.
        builder.baseUrl(baseUrl);
        // the scalars converter is needed for String responses
        builder.addConverterFactory(ScalarsConverterFactory.create());
        builder.client(client.build());
        return builder.build();
    }

    /**
     * Save .json / .js file in the respective folder
     * 1. To save .json file, set @saveType as 1
     * 2. To save .js file, set @saveType as 2
     *
     * @param saveType  for file type
     * @param out       file content
     * @param directory folder to save file
     * @param fileName  save file
     */
    public final void saveFile(int saveType, String out, String directory, String fileName) {
        // Null or empty content writes nothing, so an existing file keeps its previous contents.
        if (StringUtils.isNullOrEmpty(out)) {
            OTLogger.h("NetworkCall", " empty response from server");
            return;
        }

        FileOutputStream outputStream = null;
        try {
            // Type 1 writes the raw text under fileName in the app's private files directory,
            // replacing any earlier file of that name; any saveType other than 1 or 2 writes
            // nothing.
            if (saveType == 1) {
                outputStream = context.openFileOutput(fileName, Context.MODE_PRIVATE);
                if (out != null) {
                    outputStream.write(out.getBytes());
                }
                outputStream.close();
            } else if (saveType == 2) {
                // Type 2 writes into a subfolder of the files directory whose name StringUtils
                // derives from directory, and the file inside is always named en.js. The result of
                // mkdir is ignored, so an existing folder is reused.
                File dir = new File(context.getFilesDir().getAbsolutePath(), StringUtils.getFolderName(directory));
                dir.mkdir();
                File file = new File(dir, "en.js");
                outputStream = new FileOutputStream(file, false);
                // The file becomes a script assigning the JSON to mobileJsonData; for example
                // {"a":1} is written as var mobileJsonData = {"a":1}.
                String content = "var mobileJsonData = " + out;
                outputStream.write(content.getBytes());
                outputStream.close();
            }
        } catch (IOException e) {
            OTLogger.f("NetworkCall", "Error on writing save file = " + e.getMessage() + ", save type = " + saveType);
        } finally {
            // Closes the stream again when a write threw before the close above; closing an
            // already closed FileOutputStream has no effect.
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    OTLogger.f("NetworkCall", "Error on closing FileOutputStream message = " + e.getMessage());
                }
            }
        }
    }

    /**
     * Schedules the consent upload with WorkManager.
     */
    public void scheduleUpload(SdkPreferences otPrefs, String baseUrl, String consentApi, String payloadObj) {
        OTLogger.h("NetworkCall", "Starting workmanager call");
        // The payload is keyed in preferences by a random UUID, and only this id, not the payload
        // itself, goes into the work input.
        String payloadId = UUID.randomUUID().toString();

        otPrefs.preferences.edit().putString(payloadId, payloadObj).apply();

        Data.Builder dataBuilder = new Data.Builder();
        dataBuilder.putString("consent_log_base_url", baseUrl);
        dataBuilder.putString("consent_log_end_point", consentApi);
        dataBuilder.putString("payload_id", payloadId);

        Data inputData = dataBuilder.build();

        Constraints.Builder builder = new Constraints.Builder();
        // The work waits until some network connection is available.
        builder.setRequiredNetworkType(NetworkType.CONNECTED);
        Constraints constraint = builder.build();

        OneTimeWorkRequest.Builder workRequestBuilder = new OneTimeWorkRequest.Builder(ConsentUploadWorker.class);
        workRequestBuilder.setInputData(inputData);
        workRequestBuilder.setConstraints(constraint);
        // If the worker asks for a retry, the delay grows exponentially from 10000 ms, giving
        // roughly 10 s, 20 s and then 40 s.
        workRequestBuilder.setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 10000, TimeUnit.MILLISECONDS);
        OneTimeWorkRequest workRequest = workRequestBuilder.build();
        WorkManager.getInstance(context).enqueue(workRequest);

    }

    /**
     * Log consent
     *
     * @param params  payload
     * @param baseUrl base url
     */
    public void logConsent(String params, String baseUrl) {
        ConsentPreferences consentPreferences = new ConsentPreferences(context);
        try {
            if (params != null) {
                JSONObject consentObj = new JSONObject(params);

                // An identifier with no stored payload is injected into the incoming payload; a
                // stored payload, when present, replaces the incoming params entirely.
                if (!StringUtils.isNullOrEmpty(consentPreferences.getIdentifier()) && StringUtils.isNullOrEmpty(consentPreferences.getStoredPayload())) {
                    consentObj.getJSONObject("consentPayload").put("identifier", consentPreferences.getIdentifier());
                } else if (!StringUtils.isNullOrEmpty(consentPreferences.getStoredPayload())) {
                    consentObj = consentPreferences.getStoredPayloadJson();
                }

                SdkPreferences otPrefs = new SdkPreferences(context);
                // getString throws JSONException when consentApi is absent; the catch below logs
                // it and no upload is scheduled.
                consentApi = consentObj.getString("consentApi");

                JSONObject payloadObj = consentObj.getJSONObject("consentPayload");
                boolean isAnonymous;
                // Missing preferences default to identifier type 1 and no profile creation, and
                // either default leads to an anonymous upload.
                int identifierType = otPrefs.preferences.getInt("OT_DATA_SUBJECT_IDENTIFIER_TYPE", 1);
                boolean createConsentProfileFlag = otPrefs.preferences.getBoolean("OTT_CREATE_CONSENT_PROFILE", false);

                // Anonymous unless profile creation is on and the type differs from 1. Example:
                // flag true with type 2 gives false, flag true with type 1 gives true, and flag
                // false gives true for any type.
                if (!createConsentProfileFlag || identifierType == 1) {
                    isAnonymous = true;
                } else {
                    isAnonymous = false;
                }
                OTLogger.h("NetworkCall", "Consent logging, create profile : " + !isAnonymous + " isAnonymous flag = " + isAnonymous);
                payloadObj.put("isAnonymous", isAnonymous);
                OTLogger.h("NetworkCall", "payloadObj" + payloadObj);
                OTLogger.h("NetworkCall", "consent obj" + consentObj);
                scheduleUpload(otPrefs, baseUrl, consentApi, payloadObj.toString());
            } else {
                OTLogger.f("NetworkCall", "empty request params");
            }

        } catch (JSONException e) {
            OTLogger.f("NetworkCall", "incorrect payload json :" + e.getMessage());
        } catch (NullPointerException e) {
            OTLogger.f("NetworkCall", "null payload json :" + e.getMessage());
        }
    }

    /**
     * Download data: "en.js" into internal directory.
     *
     * @param baseurl       to be prepended to target url
     * @param subUrl        the target complete url
     * @param directory     of the file
     * @param saveType      check {@link #saveFile(int, String, String, String)}
     * @param downloadOrGet 1 for download
     */
    public void downloadJs(String baseurl, String subUrl, String directory, final int saveType, int downloadOrGet) {
        Retrofit retrofitClient = createRetrofit(baseurl);
        ConsentApi endpoint = retrofitClient.create(ConsentApi.class);
        Call<String> call;
        // Only downloadOrGet 1 issues a request; any other value just logs and returns. The call
        // is enqueued asynchronously, so this method returns before the file is saved.
        if (downloadOrGet == 1) {
            call = endpoint.fetchFile(subUrl);
            // subUrl serves both as the request path segment and as the file name handed to
            // SaveCallback.
            call.enqueue(new SaveCallback(this, saveType, directory, subUrl));
        } else {
            OTLogger.h("NetworkCall", "error in downloading js due to invalid flow type");
        }
    }

    /**
     * Runs the request synchronously on the calling thread, which Android forbids on the main
     * thread. Returns true when the request, status check or write failed, and false only after
     * the file was saved and its name put into offlineNameMap under fullUrl.
     */
    public final boolean downloadFile(Map<String, String> offlineNameMap, ConsentApi endpoint, String fullUrl) {
        Call<String> call = endpoint.fetchText(fullUrl);
        try {
            Response<String> response = call.execute();
            OTLogger.h("NetworkCall", "response = " + response.body());
            OTLogger.h("NetworkCall", "response code = " + response.code() + " url = " + fullUrl);
            if (response.raw() != null) {
                OTLogger.b("NetworkCall", "HTTP protocol = " + response.raw().protocol());
            }

            // A status code that ResponseCodes does not accept returns true without writing
            // anything.
            if (ResponseCodes.isSuccessful(response.code())) {
                ResponseFileWriter fileWriter = new ResponseFileWriter(context);
                String fileName = fileWriter.saveText(response.body(), fullUrl);
                if (fileName == null) {
                    OTLogger.j("NetworkCall", "Error in writeFile operation - url: " + fullUrl);
                    return true;
                } else {
                    offlineNameMap.put(fullUrl, fileName);
                    return false;
                }
            } else {
                return true;
            }
        } catch (IOException e) {
            OTLogger.h("NetworkCall", " file network call response error out = " + e.getMessage());
            return true;
        }
    }

    /**
     * Same contract as downloadFile: true on failure, false once the saved name is mapped under
     * fullUrl. The difference is that the body is decoded as a bitmap before saving.
     */
    public final boolean downloadImage(Map<String, String> offlineNameMap, ConsentApi endpoint, String fullUrl) {
        Call<ResponseBody> call = endpoint.fetchStream(fullUrl);
        try {
            Response<ResponseBody> response = call.execute();
            OTLogger.h("NetworkCall", "response = " + response.body());
            OTLogger.h("NetworkCall", "response code = " + response.code() + " url = " + fullUrl);
            if (response.raw() != null) {
                OTLogger.b("NetworkCall", "HTTP protocol = " + response.raw().protocol());
            }

            if (ResponseCodes.isSuccessful(response.code())) {
                Bitmap image = null;
                if (response.body() != null) {
                    // decodeStream returns null for data it cannot decode, and image also stays
                    // null for an empty body; saveImage then receives null.
                    image = BitmapFactory.decodeStream(response.body().byteStream());
                    // The body is closed right after decoding to release the underlying
                    // connection.
                    response.body().close();
                }
                ResponseFileWriter fileWriter = new ResponseFileWriter(context);
                String fileName = fileWriter.saveImage(image, fullUrl);
                if (fileName == null) {
                    OTLogger.j("NetworkCall", "Error in writeFile operation - url: " + fullUrl);
                    return true;
                } else {
                    offlineNameMap.put(fullUrl, fileName);
                    return false;
                }
            } else {
                return true;
            }
        } catch (IOException e) {
            OTLogger.h("NetworkCall", " file network call response error out = " + e.getMessage());
            return true;
        }
    }
}
