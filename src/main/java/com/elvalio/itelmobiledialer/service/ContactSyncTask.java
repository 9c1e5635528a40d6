package com.elvalio.itelmobiledialer.service;

/** The contacts changed: the dialpad reloads the names it shows. */
final class ContactSyncTask implements Runnable
{
  private final DialerService service;

  ContactSyncTask(final DialerService service)
  {
    this.service = service;
  }

  public void run()
  {
    service.broadcastNumberUpdate();
  }
}
