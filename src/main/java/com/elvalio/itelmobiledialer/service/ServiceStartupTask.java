package com.elvalio.itelmobiledialer.service;

/** startRunnable: connects, then starts the service's worker. */
final class ServiceStartupTask implements Runnable
{
  private final DialerService service;

  ServiceStartupTask(final DialerService service)
  {
    this.service = service;
  }

  public void run()
  {
    service.connectIfNeeded();
    service.startWorkerThread();
  }
}
