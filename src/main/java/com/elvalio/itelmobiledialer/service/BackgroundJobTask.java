/*
 * A runnable that sends the open conversation's failed messages again, doing anything only when
 * registered with the switch and a conversation screen has set currentNumber.
 */
package com.elvalio.itelmobiledialer.service;

import com.elvalio.itelmobiledialer.ims.SendMessageActivity;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;

/** Sends again the failed messages of the open conversation once registered. */
final class BackgroundJobTask implements Runnable
{
  private final DialerService service;

  BackgroundJobTask(final DialerService service)
  {
    this.service = service;
  }

  public void run()
  {
    // currentNumber is "" when no conversation is open, so its length of 0 skips the resend.
    if (SIPProvider.registered && SendMessageActivity.currentNumber.length() > 0) {
      service.resendFailedMessages(SendMessageActivity.currentNumber);
    }
  }
}
