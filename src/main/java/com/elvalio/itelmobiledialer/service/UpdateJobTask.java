package com.elvalio.itelmobiledialer.service;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.signalling.StunInfo;

/**
 * An update notice: when the profile's dialerVersion is newer than this build, the launcher is
 * offered autoUpdateUrl, with the reason when the update is mandatory.
 */
final class UpdateJobTask implements Runnable
{
  private final DialerService service;
  private final String msg;

  UpdateJobTask(final DialerService service, final String msg)
  {
    this.service = service;
    this.msg = msg;
  }

  public void run()
  {
    final StunInfo config = SIPProvider.getConfig();
    if (compare(config.dialerVersion.toString(), DialerService.getVersionName()) <= 0) {
      return;
    }
    final Intent intent = new Intent("splash_intent");
    intent.putExtra("update_url", config.autoUpdateUrl.toString());
    if (config.mandatoryAutoUpdate) {
      intent.putExtra("update_reason", config.mandatoryUpdateReason.toString());
    }
    LocalBroadcastManager.getInstance(service).sendBroadcast(intent);
  }

  /** Compares dotted versions part by part; a missing or unreadable part counts as 0. */
  static int compare(final String a, final String b)
  {
    final String[] x = a.trim().split("\\."), y = b.trim().split("\\.");
    for (int i = 0; i < Math.max(x.length, y.length); i++) {
      final int d = part(x, i) - part(y, i);
      if (d != 0) {
        return d;
      }
    }
    return 0;
  }

  private static int part(final String[] parts, final int i)
  {
    try {
      return i < parts.length ? Integer.parseInt(parts[i]) : 0;
    } catch (NumberFormatException e) {
      return 0;
    }
  }
}
