package com.elvalio.itelmobiledialer.signalling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.elvalio.itelmobiledialer.Seen;
import com.elvalio.itelmobiledialer.service.DialerService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;

import stubs.ProvisioningServer;

/** Provisioning from the operator code, against the provisioning stand-in found through FB_PROV_IP.txt. */
@RunWith(RobolectricTestRunner.class)
public class StunManagerTest
{
  private final Context app = RuntimeEnvironment.getApplication();
  private ServiceController<DialerService> controller;
  private ProvisioningServer stub;
  private int port;
  private Seen dialpad, dialer, splash;

  @Before
  public void setUp() throws Exception
  {
    stub = new ProvisioningServer();
    // kept, so that the file names this machine's port even once the stand-in is stopped
    port = stub.port();
    StunManager.stunInfo = null;
    // one second: time for the stand-in, first in the list, and for no server after it
    StunManager.connectTimeout = 1;
    dialpad = new Seen("com.elvalio.dialer.dialpad_intent_filter");
    dialer = new Seen("com.elvalio.dialer.broadcastfromdialer");
    splash = new Seen("splash_intent");
  }

  @After
  public void tearDown()
  {
    stub.close();
    StunManager.connectTimeout = 30;
    controller.destroy();
  }

  /** The operator code and the server file as the program keeps them, then the service's start. */
  private DialerService start(final String opCode) throws Exception
  {
    app.getSharedPreferences("MobileDialer", 0).edit().putString("op_code", opCode).commit();
    try (OutputStream out = app.openFileOutput("FB_PROV_IP.txt", 0)) {
      out.write(("127.0.0.1:" + port).getBytes());
    }
    controller = Robolectric.buildService(DialerService.class).create();
    return controller.get();
  }

  @Test
  public void theServiceProvisionsFromTheOperatorCode() throws Exception
  {
    final DialerService service = start("1234");
    // the signing check fails here, so the answer becomes the BAD DIALER profile
    assertTrue(dialpad.shows("update_operator_name=BAD DIALER"));
    assertTrue(dialpad.shows("update_operator_website"));
    assertTrue(dialer.shows("broadcast_message_stun_processed"));
    assertTrue(new File(service.getFilesDir(), "STUN_INFO_1234").exists());
    assertEquals("[long 1234]", stub.requests.toString());
  }

  @Test
  public void withNoAnswerTheSavedProfileIsLoaded() throws Exception
  {
    final StunInfo saved = new StunInfo();
    saved.switchIPInt = 0x7F000001;
    saved.SWITCH_PORT = 5060;
    try (ObjectOutputStream out = new ObjectOutputStream(app.openFileOutput("STUN_INFO_1234", 0))) {
      out.writeObject(saved);
    }
    stub.close();
    start("1234");
    assertTrue(dialer.shows("broadcast_message_stun_processed"));
    // only the saved profile names the operator (as BAD DIALER, the signing check failing)
    assertTrue(dialpad.extras.toString().contains("update_operator_name=BAD DIALER"));
  }

  @Test
  public void theShortRequestWithItsFourByteHeaderIsAnsweredToo() throws Exception
  {
    final DialerService service = start("");
    // the start finds no operator code; the test's provider then provisions by the short route
    assertTrue(splash.shows("get_operator"));
    final SIPProvider provider = new SIPProvider(service);
    service.getSharedPreferences("MobileDialer", 0).edit().putString("op_code", "1234").commit();
    provider.stunManager.protocolOrder = new int[] {2};
    provider.stunManager.startStunRequest();
    assertEquals("[short 1234]", stub.requests.toString());
    assertTrue(dialpad.shows("update_operator_name=BAD DIALER"));
    provider.shutdown();
  }

  @Test
  public void dnsAnswerServersAreSavedAndReadBack() throws Exception
  {
    final SIPProvider provider = new SIPProvider(start(""));
    final int k = 127;
    final byte[] answer = {0, 1, (byte) 0x81, (byte) 0x80, 0, 1, 0, 3, 0, 0, 0, 0, 4, '1', '2', '3', '4', 0, 0, 1, 0, 1,
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 4, (byte) k, 0 ^ k, 0 ^ k, 1 ^ k,
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 4, (5000 >> 8) ^ k, (byte) (5000 & 255 ^ k), 127 ^ k, 0 ^ k,
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 4, 0 ^ k, 2 ^ k, (6000 >> 8) ^ k, (byte) (6000 & 255 ^ k)};
    final byte[] truncated = answer.clone();
    truncated[2] |= 2;
    assertEquals(0, provider.stunManager.parseDnsResponse(truncated));
    assertEquals(1, provider.stunManager.parseDnsResponse(answer));
    provider.stunManager.populateServers();
    final StringBuilder servers = new StringBuilder();
    for (final Object server : provider.stunManager.serverList) {
      servers.append(((DnsServerEndpoint) server).address);
    }
    assertTrue(servers.toString(), servers.toString().contains("/127.0.0.1:5000/127.0.0.2:6000"));
    // the server file read after the longer DNS file keeps its one server
    assertTrue(servers.toString(), servers.toString().endsWith("/127.0.0.1:" + port));
    // a social post that gives no address keeps the server file
    new ProvIpFetchTask(provider.stunManager).onPostExecute("");
    assertEquals("127.0.0.1:" + port, new String(Files.readAllBytes(new File(app.getFilesDir(), "FB_PROV_IP.txt").toPath())));
    provider.shutdown();
  }
}
