/*
 * Lets Retrofit send and receive String, primitive and boxed scalar values as plain text. Retrofit
 * asks each registered factory in turn for a converter. requestBodyConverter hands every supported
 * type to the one shared text request converter. responseBodyConverter picks a per-type parsing
 * converter by exact Type identity. Both return null for anything else, so parameterized or
 * wrapper types are never matched here.
 */
package retrofit2.converter.scalars;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Converter;
import retrofit2.Retrofit;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import javax.annotation.Nullable;

/**
 * Handles String, the primitives and their boxed forms; any other type gets null so Retrofit asks
 * the next factory.
 */
public final class ScalarsConverterFactory extends Converter.Factory {
  /**
   * Private, so instances come only from create().
   */
  private ScalarsConverterFactory() {}

  /**
   * Creates and returns a new instance of built-in converter factory.
   */
  public static ScalarsConverterFactory create() {
    // Each call gives a new instance; the factory holds no state.
    return new ScalarsConverterFactory();
  }

  /**
   * Types are compared by identity with Class objects, so a subclass or a parameterized type is
   * declined. Primitives need their own checks because int.class and Integer.class are distinct
   * objects.
   */
  @Override public @Nullable
  Converter<?, RequestBody> requestBodyConverter(Type type, Annotation[] parameterAnnotations,
                                                Annotation[] methodAnnotations, Retrofit retrofit) {
    // Every scalar type shares one converter that sends its text as UTF-8 plain text.
    if (type == String.class
            || type == boolean.class
            || type == Boolean.class
            || type == byte.class
            || type == Byte.class
            || type == char.class
            || type == Character.class
            || type == double.class
            || type == Double.class
            || type == float.class
            || type == Float.class
            || type == int.class
            || type == Integer.class
            || type == long.class
            || type == Long.class
            || type == short.class
            || type == Short.class) {
      return ScalarRequestBodyConverter.INSTANCE;
    }
    // Null tells Retrofit to try the next factory for this parameter.
    return null;
  }

  /**
   * Primitive and boxed forms map to the same shared, stateless converter instance.
   */
  @Override public @Nullable Converter<ResponseBody, ?> responseBodyConverter(Type type, Annotation[] annotations, Retrofit retrofit) {
    // String comes first; its converter returns the body text as read, with no parsing.
    if (type == String.class) {
      return StringResponseBodyConverter.INSTANCE;
    }
    // The primitive and boxed checks are paired, so an interface method may declare either form of
    // the return type.
    if (type == Boolean.class || type == boolean.class) {
      return BooleanResponseBodyConverter.INSTANCE;
    }
    if (type == Byte.class || type == byte.class) {
      return ByteResponseBodyConverter.INSTANCE;
    }
    if (type == Character.class || type == char.class) {
      // A char return fails at call time unless the body is exactly one character long.
      return CharacterResponseBodyConverter.INSTANCE;
    }
    if (type == Double.class || type == double.class) {
      return DoubleResponseBodyConverter.INSTANCE;
    }
    if (type == Float.class || type == float.class) {
      return FloatResponseBodyConverter.INSTANCE;
    }
    if (type == Integer.class || type == int.class) {
      return IntegerResponseBodyConverter.INSTANCE;
    }
    if (type == Long.class || type == long.class) {
      return LongResponseBodyConverter.INSTANCE;
    }
    if (type == Short.class || type == short.class) {
      // Short is the last scalar checked; every other type falls through to the null below.
      return ShortResponseBodyConverter.INSTANCE;
    }

    // Returning null declines the type, leaving it to factories later in the chain.
    return null;
  }
}
