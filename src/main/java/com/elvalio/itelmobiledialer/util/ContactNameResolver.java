package com.elvalio.itelmobiledialer.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

/** Looks a number up in the phone's contacts. */
public final class ContactNameResolver
{
  /** The contact's display name, or null when the number is not a contact. */
  public static String getContactName(final Context context, final String number)
  {
    final Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
    try (Cursor c = context.getContentResolver().query(uri,
        new String[] {ContactsContract.PhoneLookup.DISPLAY_NAME}, null, null, null)) {
      return c != null && c.moveToFirst() ? c.getString(0) : null;
    } catch (Exception e) {
      return null;
    }
  }
}
