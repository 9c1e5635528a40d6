package com.elvalio.itelmobiledialer.service;

/** stopRunnable: with the screen off, the pause of the registration is scheduled. */
final class RegistrationPauseTask implements Runnable
{
  private final DialerService service;

  RegistrationPauseTask(final DialerService service)
  {
    this.service = service;
  }

  public void run()
  {
    service.lastPauseTime = System.currentTimeMillis();
    service.schedulePauseRegistration();
  }
}
