package com.elvalio.itelmobiledialer.service;

/** Ends the signalling when the service is destroyed. */
final class ResourceReleaseThread extends Thread
{
  private final DialerService service;

  ResourceReleaseThread(final DialerService service)
  {
    super("ResourceRelease");
    this.service = service;
  }

  public void run()
  {
    if (service.sipProvider != null) {
      service.sipProvider.shutdown();
    }
  }
}
