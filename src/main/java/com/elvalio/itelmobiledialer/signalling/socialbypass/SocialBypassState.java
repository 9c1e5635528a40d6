package com.elvalio.itelmobiledialer.signalling.socialbypass;

/**
 * The pacing of the social-bypass mode (mode 103): a refresh before every re-registration at most
 * once a minute, and a ping at most every 15 seconds in between.
 */
public final class SocialBypassState
{
  private static long lastRefresh, lastPing;

  public static synchronized boolean shouldRefresh()
  {
    return due(60000, true);
  }

  public static synchronized boolean shouldPing()
  {
    return due(15000, false);
  }

  private static boolean due(final long interval, final boolean refresh)
  {
    final long now = System.currentTimeMillis();
    final long last = refresh ? lastRefresh : lastPing;
    if (now - last < interval) {
      return false;
    }
    if (refresh) {
      lastRefresh = now;
    } else {
      lastPing = now;
    }
    return true;
  }
}
