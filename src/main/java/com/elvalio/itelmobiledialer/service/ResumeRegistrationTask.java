package com.elvalio.itelmobiledialer.service;

import com.elvalio.itelmobiledialer.signalling.SipRegistrationThread;

/** After resumeRegistration: registers at once and shows that it is registering. */
final class ResumeRegistrationTask implements Runnable
{
  private final DialerService service;

  ResumeRegistrationTask(final DialerService service)
  {
    this.service = service;
  }

  public void run()
  {
    service.broadcastDisplayStatus(service.getStatusText(1));
    service.sipProvider.sendRegister(SipRegistrationThread.registrationInterval);
  }
}
