/*
 * Parses the full response body text as a Short. The scalars factory serves this stateless shared
 * INSTANCE for both short and Short return types.
 */
package retrofit2.converter.scalars;

import java.io.IOException;

import okhttp3.ResponseBody;
import retrofit2.Converter;

final class ShortResponseBodyConverter implements Converter<ResponseBody, Short> {
  static final ShortResponseBodyConverter INSTANCE = new ShortResponseBodyConverter();

  @Override
  public Short convert(ResponseBody value) throws IOException {
    // Text that is not a number in -32768..32767 throws NumberFormatException.
    return Short.valueOf(value.string());
  }
}
