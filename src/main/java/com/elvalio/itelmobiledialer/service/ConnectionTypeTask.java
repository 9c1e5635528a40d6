/*
 * An AsyncTask that runs updateConnectionType on a background thread and returns nothing, so the
 * network check does not hold up the main thread.
 */
package com.elvalio.itelmobiledialer.service;

import android.os.AsyncTask;

/** Finds the connection type off the main thread. */
final class ConnectionTypeTask extends AsyncTask<Void, Void, Void>
{
  private final DialerService service;

  ConnectionTypeTask(final DialerService service)
  {
    this.service = service;
  }

  @Override
  protected Void doInBackground(final Void... params)
  {
    service.updateConnectionType();
    return null;
  }
}
