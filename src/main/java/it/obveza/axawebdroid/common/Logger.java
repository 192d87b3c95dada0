/*
 * Writes messages to the Android log, each prefixed with the calling class, method and line, and
 * filters them by the numeric level field. Warnings and errors are written twice, under the
 * AxaWebDroid and QLog tags; the other levels use AxaWebDroid only.
 */
package it.obveza.axawebdroid.common;

import android.util.Log;

/**
 * Logging facility for Qlog
 */
public final class Logger
{
  /**
   * Read as a count of enabled severities: 1 allows error, 2 adds warn, 3 info, 4 debug, 5
   * verbose. The default Log.WARN is 5, so all five methods log.
   */
  public static int level = Log.WARN;

  static
  {
    info("Log class reloaded");
  }

  public static void warn(Object message)
  {
    if(isWarnEnabled())
    {
      Log.w("AxaWebDroid", callerPrefix() + message);
      Log.w("QLog", callerPrefix() + message);
    }
  }

  public static void debug(Object message)
  {
    if(isDebugEnabled()) Log.d("AxaWebDroid", callerPrefix() + message);
  }

  public static void error(Object message)
  {
    if(isErrorEnabled())
    {
      Log.e("AxaWebDroid", callerPrefix() + message);
      Log.e("QLog", callerPrefix() + message);
    }
  }

  private static String callerPrefix()
  {
    StackTraceElement[] stackTrace = new Throwable().getStackTrace();
    String methodName = stackTrace[2].getMethodName();
    String className = stackTrace[2].getClassName();
    int lineNumber = stackTrace[2].getLineNumber();
    className = className.substring(className.lastIndexOf('.') + 1);
    return className + ": " + methodName + "() [" + lineNumber + "] - ";
  }

  public static void info(Object message)
  {
    if(isInfoEnabled()) Log.i("AxaWebDroid", callerPrefix() + message);
  }

  public static void verbose(Object message)
  {
    if(isVerboseEnabled()) Log.v("AxaWebDroid", callerPrefix() + message);
  }

  public static boolean isDebugEnabled()
  {
    return level > Log.DEBUG;
  }

  public static boolean isErrorEnabled()
  {
    return level > 0;
  }

  public static boolean isInfoEnabled()
  {
    return level > 2;
  }

  public static boolean isVerboseEnabled()
  {
    return level > 4;
  }

  public static boolean isWarnEnabled()
  {
    return level > 1;
  }
}
