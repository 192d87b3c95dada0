/*
 * Parses the full response body text as an Integer. The scalars factory serves this stateless
 * shared INSTANCE for both int and Integer return types.
 */
package retrofit2.converter.scalars;

import java.io.IOException;

import okhttp3.ResponseBody;
import retrofit2.Converter;

final class IntegerResponseBodyConverter implements Converter<ResponseBody, Integer> {
  static final IntegerResponseBodyConverter INSTANCE = new IntegerResponseBodyConverter();

  @Override
  public Integer convert(ResponseBody value) throws IOException {
    // Whitespace, non-digits or values beyond int range throw NumberFormatException.
    return Integer.valueOf(value.string());
  }
}
