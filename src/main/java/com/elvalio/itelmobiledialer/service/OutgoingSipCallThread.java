/*
 * Places an outgoing SIP call on its own thread. It then polls the provider's call state once a
 * second until the state returns to 0, broadcasting the elapsed time as mm:ss while the state is
 * 2.
 */
package com.elvalio.itelmobiledialer.service;

/** Places the SIP call, then shows its duration every second while it is answered. */
final class OutgoingSipCallThread extends Thread
{
  private final DialerService service;
  private final String to;

  OutgoingSipCallThread(final DialerService service, final String to)
  {
    super("OutgoingSipCall");
    this.service = service;
    this.to = to;
  }

  public void run()
  {
    if (service.sipProvider == null) {
      return;
    }
    service.sipProvider.invite(to);
    long answered = 0;
    try {
      while (service.sipProvider.getCallState() != 0) {
        if (service.sipProvider.getCallState() == 2) {
          // The first poll that sees state 2 records the answer time. For example, 125 s later the
          // broadcast reads 02:05.
          answered = answered == 0 ? System.currentTimeMillis() : answered;
          final long s = (System.currentTimeMillis() - answered) / 1000;
          service.broadcastCallDuration(String.format("%02d:%02d", s / 60, s % 60));
        }
        Thread.sleep(1000);
      }
    } catch (InterruptedException e) {
      e.printStackTrace();
    }
  }
}
