/*
 * Keeps the dialler's messages, groups and dialled numbers in one SQLite file, chat.db, through a
 * single helper that getInstance creates on first use. One-to-one and group messages share the
 * messages table and differ only by groupid, which is empty for one-to-one rows; getFailedMessages
 * and the conversation screen select on that empty value. Groups are keyed by groupid and numbers
 * by number, and addGroup and saveNumber replace a row with the same key instead of failing. Each
 * method opens the database on demand through getWritableDatabase or getReadableDatabase.
 */
package com.elvalio.itelmobiledialer.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The messages, groups and dialled numbers, in SQLite. Column callerid holds a message's call id,
 * which the switch's answers name.
 */
public final class ChatDatabase extends SQLiteOpenHelper
{
  /**
   * The one helper for the process, so every caller works through the same open database.
   */
  private static ChatDatabase instance;

  private ChatDatabase(final Context context)
  {
    super(context, "chat.db", null, 1);
  }

  /**
   * Synchronized so two threads calling at once cannot build two helpers; the application context
   * is kept so the helper does not hold on to the Activity or Service that first asked.
   */
  public static synchronized ChatDatabase getInstance(final Context context)
  {
    if (instance == null) {
      instance = new ChatDatabase(context.getApplicationContext());
    }
    return instance;
  }

  @Override
  public void onCreate(final SQLiteDatabase db)
  {
    // The only key of messages is _id, so inserting the same call id twice gives two rows.
    db.execSQL("CREATE TABLE messages (_id INTEGER PRIMARY KEY AUTOINCREMENT, callerid TEXT,"
        + " number TEXT, groupid TEXT, messagecontent TEXT, date INTEGER, direction INTEGER,"
        + " read INTEGER, status INTEGER)");
    db.execSQL("CREATE TABLE groups (groupid TEXT PRIMARY KEY, name TEXT, members TEXT,"
        + " status INTEGER, isleader INTEGER, ismember INTEGER, pichash TEXT)");
    // number is the primary key, so saving a number again keeps one row and only moves its date
    // forward.
    db.execSQL("CREATE TABLE numbers (number TEXT PRIMARY KEY, date INTEGER)");
  }

  @Override
  public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion)
  {
  }

  /** Writes the journal back into the database file: the statement runs when its cursor is stepped. */
  public void flush()
  {
    try (Cursor c = getWritableDatabase().rawQuery("PRAGMA wal_checkpoint(FULL)", null)) {
      c.moveToFirst();
    }
  }

  public boolean groupExists(final String groupId)
  {
    try (Cursor c = getReadableDatabase().rawQuery("SELECT 1 FROM groups WHERE groupid = ?",
        new String[] {groupId})) {
      // True when at least one row matched; an empty result gives false.
      return c.moveToFirst();
    }
  }

  public void addGroup(final String groupId, final String name, final String members, final int status)
  {
    final ContentValues v = new ContentValues();
    v.put("groupid", groupId);
    v.put("name", name);
    v.put("members", members);
    v.put("status", status);
    // CONFLICT_REPLACE deletes any old row with this groupid and inserts the new one, so the
    // columns not put here (isleader, ismember, pichash) come back as null.
    getWritableDatabase().insertWithOnConflict("groups", null, v, SQLiteDatabase.CONFLICT_REPLACE);
  }

  public void updateGroup(final String groupId, final String name, final String members,
      final int isGroupLeader, final int isMember)
  {
    final ContentValues v = new ContentValues();
    v.put("name", name);
    v.put("members", members);
    v.put("isleader", isGroupLeader);
    v.put("ismember", isMember);
    // Only an existing row changes; for an unknown groupid nothing is updated and nothing is
    // added.
    getWritableDatabase().update("groups", v, "groupid = ?", new String[] {groupId});
  }

  public String getGroupPictureHash(final String groupId)
  {
    try (Cursor c = getReadableDatabase().rawQuery("SELECT pichash FROM groups WHERE groupid = ?",
        new String[] {groupId})) {
      // A missing group and a null hash both give "", so callers never get null.
      return c.moveToFirst() && c.getString(0) != null ? c.getString(0) : "";
    }
  }

  public void setGroupPictureHash(final String groupId, final String hash)
  {
    final ContentValues v = new ContentValues();
    v.put("pichash", hash);
    getWritableDatabase().update("groups", v, "groupid = ?", new String[] {groupId});
  }

  /** A notice is a read, incoming line of the group's conversation. */
  public void addGroupNotice(final String callId, final String groupId, final String text)
  {
    final ChatMessage notice = new ChatMessage();
    notice.callId = callId;
    notice.number = "";
    notice.groupId = groupId;
    notice.content = text;
    notice.time = System.currentTimeMillis();
    // direction 1 and read 1 make the notice an incoming line that never counts as unread; status
    // 200 is the value getFailedMessages treats as accepted.
    notice.direction = 1;
    notice.read = 1;
    notice.status = 200;
    insertGroupMessage(notice);
  }

  public void insertMessage(final ChatMessage m)
  {
    // One-to-one messages get an empty groupid, which is what getFailedMessages and the
    // conversation screen select on.
    insert(m, "");
  }

  public void insertGroupMessage(final ChatMessage m)
  {
    insert(m, m.groupId);
  }

  private void insert(final ChatMessage m, final String groupId)
  {
    final ContentValues v = new ContentValues();
    v.put("callerid", m.callId);
    v.put("number", m.number);
    v.put("groupid", groupId);
    v.put("messagecontent", m.content);
    v.put("date", m.time);
    v.put("direction", m.direction);
    v.put("read", m.read);
    v.put("status", m.status);
    getWritableDatabase().insert("messages", null, v);
  }

  /** The outgoing one-to-one messages to this number that the switch has not accepted. */
  public Cursor getFailedMessages(final String number)
  {
    // The caller owns the returned cursor and must close it.
    return getReadableDatabase().rawQuery("SELECT date, messagecontent, callerid FROM messages"
        + " WHERE number = ? AND groupid = '' AND direction = 0 AND status <> 200",
        new String[] {number});
  }

  public void updateMessageStatus(final String destination, final int status, final String messageId)
  {
    final ContentValues v = new ContentValues();
    v.put("status", status);
    // Matches by call id among outgoing rows only, so an incoming row carrying the same call id
    // keeps its status.
    getWritableDatabase().update("messages", v, "callerid = ? AND direction = 0",
        new String[] {messageId});
  }

  public void saveNumber(final String number)
  {
    final ContentValues v = new ContentValues();
    v.put("number", number);
    v.put("date", System.currentTimeMillis());
    // Replaces any earlier row for the number, so each number appears once with its latest date.
    getWritableDatabase().insertWithOnConflict("numbers", null, v, SQLiteDatabase.CONFLICT_REPLACE);
  }
}
