package h.z.a;

import java.io.IOException;

import okhttp3.ResponseBody;
import retrofit2.Converter;

final class c_2 implements Converter<ResponseBody, Byte> {
  static final c_2 a = new c_2();

  @Override
  public Byte convert(ResponseBody value) throws IOException {
    // Text that is not a number in -128..127 throws NumberFormatException.
    return Byte.valueOf(value.string());
  }
}
