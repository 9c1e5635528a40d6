package com.elvalio.itelmobiledialer.service;

/** The start's slower work: records the installed version, then the background job. */
final class ServiceWorkerThread extends Thread
{
  private final DialerService service;

  ServiceWorkerThread(final DialerService service)
  {
    super("ServiceWorker");
    this.service = service;
  }

  public void run()
  {
    if (service.getVersionCode() != DialerService.getBuildVersionCode()) {
      service.saveVersionCode();
    }
    service.startBackgroundJob();
  }
}
