package com.elvalio.itelmobiledialer.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds what the provisioning routes leave open (their sockets) and closes it once the profile
 * has arrived.
 */
public final class CleanupUtil
{
  private static final List<AutoCloseable> OPEN = new ArrayList<AutoCloseable>();

  public static synchronized void register(final AutoCloseable closeable)
  {
    OPEN.add(closeable);
  }

  public static synchronized void cleanup()
  {
    for (final AutoCloseable closeable : OPEN) {
      try {
        closeable.close();
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
    OPEN.clear();
  }
}
