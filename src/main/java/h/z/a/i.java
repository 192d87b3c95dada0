package h.z.a;

import java.io.IOException;

import okhttp3.ResponseBody;
import retrofit2.Converter;

final class i implements Converter<ResponseBody, Short> {
  static final i a = new i();

  @Override
  public Short convert(ResponseBody value) throws IOException {
    // Text that is not a number in -32768..32767 throws NumberFormatException.
    return Short.valueOf(value.string());
  }
}
