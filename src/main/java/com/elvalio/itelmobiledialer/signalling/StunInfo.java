/*
 * Holds one operator profile as public fields that other code fills and reads directly, and that
 * Java serialization writes and reads whole. The ByteArray fields start as empty buffers of a set
 * capacity that grow on append, while HEADER, FOOTER, RTP_HEADER, keys and the two address lists
 * start null. A few helpers derive values from the fields: the header length, the first signalling
 * protocol, and checks that the switch and auto-signup addresses are usable.
 */
package com.elvalio.itelmobiledialer.signalling;

import com.elvalio.itelmobiledialer.util.ByteArray;

import java.io.Serializable;
import java.net.InetSocketAddress;
import java.util.ArrayList;

/**
 * The operator's profile from the provisioning answer: servers, features and the framing of the
 * signalling packets. It is saved to STUN_INFO_<opcode>[_<networkType>] as it is.
 */
public final class StunInfo implements Serializable
{
  /**
   * Fixed at 1 so that saved profiles still deserialize; a changed value makes reading them fail
   * with InvalidClassException.
   */
  private static final long serialVersionUID = 1L;

  public ByteArray SWITCH_IP = new ByteArray(20);
  /**
   * switchIPInt pairs with SWITCH_PORT: isSwitchIpIntAndPortInvalid treats a zero in either as
   * unusable.
   */
  public int SWITCH_PORT, switchIPInt;
  public ByteArray moneyTransferIP = new ByteArray(20);
  public int moneyTransferPort;
  public int outboundServerPort, outboundServerIP;
  public boolean IVR;
  public ByteArray IVR_EXTENSION = new ByteArray(20), VOICE_MAIL_EXTENSION = new ByteArray(20),
      SUPPORT_EXTENSION = new ByteArray(20);
  public ByteArray operatorName = new ByteArray(50);
  public ArrayList<String> operatorWebsite = new ArrayList<String>();
  public int smsServerPort, smsServerIP;
  public boolean SMS;
  public int mobileTopUpServerPort, mobileTopUpServerIP;
  public boolean TOPUP;
  public byte audioSetting;
  /**
   * These default to one frame per packet, not zero, for profiles that do not set them.
   */
  public int OUTGOING_FRAME_PER_PACKET = 1, INCOMING_FRAME_PER_PACKET = 1;
  public boolean randomOutgoingPacket;
  public int duplicateOutgoingPacket;
  /**
   * Incoming calls default to allowed.
   */
  public boolean allowIncomingCall = true;
  public int balanceServerPort, balanceServerIP;
  public int byteSaver;
  /**
   * These stay null until set, and getHeaderLength reads a null HEADER as 0.
   */
  public ByteArray HEADER, FOOTER, RTP_HEADER;
  public boolean allowIMEISend, useTCPforRTP, useTCPforSignaling;
  public int jitterBufferLength;
  public ByteArray keys;
  public boolean useXorEncoding;
  public int useXorRTP, useOneByteSequence, sendDummyBigFrame;
  public int enableSocialBypass, socialPacketSendingLimit, socialMediaSocketCount;
  /**
   * VOIP defaults to true, while the other flags on this line start false.
   */
  public boolean VOIP = true, IM, VIDEO, FILE_TRANSFER, CALLTHROUGH, RATE;
  public boolean AUTO_PROVISION;
  public int AUTOSIGNUP_PORT, signupInt;
  public ByteArray AUTOSIGNUP_IP = new ByteArray(20);
  public int rateServerPort, rateServerIP;
  public ArrayList<String> accessNumbers = new ArrayList<String>(), country = new ArrayList<String>();
  public ByteArray defaultAccessNumber = new ByteArray(20);
  public ArrayList<String> languageId = new ArrayList<String>(), language = new ArrayList<String>();
  public ByteArray defaultLanguage = new ByteArray(10);
  public ArrayList<String> advertisementTexts = new ArrayList<String>();
  public boolean DID_HAS_HASH_AFTER_LANGUAGE, DID_HAS_HASH_AFTER_DIALED, DID_HAS_HASH_AFTER_PIN,
      DID_HAS_HASH_AFTER_PASS;
  public byte DID_AUTHENTICATION_TYPE;
  public int DID_DTMF_DELAY, ADVERTISEMENT_DELAY;
  public ByteArray autoUpdateUrl = new ByteArray(100), dialerVersion = new ByteArray(20),
      profilePictureBaseUrl = new ByteArray(100);
  public int orgVoiceGain, terVoiceGain;
  public ArrayList<String> signupNumbers = new ArrayList<String>();
  public ByteArray autoSignupSMSContent = new ByteArray(100), billingUrl = new ByteArray(100);
  public boolean mandatoryAutoUpdate;
  public ByteArray mandatoryUpdateReason = new ByteArray(100), encodeExtension = new ByteArray(10);
  public int e2eSupport, useFixedPortMedia;
  public int dialerMinRandomLength, dialerMaxRandomLength, serverMinRandomLength, serverMaxRandomLength;
  public int maxNumberOfTLSConnection, maxNumberOfTCPConnection;
  public ByteArray dialerProtocolSequenceMediaResp = new ByteArray(50),
      dialerProtocolSequenceSignalingResp = new ByteArray(50);
  public ArrayList<String> dialerProtocolSequenceMedia = new ArrayList<String>(),
      dialerProtocolSequenceSignaling = new ArrayList<String>();
  public ByteArray tcpEncodeExtension = new ByteArray(10);
  public int tcpBase64Port;
  /**
   * Both lists start null, unlike the other lists, so readers must check for null before use.
   */
  public ArrayList<InetSocketAddress> alternateSignallingAddress, signallingReplySendingAddress;
  public int networkType, signallingPacketSendingLimit, rtmpPort;
  public boolean isVoucherEnabled, isVoucherPassRequired;

  /** The bytes that start every signalling packet. */
  public int getHeaderLength()
  {
    // For example, a 4-byte HEADER gives 4 and a null HEADER gives 0.
    return HEADER == null ? 0 : HEADER.length;
  }

  /** The first protocol of the signalling sequence; UDP when the profile names none. */
  public String getCurrentSignalingProtocol()
  {
    // For example, ["TCP", "UDP"] gives "TCP", and an empty list gives "UDP".
    return dialerProtocolSequenceSignaling.isEmpty() ? "UDP" : dialerProtocolSequenceSignaling.get(0);
  }

  public boolean isSwitchIpInvalid()
  {
    return SWITCH_IP.isEmpty() || SWITCH_IP.toString().equals("0.0.0.0");
  }

  public boolean isSwitchIpIntAndPortInvalid()
  {
    // A zero address or a zero port alone is enough to make the pair invalid.
    return switchIPInt == 0 || SWITCH_PORT == 0;
  }

  public boolean isAutoSignupIpInvalid()
  {
    // The same rule applies to the auto-signup pair: a zero in either field makes it invalid.
    return signupInt == 0 || AUTOSIGNUP_PORT == 0;
  }

  @Override
  public String toString()
  {
    // The ByteArray fields print through their toString, so operatorName and SWITCH_IP appear as
    // text.
    return operatorName + " switch " + SWITCH_IP + ":" + SWITCH_PORT + " network " + networkType;
  }
}
