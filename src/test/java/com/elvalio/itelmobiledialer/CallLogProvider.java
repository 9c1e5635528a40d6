/*
 * Gives the tests a call log in an in-memory SQLite database, which SQLiteDatabase.create(null)
 * opens. The calls table has number, type and date columns. query reads the table and insert adds
 * a row to it. insert also notifies observers of the given URI. getType, delete and update change
 * nothing and return null or 0.
 */
package com.elvalio.itelmobiledialer;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

/** The phone's call log for the tests: one table of calls with number, type and date. */
public final class CallLogProvider extends ContentProvider
{
  /**
   * Created in onCreate, so a query or insert before the provider is created would fail on null.
   */
  private SQLiteDatabase db;

  @Override
  public boolean onCreate()
  {
    db = SQLiteDatabase.create(null);
    db.execSQL("CREATE TABLE calls (_id INTEGER PRIMARY KEY, number TEXT, type INTEGER, date INTEGER)");
    return true;
  }

  @Override
  public Cursor query(final Uri uri, final String[] projection, final String selection, final String[] args,
      final String order)
  {
    // The URI is ignored: every query reads the one calls table, with the caller's projection,
    // selection and order.
    return db.query("calls", projection, selection, args, null, null, order);
  }

  @Override
  public Uri insert(final Uri uri, final ContentValues values)
  {
    db.insert("calls", null, values);
    // Without this notify, content observers on the call-log URI would not learn of the new row.
    getContext().getContentResolver().notifyChange(uri, null);
    return uri;
  }

  @Override
  public String getType(final Uri uri)
  {
    return null;
  }

  @Override
  public int delete(final Uri uri, final String selection, final String[] args)
  {
    return 0;
  }

  @Override
  public int update(final Uri uri, final ContentValues values, final String selection, final String[] args)
  {
    return 0;
  }
}
