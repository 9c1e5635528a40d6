package com.elvalio.itelmobiledialer.service;

/** A push: registers, so that the waiting call or message arrives. */
final class PushMessageTask implements Runnable
{
  private final DialerService service;

  PushMessageTask(final DialerService service)
  {
    this.service = service;
  }

  public void run()
  {
    service.connectIfNeeded();
  }
}
