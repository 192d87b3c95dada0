package h.z.a;

import java.io.IOException;

import okhttp3.ResponseBody;
import retrofit2.Converter;

final class j implements Converter<ResponseBody, String> {
  static final j a = new j();

  @Override
  public String convert(ResponseBody value) throws IOException {
    // Reads the whole body into memory and closes it; nothing is trimmed.
    return value.string();
  }
}
