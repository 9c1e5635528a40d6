/*
 * A process-wide singleton, built lazily, posts one notification per call. Notification ids and
 * pending-intent request codes both come from sender.hashCode(), so a new message from the same
 * sender replaces the earlier one and updates its tap intent. Two senders with equal hash codes
 * share one notification. Once setService has run, the service is used as the context of the tap
 * intent.
 */
package com.elvalio.itelmobiledialer.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.elvalio.itelmobiledialer.ims.SendMessageActivity;
import com.elvalio.itelmobiledialer.litedialer.R;
import com.elvalio.itelmobiledialer.service.DialerService;

/** Shows the notifications of incoming messages; one per sender, opening its conversation. */
public final class NotificationHelper
{
  public static final String CHANNEL = "messages";
  private static NotificationHelper instance;
  private final Context context;
  private DialerService service;

  private NotificationHelper(final Context context)
  {
    // The application context keeps the static instance from holding on to an activity.
    this.context = context.getApplicationContext();
  }

  public static synchronized NotificationHelper getInstance(final Context context)
  {
    if (instance == null) {
      instance = new NotificationHelper(context);
    }
    return instance;
  }

  public void setService(final DialerService service)
  {
    this.service = service;
  }

  public void showMessageNotification(final String sender, final String message)
  {
    final NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    final Notification.Builder builder;
    // From API 26 a notification needs a channel. Creating one whose id already exists is accepted
    // on each call.
    if (Build.VERSION.SDK_INT >= 26) {
      manager.createNotificationChannel(new NotificationChannel(CHANNEL,
          context.getString(R.string.new_message), NotificationManager.IMPORTANCE_DEFAULT));
      builder = new Notification.Builder(context, CHANNEL);
    } else {
      builder = new Notification.Builder(context);
    }
    final Intent open = new Intent(service != null ? service : context, SendMessageActivity.class);
    open.putExtra("number", sender);
    // NEW_TASK is needed because the intent can be started from a context that is not an activity.
    open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    // FLAG_UPDATE_CURRENT writes the latest number extra into an existing pending intent, and
    // FLAG_IMMUTABLE gives the mutability flag that newer Android versions require.
    builder.setSmallIcon(android.R.drawable.sym_action_chat)
        .setContentTitle(sender)
        .setContentText(message)
        .setAutoCancel(true)
        .setContentIntent(PendingIntent.getActivity(context, sender.hashCode(), open,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
    manager.notify(sender.hashCode(), builder.build());
  }
}
