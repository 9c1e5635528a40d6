/*
 * Holds one signalling session. The constructor loads the saved profile and server list into its
 * StunManager, opens the UDP signalling socket and starts a receive thread. connect then
 * provisions, starts the SipRegistrationThread and sends a REGISTER. Requests are built as SIP
 * text with a CSeq counter and a Base64 user:password Authorization header, then framed by
 * sendPacket. Answers come back through receiveLoop, which strips the frame, decodes and
 * dispatches responses by their CSeq method and requests by their own method. Registration and
 * call flags are static and volatile, so the service's classes read them without a provider
 * reference.
 */
package com.elvalio.itelmobiledialer.signalling;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Base64;

import com.elvalio.itelmobiledialer.litedialer.R;
import com.elvalio.itelmobiledialer.model.SmsRecord;
import com.elvalio.itelmobiledialer.newMessaging.Message;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.service.DialerStatus;
import com.elvalio.itelmobiledialer.util.ByteArray;
import com.elvalio.itelmobiledialer.util.ByteCodec;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

/**
 * The signalling of the dialler: provisioning through its StunManager, then SIP requests in text
 * to the switch over the signalling socket. Every packet is framed as the profile says: its header
 * bytes, a two-byte length and the body through ByteCodec.
 */
public final class SIPProvider
{
  public enum DialerType { TEST, LITE_GOLD, LITE_PLATINUM, PLUS_GOLD, PLUS_PLATINUM, AIRTEL, EXPRESS_GOLD, EXPRESS_PLATINUM }

  public enum Dialer { LITE }

  public static DialerType dialerType = DialerType.LITE_GOLD;
  public static Dialer dialer = Dialer.LITE;
  /**
   * Shared by call ids here and by the DNS query ids of ProvisionSendThread.
   */
  static final Random random = new Random();
  /**
   * One buffer for the whole process, handed to every caller of getSharedBuffer.
   */
  private static final ByteArray sharedBuffer = new ByteArray(2000);

  /**
   * Written by the receive and call threads and read by the service's threads without a lock,
   * hence volatile.
   */
  public static volatile boolean registered, imRegistered, published, callInProgress;
  public static volatile boolean updatesEnabled = true;

  final DialerService service;
  final StunManager stunManager;
  /**
   * Server addresses from the profile. sendPacket drops a packet whose address is null or has port
   * 0.
   */
  public volatile InetSocketAddress switchAddress, smsAddress, rateAddress, topUpAddress, balanceAddress,
      signupAddress;
  ByteArray clientInfo = new ByteArray(50), extraInfo = new ByteArray(50);
  /**
   * Replaced from the service's preferences by loadCredentials; request writes username and
   * password into From and Authorization.
   */
  ByteArray username = new ByteArray(20), password = new ByteArray(20), authCode = new ByteArray(20),
      msisdn = new ByteArray(20);
  DatagramSocket signalingChannel;
  public volatile boolean running;
  private volatile boolean active = true;
  /**
   * Incremented for each REGISTER sent and reset to 0 by a successful REGISTER answer, so it
   * counts registrations still unanswered.
   */
  volatile int pendingRegistrationCount;
  private volatile int registrationState;
  public int callType;
  private volatile int callState;
  private volatile String callId = "";
  private volatile String callee = "";
  /**
   * Incremented before each request is built, so the first request carries CSeq 1.
   */
  private int cseq;
  public final SmsHandler smsHandler = new SmsHandler(this);
  public SmsListener smsListener;
  public final MessageSender messageSender = new MessageSender(this);
  private SipRegistrationThread registrationThread;

  public SIPProvider(final DialerService service)
  {
    this.service = service;
    stunManager = new StunManager(this);
    stunManager.loadSavedStunInfo(networkType());
    stunManager.populateServers();
    smsListener = new SmsStatusBroadcaster(service);
    try {
      // Binds an ephemeral local port; if it cannot be opened, construction fails with
      // IllegalStateException.
      signalingChannel = new DatagramSocket();
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
    // Set before the receive thread starts, so its loop does not exit at once.
    running = true;
    new Thread(new Runnable() {
      public void run()
      {
        receiveLoop();
      }
    }, "SIPReceive").start();
  }

  int networkType()
  {
    return DialerStatus.getNetworkType(DialerService.signalingMode);
  }

  public static StunInfo getConfig()
  {
    return StunManager.getStunInfo();
  }

  /** Provisioning is not started while a call is in progress. */
  public static boolean isBusy()
  {
    return callInProgress;
  }

  static ByteArray getSharedBuffer()
  {
    return sharedBuffer;
  }

  public static byte[] getDefaultHeader()
  {
    final ByteArray header = getConfig().HEADER;
    // Without a header in the profile this is an empty array, and frames then start with the
    // length field.
    return header == null ? new byte[0] : header.getBytes();
  }

  /** The header followed by the profile's TCP encode extension. */
  public static byte[] getExtendedHeader()
  {
    final ByteArray header = new ByteArray(getDefaultHeader(), 0, getDefaultHeader().length);
    return header.append(getConfig().tcpEncodeExtension).getBytes();
  }

  String getVersion()
  {
    return DialerService.getVersionName();
  }

  /**
   * The licence check: 1 when the installed package is signed with the operator's certificate,
   * whose SHA-256 the operator_certificate resource holds; 0 otherwise.
   */
  @SuppressWarnings("deprecation")
  int isValidSigning(final Context context)
  {
    try {
      final String expected = context.getString(R.string.operator_certificate);
      final Signature[] signatures = context.getPackageManager().getPackageInfo(context.getPackageName(),
          PackageManager.GET_SIGNATURES).signatures;
      for (int i = 0; signatures != null && i < signatures.length; i++) {
        // The 32-byte digest is placed in a 64-byte array, so encoding in place can expand it to
        // 64 characters for the comparison with the resource text.
        final byte[] hex = java.util.Arrays.copyOf(MessageDigest.getInstance("SHA-256")
            .digest(signatures[i].toByteArray()), 64);
        ByteCodec.encode(hex, 0, 32);
        // An empty resource never matches, and letter case is ignored. Any one matching signature
        // is enough.
        if (expected.length() > 0 && expected.equalsIgnoreCase(new String(hex, StandardCharsets.US_ASCII))) {
          return 1;
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    return 0;
  }

  public void setActive(final boolean active)
  {
    this.active = active;
  }

  public boolean isActive()
  {
    return active;
  }

  /** Provisions, shows the sign-up flow where it applies, then registers the stored user, if any. */
  public void connect()
  {
    // Reactivates first, because an earlier setActive(false) would otherwise make
    // ProvisionSendThread's done() stop at once.
    setActive(true);
    // Blocks until provisioning ends; if setActive(false) is called meanwhile, connect returns
    // here without registering.
    stunManager.startStunRequest();
    if (!active) {
      return;
    }
    service.startSplashFlow();
    loadCredentials();
    // Keeps at most one live registration thread: a missing or dead one is replaced, and a live
    // one is resumed.
    if (registrationThread == null || !registrationThread.isAlive()) {
      registrationThread = new SipRegistrationThread(this, service.getUsername());
      registrationThread.start();
    } else {
      resumeRegistration();
    }
    if (username.isEmpty() || password.isEmpty()) {
      return; // the sign-up flow comes first
    }
    service.broadcastDisplayStatus(service.getStatusText(1));
    // A non-positive interval falls back to 60 seconds; for example, an interval of 0 sends
    // Expires: 60.
    sendRegister(SipRegistrationThread.registrationInterval > 0 ? SipRegistrationThread.registrationInterval : 60);
  }

  void loadCredentials()
  {
    username = new ByteArray(service.getUsername());
    password = new ByteArray(service.getPassword());
    msisdn = new ByteArray(service.getPhone());
  }

  public void stopRegistration()
  {
    if (registrationThread != null) {
      registrationThread.pause();
    }
  }

  public void resumeRegistration()
  {
    if (registrationThread != null) {
      registrationThread.resumeRegistration();
    }
  }

  public void shutdown()
  {
    registered = false;
    imRegistered = false;
    running = false;
    if (registrationThread != null) {
      registrationThread.shutdown();
    }
    // Closing the socket breaks receiveLoop's blocking receive. Because running is already false,
    // the resulting exception is not printed.
    signalingChannel.close();
  }

  public void setRegistrationState(final int state)
  {
    registrationState = state;
  }

  public int getCallState()
  {
    return callState;
  }

  // ---- sending

  /** Frames the packet and sends it on the channel; an address with port 0 is no server. */
  public void sendPacket(final DatagramSocket channel, final ByteArray packet, final InetSocketAddress address)
  {
    if (address == null || address.getPort() == 0 || channel == null) {
      return;
    }
    // The frame is the header bytes, then the two-byte big-endian length of the encoded body, then
    // the body encoded in place to twice its size. For example, a 4-byte header and a 10-byte body
    // give a length field of 20 and a 26-byte datagram.
    final int headerLength = getConfig().getHeaderLength();
    final ByteArray framed = new ByteArray(headerLength + 2 + 2 * packet.length);
    framed.append(getDefaultHeader(), 0, headerLength);
    framed.appendByte(2 * packet.length >> 8).appendByte(2 * packet.length);
    framed.append(packet);
    // The raw body is appended first and then encoded over itself, which is why the buffer is
    // sized for the doubled body.
    ByteCodec.encode(framed.arr, headerLength + 2, packet.length);
    framed.length = headerLength + 2 + 2 * packet.length;
    try {
      channel.send(new DatagramPacket(framed.arr, 0, framed.length, address));
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  private ByteArray request(final String method, final String to, final String id, final String headers,
      final String body)
  {
    final StringBuilder sb = new StringBuilder();
    sb.append(method).append(" sip:").append(to).append(" SIP/2.0\r\n");
    sb.append("From: ").append(username).append("\r\n");
    sb.append("To: ").append(to).append("\r\n");
    sb.append("Call-ID: ").append(id).append("\r\n");
    // The method written after the number is what handleIncomingPacket later uses to route the
    // response.
    sb.append("CSeq: ").append(++cseq).append(' ').append(method).append("\r\n");
    // username and password are ByteArrays joined through their toString.
    sb.append("Authorization: ").append(Base64.encodeToString((username + ":" + password)
        .getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP)).append("\r\n");
    // The blank line separates headers from body, so each header passed in must already end with
    // CRLF.
    sb.append(headers).append("\r\n").append(body);
    return new ByteArray(sb.toString());
  }

  void sendRequest(final String method, final String to, final String id, final String headers, final String body)
  {
    sendPacket(signalingChannel, request(method, to, id, headers, body), switchAddress);
  }

  private static String newCallId()
  {
    // Masking the top bit gives a random value of at most 63 bits, written in lowercase hex
    // without leading zeros.
    return Long.toHexString(random.nextLong() & Long.MAX_VALUE);
  }

  public void sendRegister(final int interval)
  {
    pendingRegistrationCount++;
    sendRequest("REGISTER", username.toString(), newCallId(), "Expires: " + interval + "\r\n", "");
  }

  public void unregister()
  {
    // Expires: 0 asks the switch to drop the binding; a 200 answer to it only clears registered.
    sendRequest("REGISTER", username.toString(), newCallId(), "Expires: 0\r\n", "");
  }

  public void sendKeepAlive()
  {
    sendRequest("OPTIONS", username.toString(), newCallId(), "", "");
  }

  public void sendPresence(final String status, final String note)
  {
    sendRequest("PUBLISH", username.toString(), newCallId(), "", status + "\n" + note);
  }

  public void requestGroupInfo(final String groupId)
  {
    sendRequest("GROUPINFO", username.toString(), newCallId(), "X-Group-Id: " + groupId + "\r\n", "");
  }

  /** The balance by the route of the profile's signalling protocol. */
  public void requestBalance()
  {
    final ByteArray packet = request("BALANCE", username.toString(), newCallId(), "", "");
    final String protocol = getConfig().getCurrentSignalingProtocol();
    // Case is ignored. Anything other than TCP or TLS is sent on the signalling socket.
    if (protocol.equalsIgnoreCase("TCP")) {
      new TcpBalanceThread(this, packet);
    } else if (protocol.equalsIgnoreCase("TLS")) {
      new TlsBalanceThread(this, packet);
    } else {
      sendPacket(signalingChannel, packet, switchAddress);
    }
  }

  /** Asks the sign-up server for an account for this phone number. */
  public void requestSignup(final String phone)
  {
    // Goes to the sign-up server with the phone in the request line and the To header; its answer
    // is handled as a SIGNUP response.
    sendPacket(signalingChannel, request("SIGNUP", phone, newCallId(), "", ""), signupAddress);
  }

  /** Starts an outgoing call: an INVITE to the switch. */
  public void invite(final String to)
  {
    // A fresh Call-ID and the callee are kept so that hangup's BYE and an incoming BYE refer to
    // this call.
    callId = newCallId();
    callee = to;
    // State 1 lasts until a 200 answer sets 2. endCall returns it to 0, which ends
    // OutgoingSipCallThread's loop.
    callState = 1;
    callInProgress = true;
    service.broadcastCallStatus(service.getStatusText(8));
    sendRequest("INVITE", to, callId, "", "");
  }

  public void hangup()
  {
    // With no call in progress nothing is sent, so a second hangup, or one after the far end's
    // BYE, does nothing.
    if (callState != 0) {
      sendRequest("BYE", callee, callId, "", "");
      endCall();
    }
  }

  private void endCall()
  {
    callState = 0;
    callInProgress = false;
    service.broadcastCallFinished();
  }

  // ---- receiving

  private void receiveLoop()
  {
    // One buffer is reused; each datagram is fully handled on this thread before the next receive
    // overwrites it.
    final byte[] buffer = new byte[8000];
    while (running) {
      try {
        final DatagramPacket datagram = new DatagramPacket(buffer, buffer.length);
        signalingChannel.receive(datagram);
        final int headerLength = getConfig().getHeaderLength();
        // A datagram shorter than the header plus the length field is dropped. The length bytes
        // themselves are not read; everything after them is taken as the body.
        if (datagram.getLength() < headerLength + 2) {
          continue;
        }
        final ByteArray body = new ByteArray(buffer, headerLength + 2, datagram.getLength() - headerLength - 2);
        // Decoding shrinks the body in place, for example 20 encoded bytes to 10, and the returned
        // length replaces the old one.
        body.length = ByteCodec.decode(body.arr, 0, body.length);
        handleIncomingPacket(body, (InetSocketAddress) datagram.getSocketAddress());
      } catch (Exception e) {
        // After shutdown the closed socket throws; that is expected and not printed.
        if (running) {
          e.printStackTrace();
        }
      }
    }
  }

  /** Dispatches a decoded packet: the SMS server's answers, SIP responses and requests. */
  public void handleIncomingPacket(final ByteArray packet, final InetSocketAddress from)
  {
    // Anything from the SMS server's address goes to SmsHandler whole, without SIP parsing.
    if (from != null && from.equals(smsAddress)) {
      smsHandler.handleSmsResponse(packet);
      return;
    }
    final String text = packet.toString();
    // Headers and body are split at the first blank line. With no blank line, the whole packet is
    // treated as headers and the body is empty.
    final int split = text.indexOf("\r\n\r\n");
    final String[] lines = (split < 0 ? text : text.substring(0, split)).split("\r\n");
    final String body = split < 0 ? "" : text.substring(split + 4);
    final Map<String, String> headers = new HashMap<String, String>();
    for (int i = 1; i < lines.length; i++) {
      final int colon = lines[i].indexOf(':');
      // Lines without a colon, or starting with one, are skipped, and a repeated header keeps its
      // last value.
      if (colon > 0) {
        headers.put(lines[i].substring(0, colon).trim(), lines[i].substring(colon + 1).trim());
      }
    }
    final String[] first = lines[0].split(" ");
    if (first[0].equals("SIP/2.0")) {
      // The method is the CSeq's last word; for example, CSeq: 7 REGISTER routes to the REGISTER
      // branch. A missing CSeq becomes the text null, which matches no branch.
      final String[] cseqParts = String.valueOf(headers.get("CSeq")).split(" ");
      // A non-numeric status code throws; receiveLoop catches and prints the exception, and the
      // packet is dropped.
      handleResponse(Integer.parseInt(first[1]), cseqParts[cseqParts.length - 1], headers, body);
    } else {
      handleRequest(first[0], headers, body);
      // Every request is answered 200 OK after handling, echoing its Call-ID and CSeq back to the
      // sender's address.
      final String answer = "SIP/2.0 200 OK\r\nCall-ID: " + headers.get("Call-ID") + "\r\nCSeq: "
          + headers.get("CSeq") + "\r\n\r\n";
      sendPacket(signalingChannel, new ByteArray(answer), from);
    }
  }

  private void handleResponse(final int code, final String method, final Map<String, String> headers,
      final String body)
  {
    // The limit of -1 keeps trailing empty strings, so lines.length counts every field, including
    // blank ones.
    final String[] lines = body.split("\n", -1);
    if (method.equals("REGISTER")) {
      // A 200 with Expires 0 is the answer to unregister; any other 200 means registered.
      if (code == 200 && !"0".equals(headers.get("Expires"))) {
        pendingRegistrationCount = 0;
        final boolean wasRegistered = registered;
        registered = true;
        imRegistered = getConfig().IM;
        setRegistrationState(1);
        service.broadcastRegistrationImage(true);
        service.broadcastDisplayStatus(service.getStatusText(3));
        // The balance is requested only on the change from unregistered to registered, not on each
        // refresh.
        if (!wasRegistered) {
          requestBalance();
        }
      } else if (code == 200) {
        registered = false;
      } else if (code == 401 || code == 403) {
        registered = false;
        service.broadcastRegistrationImage(false);
        service.broadcastDisplayStatus(service.getStatusText(7));
      }
    } else if (method.equals("INVITE")) {
      // Only 180 and 183 among the provisional codes update the status; other codes below 300
      // except 200 are ignored.
      if (code == 180 || code == 183) {
        service.broadcastCallStatus("Ringing");
      } else if (code == 200) {
        callState = 2;
        service.broadcastCallStatus(service.getStatusText(4));
      } else if (code >= 300) {
        service.broadcastCallStatus(code + " " + body);
        endCall();
      }
    } else if (method.equals("MESSAGE")) {
      // A missing To becomes the text null before it reaches updateMessageStatus with the code and
      // Call-ID.
      service.updateMessageStatus(String.valueOf(headers.get("To")), code, headers.get("Call-ID"));
    } else if (method.equals("BALANCE") && code == 200) {
      // The first body line is the balance; a non-empty second line is the rate duration.
      service.broadcastBalanceUpdate(lines[0]);
      if (lines.length > 1 && lines[1].length() > 0) {
        service.broadcastRateDuration(lines[1]);
      }
    } else if (method.equals("GROUPINFO") && code == 200 && lines.length >= 4) {
      // The body must hold two text lines and then two integers; a non-numeric third or fourth
      // line throws, and the packet is dropped.
      service.handleGroupInfoUpdate(headers.get("X-Group-Id"), lines[0], lines[1], Integer.parseInt(lines[2]),
          Integer.parseInt(lines[3]));
    } else if (method.equals("SIGNUP")) {
      if (code == 200 && lines.length >= 2) {
        // A 200 with at least two lines passes them to saveCredentials; any other code, or a
        // shorter body, counts as a failed sign-up.
        service.saveCredentials(lines[0], lines[1]);
      } else {
        service.broadcastSignupFailed();
      }
    }
  }

  private void handleRequest(final String method, final Map<String, String> headers, final String body)
  {
    // An absent X-Group-Id becomes empty, the same value MessageSender uses for a one-to-one
    // message.
    final String groupId = headers.containsKey("X-Group-Id") ? headers.get("X-Group-Id") : "";
    if (method.equals("MESSAGE")) {
      service.handleIncomingMessage(headers.get("Call-ID"), new Message(headers.get("Call-ID"), headers.get("From"),
          headers.get("To"), body, System.currentTimeMillis(), groupId, headers.getOrDefault("X-Group-Name", ""),
          headers.getOrDefault("X-Group-Members", "")));
    } else if (method.equals("BYE") && headers.get("Call-ID") != null && headers.get("Call-ID").equals(callId)) {
      // A BYE ends the call only when its Call-ID matches the current one; either way it is still
      // answered 200.
      endCall();
    } else if (method.equals("NOTIFY")) {
      // A missing Event becomes the text null, which matches no branch, so such a NOTIFY is only
      // acknowledged.
      final String event = String.valueOf(headers.get("Event"));
      if (event.equals("update")) {
        service.postUpdateTask(body);
      } else if (event.equals("operator")) {
        service.postTask(body);
      } else if (event.equals("profile")) {
        service.postProfileTask(body);
      } else if (event.equals("group-picture")) {
        service.downloadGroupPicture(groupId, body);
      } else if (event.equals("group-created")) {
        service.handleGroupCreated(headers.get("From"), headers.get("Call-ID"), groupId,
            headers.getOrDefault("X-Group-Name", ""), headers.getOrDefault("X-Group-Members", ""), 1);
      }
    }
  }

  /** Tells the SMS screen the outcome of its SMS. */
  static final class SmsStatusBroadcaster implements SmsListener
  {
    private final Context context;

    SmsStatusBroadcaster(final Context context)
    {
      this.context = context;
    }

    /**
     * Sent as a local broadcast, so only receivers inside this app get the number and status.
     */
    public void onSmsStatus(final SmsRecord record)
    {
      final Intent intent = new Intent("com.elvalio.itelmobiledialer.smsintent");
      intent.putExtra("number", record.number);
      intent.putExtra("status", record.status);
      LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
  }
}
