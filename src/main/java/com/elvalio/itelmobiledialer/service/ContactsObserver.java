package com.elvalio.itelmobiledialer.service;

import android.database.ContentObserver;

/** A change in the contacts runs the contact sync. */
final class ContactsObserver extends ContentObserver
{
  private final DialerService service;

  ContactsObserver(final DialerService service)
  {
    super(null);
    this.service = service;
  }

  @Override
  public void onChange(final boolean selfChange)
  {
    service.startContactSync();
  }
}
