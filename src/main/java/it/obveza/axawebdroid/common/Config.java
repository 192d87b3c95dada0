package it.obveza.axawebdroid.common;

public final class Config
{
  /**
   * Process-wide mutable values shared through static fields. Empty until assigned.
   */
  public static String sessionToken = "";
  public static String sessionAlias = "";
  public final static Integer debugLevel = 4;
}
