package app.network;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Url;

/**
 * Consent uploading/ downloading interface
 */
public interface ConsentApi {

    @POST
    @Headers({"Content-Type: application/json"})
    Call<String> postPayload(@Url String url, @Body String body);

    @GET
    Call<String> fetchText(@Url String url);

    @GET
    Call<ResponseBody> fetchStream(@Url String url);

    /**
     * The file name is encoded and used as a single path segment under the base URL.
     */
    @GET("{fileName}")
    Call<String> fetchFile(@Path("fileName") String fileName);
}
