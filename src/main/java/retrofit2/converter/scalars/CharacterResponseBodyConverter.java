/*
 * Turns a one-character response body into a Character. The scalars factory returns the shared
 * INSTANCE for char and Character, and any other body length fails with an IOException.
 */
package retrofit2.converter.scalars;

import java.io.IOException;

import okhttp3.ResponseBody;
import retrofit2.Converter;

final class CharacterResponseBodyConverter implements Converter<ResponseBody, Character> {
  static final CharacterResponseBodyConverter INSTANCE = new CharacterResponseBodyConverter();

  @Override
  public Character convert(ResponseBody value) throws IOException {
    String body = value.string();
    // Empty and multi-character bodies are rejected rather than cut; "ab" fails with length 2.
    if (body.length() != 1) {
      throw new IOException("Expected body of length 1 for Character conversion but was "
              + body.length());
    }
    return body.charAt(0);
  }
}
