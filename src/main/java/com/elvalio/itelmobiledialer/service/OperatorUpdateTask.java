package com.elvalio.itelmobiledialer.service;

/** An operator notice from the switch is shown on the dialpad. */
final class OperatorUpdateTask implements Runnable
{
  private final DialerService service;
  private final String userId;

  OperatorUpdateTask(final DialerService service, final String userId)
  {
    this.service = service;
    this.userId = userId;
  }

  public void run()
  {
    service.broadcastInfoUpdate(userId);
  }
}
