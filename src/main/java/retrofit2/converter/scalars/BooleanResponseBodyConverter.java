/*
 * Converts a Retrofit response body into a Boolean by passing the whole body text to
 * Boolean.valueOf. The converter keeps no state, so the one INSTANCE serves every call.
 */
package retrofit2.converter.scalars;

import java.io.IOException;

import okhttp3.ResponseBody;
import retrofit2.Converter;

final class BooleanResponseBodyConverter implements Converter<ResponseBody, Boolean> {
  static final BooleanResponseBodyConverter INSTANCE = new BooleanResponseBodyConverter();

  /**
   * string() reads the whole body and closes it. Surrounding whitespace, such as a trailing
   * newline, makes "true" give false.
   */
  @Override
  public Boolean convert(ResponseBody value) throws IOException {
    // Only the text "true", in any letter case, gives true; anything else gives false.
    return Boolean.valueOf(value.string());
  }
}
