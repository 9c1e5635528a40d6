/*
 * Downloads a group's picture into a private app file named after the group. Only when the whole
 * copy succeeds does it store the announced hash in the chat database and rebroadcast the group's
 * members. The static download copies any URL stream to a private file and is shared with
 * ProfilePicDownloadTask.
 */
package com.elvalio.itelmobiledialer.service;

import android.content.Context;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/** Fetches a group's picture from profilePictureBaseUrl and records its hash. */
final class GroupPicDownloadTask implements Runnable
{
  private final DialerService service;
  private final String groupId, hashCode;

  GroupPicDownloadTask(final DialerService service, final String groupId, final String hashCode)
  {
    this.service = service;
    this.groupId = groupId;
    this.hashCode = hashCode;
  }

  public void run()
  {
    if (download(service, SIPProvider.getConfig().profilePictureBaseUrl + groupId, "group_" + groupId)) {
      service.chatDb.setGroupPictureHash(groupId, hashCode);
      service.broadcastGroupMembers(groupId);
    }
  }

  static boolean download(final DialerService service, final String url, final String file)
  {
    try (InputStream in = new URL(url).openStream(); OutputStream out = service.openFileOutput(file, Context.MODE_PRIVATE)) {
      final byte[] buffer = new byte[4096];
      for (int n; (n = in.read(buffer)) > 0;) {
        out.write(buffer, 0, n);
      }
      // Reached only after the stream ends without error.
      return true;
    } catch (Exception e) {
      e.printStackTrace();
      // Any failure, network or file, returns false, so the stored hash is left as it was.
      return false;
    }
  }
}
