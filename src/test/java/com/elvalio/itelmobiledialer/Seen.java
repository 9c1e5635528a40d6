package com.elvalio.itelmobiledialer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/** What the service broadcasts to the screens, kept as text, and a wait for a condition. */
public final class Seen extends BroadcastReceiver
{
  public final List<String> extras = new CopyOnWriteArrayList<String>();

  public Seen(final String... actions)
  {
    final IntentFilter filter = new IntentFilter();
    for (final String action : actions) {
      filter.addAction(action);
    }
    LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(this, filter);
  }

  @Override
  public void onReceive(final Context context, final Intent intent)
  {
    extras.add(String.valueOf(intent.getExtras()));
  }

  /** Whether a broadcast carrying the text arrives within ten seconds. */
  public boolean shows(final String text)
  {
    return within(10000, () -> {
      for (final String e : extras) {
        if (e.contains(text)) {
          return true;
        }
      }
      return false;
    });
  }

  /** Polls the condition, running the main looper between polls. */
  public static boolean within(final long ms, final BooleanSupplier condition)
  {
    final long end = System.currentTimeMillis() + ms;
    while (true) {
      ShadowLooper.idleMainLooper();
      if (condition.getAsBoolean()) {
        return true;
      }
      if (System.currentTimeMillis() > end) {
        return false;
      }
      try {
        Thread.sleep(50);
      } catch (InterruptedException e) {
        return false;
      }
    }
  }
}
