/*
 * Holds sender, content and group id for one reusable notification task. setParams and run share
 * the object's lock, so a run shows whichever complete set of parameters was stored last and never
 * a half-updated one.
 */
package com.elvalio.itelmobiledialer.service;

/** Shows the notification of the last incoming message. */
final class NotificationTask implements Runnable
{
  private final DialerService service;
  private String sender, content, groupId;

  NotificationTask(final DialerService service)
  {
    this.service = service;
  }

  synchronized void setParams(final String sender, final String content, final String groupId)
  {
    this.sender = sender;
    this.content = content;
    this.groupId = groupId;
  }

  public synchronized void run()
  {
    service.showNotification(sender, content, groupId);
  }
}
