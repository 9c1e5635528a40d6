package com.elvalio.itelmobiledialer.service;

/** resumeRunnable: with the screen back on, the pause is cancelled and registration resumes. */
final class RegistrationWatchTask implements Runnable
{
  private final DialerService service;

  RegistrationWatchTask(final DialerService service)
  {
    this.service = service;
  }

  public void run()
  {
    if (service.alarmManager != null) {
      service.alarmManager.cancel(service.alarmIntent);
    }
    if (service.sipProvider == null) {
      service.connectIfNeeded();
    } else {
      service.resumeRegistration();
    }
  }
}
