/*
 * Tests instant messages and group and picture notices between the service and the switch stub,
 * reading the results from ChatDatabase. A Peer plays a second user on its own UDP socket. It
 * frames requests with Switch.frame and collects replies decoded with ByteCodec. One test covers
 * outgoing messages that fail with 404 and are sent again, and incoming ones stored read or unread
 * and notified. The others cover groups added from messages and notices, and pictures fetched only
 * when their hash changes.
 */
package com.elvalio.itelmobiledialer.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.database.Cursor;
import android.widget.EditText;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.Seen;
import com.elvalio.itelmobiledialer.data.ChatDatabase;
import com.elvalio.itelmobiledialer.dialer.RootActivity;
import com.elvalio.itelmobiledialer.ims.SendMessageActivity;
import com.elvalio.itelmobiledialer.litedialer.R;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.ByteCodec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import stubs.FileServer;
import stubs.Switch;

@RunWith(RobolectricTestRunner.class)
public class MessagingTest extends WithSwitch
{
  /**
   * The second user's number, used as username, From header and the key of its notification.
   */
  private static final String BOB = "8801711";

  /** The second user of the switch, driven by the test over its own socket. */
  private final class Peer implements AutoCloseable
  {
    /**
     * Bound to a free local port; closing it ends the receive loop.
     */
    final DatagramSocket socket = new DatagramSocket();
    /**
     * Copy-on-write, because the receive thread adds while the test thread reads through toString.
     */
    final List<String> received = new CopyOnWriteArrayList<String>();

    Peer() throws Exception
    {
      new Thread(() -> {
        // One buffer serves every packet; each packet's text is copied into a String before the
        // next receive.
        final byte[] b = new byte[8000];
        while (!socket.isClosed()) {
          try {
            final DatagramPacket p = new DatagramPacket(b, b.length);
            socket.receive(p);
            // The first two bytes are skipped. ByteCodec.decode works in place from offset 2 over
            // length minus 2, and its result is used as the byte count of the text. For a 102-byte
            // packet it decodes 100 bytes. Any exception, including the one from close, is
            // ignored, and the loop ends once the socket is closed.
            received.add(new String(b, 2, ByteCodec.decode(b, 2, p.getLength() - 2), StandardCharsets.UTF_8));
          } catch (Exception e) {
            // closed
          }
        }
      }).start();
      // Registers BOB with the switch from the constructor, so the switch learns this socket's
      // address before any message.
      send("REGISTER", BOB, "Expires: 60\r\n", "");
    }

    void send(final String method, final String to, final String headers, final String body) throws Exception
    {
      // Request line, From, To, a Call-ID from nanoTime so each request differs, CSeq, and
      // Basic-style credentials "8801711:pw" in Base64. Then come the extra headers, each ending
      // in CRLF, a blank line and the body.
      final byte[] framed = Switch.frame((method + " sip:" + to + " SIP/2.0\r\nFrom: " + BOB + "\r\nTo: " + to
          + "\r\nCall-ID: " + System.nanoTime() + "\r\nCSeq: 1 " + method + "\r\nAuthorization: "
          + Base64.getEncoder().encodeToString((BOB + ":pw").getBytes()) + "\r\n" + headers + "\r\n" + body)
          .getBytes(StandardCharsets.UTF_8), 0);
      socket.send(new DatagramPacket(framed, framed.length, new InetSocketAddress("127.0.0.1", stub.port())));
    }

    @Override
    public void close()
    {
      socket.close();
    }
  }

  /**
   * Flattens a query result. Columns are joined by commas and each row ends with a semicolon, so
   * rows (first,404) and (second,200) give "first,404;second,200;". An empty result gives "".
   */
  private String rows(final String sql)
  {
    final StringBuilder text = new StringBuilder();
    try (Cursor c = ChatDatabase.getInstance(service).getReadableDatabase().rawQuery(sql, null)) {
      while (c.moveToNext()) {
        for (int i = 0; i < c.getColumnCount(); i++) {
          text.append(c.getString(i)).append(i + 1 < c.getColumnCount() ? "," : ";");
        }
      }
    }
    return text.toString();
  }

  /**
   * Types the text into the chat form and clicks send on the same activity.
   */
  private void write(final ActivityController<SendMessageActivity> chat, final String text)
  {
    ((EditText) chat.get().findViewById(R.id.form_content)).setText(text);
    chat.get().findViewById(R.id.form_send).performClick();
  }

  @Test
  public void messagesAreExchangedStoredResentAndNotified() throws Exception
  {
    SIPProvider.getConfig().IM = true;
    register();
    final RootActivity root = open(RootActivity.class, null).get();
    ((EditText) root.findViewById(R.id.number)).setText(BOB);
    root.findViewById(R.id.open_message).performClick();
    // The chat screen is built from the intent that the open_message click started.
    final ActivityController<SendMessageActivity> chat = open(SendMessageActivity.class, started());
    // direction 0 selects outgoing messages, in the order they were stored.
    final String sent = "SELECT messagecontent, status FROM messages WHERE direction = 0 ORDER BY _id";
    // the switch does not know the user yet: the message fails, and goes again with the next one
    write(chat, "first");
    assertTrue(Seen.within(5000, () -> rows(sent).equals("first,404;")));
    // The switch now accepts BOB, so the next send succeeds and the failed first message goes
    // again with it.
    stub.passwords.put(BOB, "pw");
    write(chat, "second");
    assertTrue(Seen.within(5000, () -> rows(sent).equals("first,200;second,200;")));
    final NotificationManager notifications = (NotificationManager) service.getSystemService(
        Context.NOTIFICATION_SERVICE);
    try (Peer bob = new Peer()) {
      // Both stored messages reach the peer once it registers; only their presence is checked, not
      // their order.
      assertTrue(Seen.within(5000, () -> bob.received.toString().contains("\r\n\r\nsecond")
          && bob.received.toString().contains("\r\n\r\nfirst")));
      final String got = "SELECT messagecontent, read FROM messages WHERE direction = 1 AND number = '" + BOB + "'";
      bob.send("MESSAGE", "alice", "", "hi");
      // read is 1 because the chat with BOB is open and showing when the message arrives.
      assertTrue(Seen.within(5000, () -> rows(got).equals("hi,1;")));
      final TextView lines = (TextView) chat.get().findViewById(R.id.form_text);
      assertTrue(Seen.within(5000, () -> lines.getText().toString().endsWith("< hi\n")));
      // Pausing the chat makes the next incoming message unread, so it raises a notification.
      chat.pause();
      bob.send("MESSAGE", "alice", "", "there");
      assertTrue(Seen.within(5000, () -> rows(got).equals("hi,1;there,0;")));
      // The notification id is BOB.hashCode(), one per sender.
      assertTrue(Seen.within(5000, () -> shadowOf(notifications).getNotification(BOB.hashCode()) != null));
    }
  }

  @Test
  public void aMessageFromAnUnknownGroupAddsItAndTheSwitchFillsItIn() throws Exception
  {
    stub.passwords.put(BOB, "pw");
    // The stub's entry for g1 is three lines: the name, the comma-separated members, and BOB. The
    // row expected for alice has isleader 0 and ismember 1.
    stub.groups.put("g1", "Friends\nalice," + BOB + "\n" + BOB);
    register();
    try (Peer bob = new Peer()) {
      // Waits for BOB's registration; the outcome is not asserted.
      Seen.within(5000, () -> stub.isRegistered(BOB));
      bob.send("MESSAGE", "alice", "X-Group-Id: g1\r\n", "hello all");
      final String groups = "SELECT groupid, name, members, isleader, ismember FROM groups";
      // g1 was unknown to the database, so the name and members come from the switch.
      assertTrue(Seen.within(5000, () -> rows(groups).equals("g1,Friends,alice," + BOB + ",0,1;")));
      assertEquals("hello all;", rows("SELECT messagecontent FROM messages WHERE groupid = 'g1'"));
      // a group that the switch does not know either keeps empty name and members
      bob.send("MESSAGE", "alice", "X-Group-Id: g3\r\n", "anyone?");
      // g3 is in neither the database nor stub.groups, so its name and members stay empty strings
      // and rows gives ",;".
      assertTrue(Seen.within(5000, () -> rows("SELECT name, members FROM groups WHERE groupid = 'g3'").equals(",;")));
    }
    // a group that someone else created: stored with its notice
    stub.send(stub.contacts.get("alice"), "NOTIFY sip:alice SIP/2.0\r\nFrom: " + BOB + "\r\nCall-ID: n1\r\n"
        + "CSeq: 1 NOTIFY\r\nEvent: group-created\r\nX-Group-Id: g2\r\nX-Group-Name: Work\r\nX-Group-Members: alice\r\n\r\n");
    // A group-created NOTIFY from BOB stores a message that is the From value followed by " has
    // added you to the group".
    assertTrue(Seen.within(5000, () -> rows("SELECT messagecontent FROM messages WHERE groupid = 'g2'")
        .equals(BOB + " has added you to the group;")));
    assertEquals("Work;", rows("SELECT name FROM groups WHERE groupid = 'g2'"));
  }

  @Test
  public void pictureNoticesFetchTheGroupAndProfilePicturesWhenTheirHashChanges() throws Exception
  {
    try (FileServer files = new FileServer()) {
      files.files.put("/pics/g1", "group".getBytes());
      files.files.put("/pics/alice", "alice".getBytes());
      // The base URL ends in "/", so pictures are fetched at base plus the group id or the user,
      // that is /pics/g1 and /pics/alice.
      SIPProvider.getConfig().profilePictureBaseUrl.append("http://127.0.0.1:" + files.port() + "/pics/");
      ChatDatabase.getInstance(service).addGroup("g1", "Friends", "alice", 1);
      register();
      // Two rounds with the same hashes h1 and h2. Call-IDs p0, p1, q0 and q1 keep each notice
      // distinct, so only the unchanged hash can stop a second fetch.
      for (int i = 0; i < 2; i++) {
        stub.send(stub.contacts.get("alice"), "NOTIFY sip:alice SIP/2.0\r\nCall-ID: p" + i + "\r\nCSeq: 1 NOTIFY\r\n"
            + "Event: group-picture\r\nX-Group-Id: g1\r\n\r\nh1");
        stub.send(stub.contacts.get("alice"), "NOTIFY sip:alice SIP/2.0\r\nCall-ID: q" + i + "\r\nCSeq: 1 NOTIFY\r\n"
            + "Event: profile\r\n\r\nh2");
        // The group's hash is stored as h1, and profile_picture holds the 5 bytes of "alice".
        assertTrue(Seen.within(5000, () -> rows("SELECT pichash FROM groups WHERE groupid = 'g1'").equals("h1;")
            && new File(service.getFilesDir(), "profile_picture").length() == 5));
      }
      // A group picture is saved under "group_" plus the group id.
      assertEquals("group", new String(Files.readAllBytes(new File(service.getFilesDir(), "group_g1").toPath())));
      assertEquals("alice", new String(Files.readAllBytes(new File(service.getFilesDir(), "profile_picture").toPath())));
      // the second notices carry the same hashes: nothing is fetched again
      Thread.sleep(500);
      // One request per picture, all in the first round.
      assertEquals(2, files.requests.size());
    }
  }
}
