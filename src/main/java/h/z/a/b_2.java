package h.z.a;

import java.io.IOException;

import okhttp3.ResponseBody;
import retrofit2.Converter;

final class b_2 implements Converter<ResponseBody, Boolean> {
  static final b_2 a = new b_2();

  @Override
  public Boolean convert(ResponseBody value) throws IOException {
    // Only the text "true", in any letter case, gives true; anything else gives false.
    return Boolean.valueOf(value.string());
  }
}
