/*
 * Parses the full response body text as a Long. The scalars factory serves this stateless shared
 * INSTANCE for both long and Long return types.
 */
package retrofit2.converter.scalars;

import java.io.IOException;

import okhttp3.ResponseBody;
import retrofit2.Converter;

final class LongResponseBodyConverter implements Converter<ResponseBody, Long> {
  static final LongResponseBodyConverter INSTANCE = new LongResponseBodyConverter();

  @Override
  public Long convert(ResponseBody value) throws IOException {
    // Whitespace, non-digits or values beyond long range throw NumberFormatException.
    return Long.valueOf(value.string());
  }
}
