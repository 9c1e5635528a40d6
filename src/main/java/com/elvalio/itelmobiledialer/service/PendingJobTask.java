package com.elvalio.itelmobiledialer.service;

/** A profile notice from the switch carries the hash of the user's picture. */
final class PendingJobTask implements Runnable
{
  private final DialerService service;
  private final String msg;

  PendingJobTask(final DialerService service, final String msg)
  {
    this.service = service;
    this.msg = msg;
  }

  public void run()
  {
    service.updateProfilePicHash(msg);
  }
}
