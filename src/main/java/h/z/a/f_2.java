package h.z.a;

import java.io.IOException;

import okhttp3.ResponseBody;
import retrofit2.Converter;

final class f_2 implements Converter<ResponseBody, Float> {
  static final f_2 a = new f_2();

  @Override
  public Float convert(ResponseBody value) throws IOException {
    // Unparseable text throws NumberFormatException; leading and trailing whitespace is ignored.
    return Float.valueOf(value.string());
  }
}
