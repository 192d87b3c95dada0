package h.z.a;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import retrofit2.Converter;

/**
 * Sends a value's text as a plain-text request body.
 */
final class a_2<T> implements Converter<T, RequestBody> {
  static final a_2<Object> a = new a_2<>();
  private static final MediaType b = MediaType.get("text/plain; charset=UTF-8");

  private a_2() {}

  @Override
  public RequestBody convert(T value) {
    // String.valueOf makes a null value the literal text "null".
    return RequestBody.create(b, String.valueOf(value));
  }
}
