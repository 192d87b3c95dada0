/*
 * Encodes any scalar request value as its string form in a UTF-8 text/plain body. INSTANCE is
 * typed Object so that the factory can return it for every supported parameter type.
 */
package retrofit2.converter.scalars;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import retrofit2.Converter;

/**
 * Sends a value's text as a plain-text request body.
 */
final class ScalarRequestBodyConverter<T> implements Converter<T, RequestBody> {
  static final ScalarRequestBodyConverter<Object> INSTANCE = new ScalarRequestBodyConverter<>();
  /**
   * Built once and reused for every body this converter creates.
   */
  private static final MediaType MEDIA_TYPE = MediaType.get("text/plain; charset=UTF-8");

  private ScalarRequestBodyConverter() {}

  @Override
  public RequestBody convert(T value) {
    // String.valueOf makes a null value the literal text "null".
    return RequestBody.create(MEDIA_TYPE, String.valueOf(value));
  }
}
