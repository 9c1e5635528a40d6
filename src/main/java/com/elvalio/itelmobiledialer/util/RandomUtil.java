package com.elvalio.itelmobiledialer.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.SecureRandom;

/**
 * Random numbers, network state, addresses and the small files the provisioning keeps.
 */
public final class RandomUtil
{
  private static final SecureRandom RANDOM = new SecureRandom();

  /** A random number from 0 to 32767. */
  public static int nextRandom()
  {
    return RANDOM.nextInt(0x8000);
  }

  /** A random non-negative int. */
  public static int randomInt()
  {
    return RANDOM.nextInt(Integer.MAX_VALUE);
  }

  public static String intToIp(final int ip)
  {
    return (ip >>> 24 & 0xFF) + "." + (ip >>> 16 & 0xFF) + "." + (ip >>> 8 & 0xFF) + "." + (ip & 0xFF);
  }

  /** Seconds since the epoch, as the provisioning request carries them. */
  public static long getTimestamp(final Context context)
  {
    return System.currentTimeMillis() / 1000;
  }

  /** The number as the switch knows users: digits only, without an international 00 prefix. */
  public static String formatNumber(final String number, final String username)
  {
    String digits = number.replaceAll("[^0-9]", "");
    if (digits.startsWith("00")) {
      digits = digits.substring(2);
    }
    return digits;
  }

  private static NetworkInfo activeNetwork(final Context context)
  {
    final ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    final NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
    return info != null && info.isConnected() ? info : null;
  }

  public static boolean isNetworkAvailable(final Context context)
  {
    return activeNetwork(context) != null;
  }

  public static boolean isWifiConnected(final Context context)
  {
    final NetworkInfo info = activeNetwork(context);
    return info != null && info.getType() == ConnectivityManager.TYPE_WIFI;
  }

  public static boolean isMobileConnected(final Context context)
  {
    final NetworkInfo info = activeNetwork(context);
    return info != null && info.getType() == ConnectivityManager.TYPE_MOBILE;
  }

  /** Reads the private file into buffer; returns the bytes read, 0 when there is none. */
  public static int readFile(final Context context, final String name, final byte[] buffer)
  {
    try (FileInputStream in = context.openFileInput(name)) {
      int total = 0;
      int n;
      while (total < buffer.length && (n = in.read(buffer, total, buffer.length - total)) > 0) {
        total += n;
      }
      return total;
    } catch (Exception e) {
      return 0;
    }
  }

  public static void saveToFile(final Context context, final String name, final byte[] data,
      final int offset, final int length)
  {
    try (FileOutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE)) {
      out.write(data, offset, length);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
}
