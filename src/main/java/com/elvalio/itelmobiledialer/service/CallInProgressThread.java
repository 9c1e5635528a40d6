package com.elvalio.itelmobiledialer.service;

/** A call placed while one is in progress brings the running call's screen back. */
final class CallInProgressThread extends Thread
{
  private final DialerService service;

  CallInProgressThread(final DialerService service)
  {
    super("CallInProgress");
    this.service = service;
  }

  public void run()
  {
    service.showCallFrame("in_progress", "");
  }
}
