package com.elvalio.itelmobiledialer.util;

import android.content.SharedPreferences;

/** The number that a call-through call dials. */
public final class PhoneNumberFormatter
{
  /**
   * With an access number stored, the access number is dialled and the callee follows as tones
   * after a pause, closed with #; without one, the callee is dialled directly.
   */
  public static String format(final String number, final SharedPreferences prefs)
  {
    final String callee = number.replaceAll("[^0-9+]", "");
    final String access = prefs.getString("access", "");
    if (access.length() == 0) {
      return callee;
    }
    return access + "," + callee + "%23";
  }
}
