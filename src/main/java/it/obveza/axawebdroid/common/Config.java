package it.obveza.axawebdroid.common;

public final class Config
{
  /**
   * Process-wide mutable values shared through static fields. Empty until assigned.
   */
  public static String sessionToken = "";
  public static String sessionAlias = "";
  public final static Integer debugLevel = 4;
  /**
   * Base URL of the portal that every network call goes to. The system property portal.url
   * points it elsewhere, e.g. at the portal stand-in.
   */
  public static String portalUrl = System.getProperty("portal.url", "https://portal.example/atm/");
}
