/*
 * Parses the full response body text as a Float. The scalars factory serves this stateless shared
 * INSTANCE for both float and Float return types.
 */
package retrofit2.converter.scalars;

import java.io.IOException;

import okhttp3.ResponseBody;
import retrofit2.Converter;

final class FloatResponseBodyConverter implements Converter<ResponseBody, Float> {
  static final FloatResponseBodyConverter INSTANCE = new FloatResponseBodyConverter();

  @Override
  public Float convert(ResponseBody value) throws IOException {
    // Unparseable text throws NumberFormatException; leading and trailing whitespace is ignored.
    return Float.valueOf(value.string());
  }
}
