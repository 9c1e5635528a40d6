package com.elvalio.itelmobiledialer.config;

/** Process-wide flags of the dialler. */
public final class DialerConfig
{
  /** Set while a start of DialerService has been asked for and its onCreate has not yet run. */
  public static volatile boolean serviceStartPending;
}
