/*
 * Puts DialerService in the foreground with a low-importance ongoing notification, creating its
 * notification channel first on API 26 and later, where a builder needs a channel id.
 */
package com.elvalio.itelmobiledialer.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.os.Build;

import com.elvalio.itelmobiledialer.litedialer.R;

/** Puts the service in the foreground with its ongoing notification; onDestroy removes it. */
final class ForegroundInitTask implements Runnable
{
  private final DialerService service;

  ForegroundInitTask(final DialerService service)
  {
    this.service = service;
  }

  /**
   * For the builder without a channel, used below API 26.
   */
  @SuppressWarnings("deprecation")
  public void run()
  {
    final Notification.Builder builder;
    // From API 26 a notification needs a channel; creating one whose id already exists does not
    // make a second.
    if (Build.VERSION.SDK_INT >= 26) {
      ((NotificationManager) service.getSystemService(DialerService.NOTIFICATION_SERVICE))
          .createNotificationChannel(new NotificationChannel("service", service.getString(R.string.app_name),
              NotificationManager.IMPORTANCE_LOW));
      builder = new Notification.Builder(service, "service");
    } else {
      builder = new Notification.Builder(service);
    }
    builder.setSmallIcon(android.R.drawable.stat_sys_phone_call).setContentTitle(service.getString(R.string.app_name))
        .setOngoing(true);
    // The id must not be 0, which startForeground rejects.
    service.startForeground(1, builder.build());
  }
}
