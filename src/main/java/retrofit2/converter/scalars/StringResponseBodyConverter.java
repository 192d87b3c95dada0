/*
 * Returns the response body as a String. The scalars factory serves this stateless shared INSTANCE
 * when an interface method declares String.
 */
package retrofit2.converter.scalars;

import java.io.IOException;

import okhttp3.ResponseBody;
import retrofit2.Converter;

final class StringResponseBodyConverter implements Converter<ResponseBody, String> {
  static final StringResponseBodyConverter INSTANCE = new StringResponseBodyConverter();

  @Override
  public String convert(ResponseBody value) throws IOException {
    // Reads the whole body into memory and closes it; nothing is trimmed.
    return value.string();
  }
}
