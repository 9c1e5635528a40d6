package com.elvalio.itelmobiledialer.service;

/** Marks the service running or stopped; maps the signalling mode to the profile's network type. */
public final class DialerStatus implements Runnable
{
  private final DialerService service;
  private final boolean running;

  public DialerStatus(final DialerService service, final boolean running)
  {
    this.service = service;
    this.running = running;
  }

  public void run()
  {
    DialerService.serviceRunning = running;
  }

  /** Modes 102, 103, 105 and 106 have their own profile (network type 2, 3, 5, 6); others use 0. */
  public static int getNetworkType(final int mode)
  {
    return mode == 102 || mode == 103 || mode == 105 || mode == 106 ? mode - 100 : 0;
  }
}
