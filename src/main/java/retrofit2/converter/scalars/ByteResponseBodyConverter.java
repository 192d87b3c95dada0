/*
 * Parses the whole response body as a Byte; the scalars factory hands out the single shared
 * INSTANCE for both byte and Byte.
 */
package retrofit2.converter.scalars;

import java.io.IOException;

import okhttp3.ResponseBody;
import retrofit2.Converter;

final class ByteResponseBodyConverter implements Converter<ResponseBody, Byte> {
  static final ByteResponseBodyConverter INSTANCE = new ByteResponseBodyConverter();

  @Override
  public Byte convert(ResponseBody value) throws IOException {
    // Text that is not a number in -128..127 throws NumberFormatException.
    return Byte.valueOf(value.string());
  }
}
