package com.elvalio.itelmobiledialer.calllog;

import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Handler;
import android.provider.CallLog;

import com.elvalio.itelmobiledialer.data.CallThroughInfo;
import com.elvalio.itelmobiledialer.service.DialerService;

/**
 * Watches the call log for the call-through call that placeCallThrough started: once the log
 * holds a call of its type to that number from its start time on, the call-through has ended, its
 * number is saved with the dialled numbers and direct calls are allowed again.
 */
public final class CallLogObserver extends ContentObserver
{
  private final DialerService service;
  private final CallThroughInfo info;

  public CallLogObserver(final Handler handler, final DialerService service, final CallThroughInfo info)
  {
    super(handler);
    this.service = service;
    this.info = info;
  }

  @Override
  public void onChange(final boolean selfChange)
  {
    if (!DialerService.callThroughInProgress || info.number == null) {
      return;
    }
    // the log keeps the dialled string, so the callee is matched as its end
    try (Cursor c = service.getContentResolver().query(CallLog.Calls.CONTENT_URI,
        new String[] {CallLog.Calls.NUMBER}, CallLog.Calls.TYPE + " = ? AND " + CallLog.Calls.DATE + " >= ?",
        new String[] {String.valueOf(info.type), String.valueOf(info.startTime - 60000)},
        CallLog.Calls.DATE + " DESC")) {
      while (c != null && c.moveToNext()) {
        final String logged = c.getString(0).replaceAll("[^0-9]", "");
        if (logged.contains(info.number.replaceAll("[^0-9]", ""))) {
          DialerService.callThroughInProgress = false;
          DialerService.directCallAllowed = true;
          service.setDialerNumber(info.number);
          return;
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
}
