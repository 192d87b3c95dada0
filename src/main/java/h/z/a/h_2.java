package h.z.a;

import java.io.IOException;

import okhttp3.ResponseBody;
import retrofit2.Converter;

final class h_2 implements Converter<ResponseBody, Long> {
  static final h_2 a = new h_2();

  @Override
  public Long convert(ResponseBody value) throws IOException {
    // Whitespace, non-digits or values beyond long range throw NumberFormatException.
    return Long.valueOf(value.string());
  }
}
