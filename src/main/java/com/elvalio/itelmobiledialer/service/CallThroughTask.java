/*
 * Starts the activity the given intent names, from the service's context; the caller builds the
 * intent.
 */
package com.elvalio.itelmobiledialer.service;

import android.content.Intent;

/** Hands the call-through call to the system dialler. */
final class CallThroughTask implements Runnable
{
  private final DialerService service;
  private final Intent intent;

  CallThroughTask(final DialerService service, final Intent intent)
  {
    this.service = service;
    this.intent = intent;
  }

  public void run()
  {
    service.startActivity(intent);
  }
}
