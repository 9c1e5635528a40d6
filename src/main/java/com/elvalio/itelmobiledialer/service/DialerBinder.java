package com.elvalio.itelmobiledialer.service;

import android.os.Binder;

/** What onBind hands to a bound screen: the running service. */
public final class DialerBinder extends Binder
{
  private final DialerService service;

  DialerBinder(final DialerService service)
  {
    this.service = service;
  }

  public DialerService getService()
  {
    return service;
  }
}
