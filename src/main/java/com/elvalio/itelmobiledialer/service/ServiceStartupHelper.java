package com.elvalio.itelmobiledialer.service;

/** Waits for onCreate to make the service's handler, then posts the start task to it. */
final class ServiceStartupHelper extends Thread
{
  private final DialerService service;

  ServiceStartupHelper(final DialerService service)
  {
    super("ServiceStartup");
    this.service = service;
  }

  public void run()
  {
    try {
      while (service.serviceHandler == null || service.prefs == null) {
        Thread.sleep(20);
      }
      service.serviceHandler.post(service.startRunnable);
    } catch (InterruptedException e) {
      e.printStackTrace();
    }
  }
}
