/*
 * On a connectivity broadcast, refreshes the connection type and, if a network is up, asks the
 * service to connect again.
 */
package com.elvalio.itelmobiledialer.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.elvalio.itelmobiledialer.util.RandomUtil;

/** A change of network updates the connection type and registers again. */
final class ConnectivityReceiver extends BroadcastReceiver
{
  private final DialerService service;

  ConnectivityReceiver(final DialerService service)
  {
    this.service = service;
  }

  @Override
  public void onReceive(final Context context, final Intent intent)
  {
    service.updateConnectionType();
    // The type is updated before this check, so a lost network is recorded too even though no
    // connect follows.
    if (RandomUtil.isNetworkAvailable(context)) {
      service.connectIfNeeded();
    }
  }
}
