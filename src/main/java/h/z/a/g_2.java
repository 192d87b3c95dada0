package h.z.a;

import java.io.IOException;

import okhttp3.ResponseBody;
import retrofit2.Converter;

final class g_2 implements Converter<ResponseBody, Integer> {
  static final g_2 a = new g_2();

  @Override
  public Integer convert(ResponseBody value) throws IOException {
    // Whitespace, non-digits or values beyond int range throw NumberFormatException.
    return Integer.valueOf(value.string());
  }
}
