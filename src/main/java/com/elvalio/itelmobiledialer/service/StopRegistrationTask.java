package com.elvalio.itelmobiledialer.service;

/** The pause alarm's task: registration stops unless the dialler is on screen. */
final class StopRegistrationTask implements Runnable
{
  private final DialerService service;

  StopRegistrationTask(final DialerService service)
  {
    this.service = service;
  }

  public void run()
  {
    if (!DialerService.appInForeground) {
      service.pauseRegistration();
    }
  }
}
