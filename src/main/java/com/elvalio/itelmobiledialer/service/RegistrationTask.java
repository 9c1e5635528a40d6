/*
 * Creates the service's SIPProvider on first run, under stateLock so that concurrent runs make
 * only one. It then records the registration time and calls connect, which provisions and
 * registers on this thread.
 */
package com.elvalio.itelmobiledialer.service;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;

/** connectIfNeeded's task: makes the SIPProvider once, provisions, then registers. */
final class RegistrationTask implements Runnable
{
  private final DialerService service;

  RegistrationTask(final DialerService service)
  {
    this.service = service;
  }

  public void run()
  {
    synchronized (DialerService.stateLock) {
      if (service.sipProvider == null) {
        service.sipProvider = new SIPProvider(service);
      }
    }
    service.lastRegistrationTime = System.currentTimeMillis();
    service.sipProvider.connect();
  }
}
