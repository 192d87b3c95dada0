/*
 * Parses the full response body text as a Double. The scalars factory serves this stateless shared
 * INSTANCE for both double and Double return types.
 */
package retrofit2.converter.scalars;

import java.io.IOException;

import okhttp3.ResponseBody;
import retrofit2.Converter;

final class DoubleResponseBodyConverter implements Converter<ResponseBody, Double> {
  static final DoubleResponseBodyConverter INSTANCE = new DoubleResponseBodyConverter();

  @Override
  public Double convert(ResponseBody value) throws IOException {
    // Unparseable text throws NumberFormatException; leading and trailing whitespace is ignored.
    return Double.valueOf(value.string());
  }
}
