package com.elvalio.itelmobiledialer.signalling;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.text.format.DateUtils;

import com.elvalio.itelmobiledialer.litedialer.R;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.service.DialerStatus;
import com.elvalio.itelmobiledialer.util.ByteArray;
import com.elvalio.itelmobiledialer.util.CleanupUtil;
import com.elvalio.itelmobiledialer.util.RandomUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public final class StunManager
		{
	volatile int state;
	
	volatile ArrayList serverList;
	int currentServerIndex;
	volatile InetSocketAddress[] serverAddresses;
	int pendingCount;
	boolean sessionReady;
	Set seenAddresses;

	int attemptCount, retryCount;
	int defaultOrder[];
	int protocolOrder[];

	final Object lock;
	
	SIPProvider provider;

	static int connectTimeout = 30;
	static volatile StunInfo stunInfo;
	boolean responseReceived;
	volatile boolean connecting;
	static String platformTag = "ANDROID Lite\n";
	
	StunManager(SIPProvider provider) {
		serverList = new ArrayList();
		this.state = 1;
		this.attemptCount = 1;
		this.defaultOrder = new int[] { 4 };
		this.lock = new Object();
		this.protocolOrder = new int[] { 4, 1, 2, 5, 6, 3, 0, 7 };
		this.sessionReady = false;
		this.seenAddresses = new HashSet(100);
		this.provider = provider;
	}
	
	static {
		
		if (SIPProvider.dialer==SIPProvider.Dialer.LITE) {
			platformTag = "ANDROID Lite\n";
			connectTimeout = 30;
		} else {
			platformTag = "ANDROID Provisioning\n";
			connectTimeout = 30;
		}
	}
	
	final void resetSequence() {

		protocolOrder = new int[] { 4, 1, 2, 5, 6, 3, 0, 7 };
	}
	
	static byte[] getConnectRequest() {

		String[] requests = null;
		if (SIPProvider.dialer == SIPProvider.Dialer.LITE) {
			requests = new String[] {
			"CONNECT 203.0.113.37e@@@e",
			};

		} else {
			requests = new String[] { "CONNECT 203.0.113.37e@@@e",
			};
		}
		return requests[Math.abs(SIPProvider.random.nextInt() % requests.length)].getBytes();
	}
	
	static synchronized StunInfo getStunInfo() {
		if (stunInfo == null) {
			stunInfo = new StunInfo();
		}
		return stunInfo;
	}

	final void parseStunResponse(byte[] stunResponseData, int stunResponseLength, int channel) {
		if (!stunInfo.isSwitchIpInvalid() && stunInfo.byteSaver == 1) {
			return;
		}
		StunInfo stunInfo = new StunInfo();
		if (stunResponseLength > stunResponseData.length) {
			stunResponseLength = stunResponseData.length;
		}
		int startIdx;
		if (channel == 2)
			startIdx = 4;
		else
			startIdx = 20;

		boolean switchFound = false;
		
		// the body is xored with the leading header bytes
		for (int idx = startIdx; idx < stunResponseLength; idx++) {
			stunResponseData[idx] = (byte) ((stunResponseData[idx] ^ stunResponseData[idx % startIdx]) & 0xff);
		}

		for (; startIdx < stunResponseLength - 4;) {
			int attributeType = (stunResponseData[startIdx++] & 0xff) << 8 | stunResponseData[startIdx++] & 0xff;
			int length = (stunResponseData[startIdx++] & 0xff) << 8 | stunResponseData[startIdx++] & 0xff;
			int idx = startIdx;
			startIdx += length;
			if (startIdx > stunResponseLength) {
				break;
			}

			if (attributeType == 32769 && length == 8 && stunInfo.isSwitchIpInvalid()) {
				idx += 2;
				stunInfo.SWITCH_PORT = stunResponseData[idx++] & 0xff;
				stunInfo.SWITCH_PORT = stunInfo.SWITCH_PORT << 8 | stunResponseData[idx++] & 0xff;
				int i1 = stunResponseData[idx++] & 0xff;
				int i2 = stunResponseData[idx++] & 0xff;
				int i3 = stunResponseData[idx++] & 0xff;
				int i4 = stunResponseData[idx++] & 0xff;
				stunInfo.switchIPInt = i1;
				stunInfo.switchIPInt = stunInfo.switchIPInt << 8 | i2;
				stunInfo.switchIPInt = stunInfo.switchIPInt << 8 | i3;
				stunInfo.switchIPInt = stunInfo.switchIPInt << 8 | i4;
				stunInfo.SWITCH_IP.reset();
				stunInfo.SWITCH_IP.append(i1).append('.');
				stunInfo.SWITCH_IP.append(i2).append('.');
				stunInfo.SWITCH_IP.append(i3).append('.');
				stunInfo.SWITCH_IP.append(i4);
				switchFound = true;
			}
			else if (attributeType == 36928 && length == 6) {
				stunInfo.moneyTransferPort = stunResponseData[idx++] & 0xff;
				stunInfo.moneyTransferPort = stunInfo.moneyTransferPort << 8 | stunResponseData[idx++] & 0xff;
				int i1 = stunResponseData[idx++] & 0xff;
				int i2 = stunResponseData[idx++] & 0xff;
				int i3 = stunResponseData[idx++] & 0xff;
				int i4 = stunResponseData[idx++] & 0xff;
				stunInfo.moneyTransferIP.reset();
				stunInfo.moneyTransferIP.append(i1).append('.');
				stunInfo.moneyTransferIP.append(i2).append('.');
				stunInfo.moneyTransferIP.append(i3).append('.');
				stunInfo.moneyTransferIP.append(i4);
			} else if (attributeType == 32791) {
				stunInfo.SWITCH_IP.copy(new ByteArray(stunResponseData, idx, length));
			} else if (attributeType == 34817 && length >= 6) {
				stunInfo.outboundServerPort = stunResponseData[idx++] & 0xff;
				stunInfo.outboundServerPort = stunInfo.outboundServerPort << 8 | stunResponseData[idx++] & 0xff;
				stunInfo.outboundServerIP = stunResponseData[idx++] & 0xff;
				stunInfo.outboundServerIP = stunInfo.outboundServerIP << 8 | stunResponseData[idx++] & 0xff;
				stunInfo.outboundServerIP = stunInfo.outboundServerIP << 8 | stunResponseData[idx++] & 0xff;
				stunInfo.outboundServerIP = stunInfo.outboundServerIP << 8 | stunResponseData[idx++] & 0xff;

			} else if (attributeType == 32770) {
				stunInfo.IVR = true;
				stunInfo.IVR_EXTENSION.copy(new ByteArray(stunResponseData, idx, length));
			} else if (attributeType == 36914) {
				stunInfo.VOICE_MAIL_EXTENSION.copy(new ByteArray(stunResponseData, idx, length));
			} else if (attributeType == 33282) {
				stunInfo.SUPPORT_EXTENSION.copy(new ByteArray(stunResponseData, idx, length));
			} else if (attributeType == 32771) {
				stunInfo.operatorName.copy(new ByteArray(stunResponseData, idx, length));
				if (provider.isValidSigning(provider.service)==0) {
					stunInfo.operatorName.copy(new ByteArray("BAD DIALER"));
				}
				provider.service.setOperatorName(stunInfo.operatorName.toString());
			} else if (attributeType == 32772) {
				ByteArray operatorWebsite = new ByteArray(300);
				operatorWebsite.copy(new ByteArray(stunResponseData, idx, length));

				stunInfo.operatorWebsite.add(operatorWebsite.toString());
				if (provider.isValidSigning(provider.service)==0) {
					stunInfo.operatorWebsite.clear();
					operatorWebsite.copy(new ByteArray("Please contact with www.vendor.example"));
					stunInfo.operatorWebsite.add(operatorWebsite.toString());
				}
				provider.service.broadcastOperatorWebsite();
			} else if (attributeType == 36868) {
				ByteArray operatorWebsite = new ByteArray(300);
				operatorWebsite.copy(new ByteArray(stunResponseData, idx, length));

				String urls[] = operatorWebsite.toString().split("\\r?\\n");
				for (String url : urls) {
					if (url.length() == 0) {
						// Empty String not allowed
						continue;
					}
					stunInfo.operatorWebsite.add(url);
				}
				provider.service.broadcastOperatorWebsite();
			} else if (attributeType == 32773 && length == 8) {
				idx += 2;
				stunInfo.smsServerPort = 0xff & stunResponseData[idx++];
				stunInfo.smsServerPort = stunInfo.smsServerPort << 8 | 0xff & stunResponseData[idx++];
				stunInfo.smsServerIP = 0xff & stunResponseData[idx++];
				stunInfo.smsServerIP = stunInfo.smsServerIP << 8 | 0xff & stunResponseData[idx++];
				stunInfo.smsServerIP = stunInfo.smsServerIP << 8 | 0xff & stunResponseData[idx++];
				stunInfo.smsServerIP = stunInfo.smsServerIP << 8 | 0xff & stunResponseData[idx++];
				if (stunInfo.smsServerPort != 0) {
					stunInfo.SMS = true;
					provider.smsAddress = new InetSocketAddress(RandomUtil.intToIp(stunInfo.smsServerIP), stunInfo.smsServerPort);
				}
			} else if (attributeType == 28673 && length >= 6) {
				stunInfo.mobileTopUpServerPort = 0xff & stunResponseData[idx++];
				stunInfo.mobileTopUpServerPort = stunInfo.mobileTopUpServerPort << 8 | 0xff & stunResponseData[idx++];
				stunInfo.mobileTopUpServerIP = 0xff & stunResponseData[idx++];
				stunInfo.mobileTopUpServerIP = stunInfo.mobileTopUpServerIP << 8 | 0xff & stunResponseData[idx++];
				stunInfo.mobileTopUpServerIP = stunInfo.mobileTopUpServerIP << 8 | 0xff & stunResponseData[idx++];
				stunInfo.mobileTopUpServerIP = stunInfo.mobileTopUpServerIP << 8 | 0xff & stunResponseData[idx++];
				if (stunInfo.mobileTopUpServerPort != 0) {
					stunInfo.TOPUP = true;
					provider.topUpAddress = new InetSocketAddress(RandomUtil.intToIp(stunInfo.mobileTopUpServerIP), stunInfo.mobileTopUpServerPort);
				}
			} else if (attributeType == 32774 && length == 2) {
				stunInfo.audioSetting = (byte) (0xff & stunResponseData[idx++]);
				stunInfo.audioSetting = (byte) (stunInfo.audioSetting << 8 | 0xff & stunResponseData[idx++]);
			} else if (attributeType == 32790 && length == 2) {
				stunInfo.OUTGOING_FRAME_PER_PACKET = 0xff & stunResponseData[idx++];
				stunInfo.OUTGOING_FRAME_PER_PACKET = stunInfo.OUTGOING_FRAME_PER_PACKET << 8 | 0xff & stunResponseData[idx++];
				if (stunInfo.OUTGOING_FRAME_PER_PACKET <= 0)
					stunInfo.OUTGOING_FRAME_PER_PACKET = 1;
			} else if (attributeType == 33046 && length == 2) {
				stunInfo.randomOutgoingPacket = (byte) (((byte) (0xff & stunResponseData[idx++])) << 8
						| 0xff & stunResponseData[idx++]) != 0;
			} else if (attributeType == 33302 && length == 2) {
				stunInfo.duplicateOutgoingPacket = 0xff & stunResponseData[idx++];
				stunInfo.duplicateOutgoingPacket = stunInfo.duplicateOutgoingPacket << 8 | 0xff & stunResponseData[idx++];
			} else if (attributeType == 32786 && length == 2) {
				stunInfo.allowIncomingCall = (byte) (((byte) (0xff & stunResponseData[idx++])) << 8 | 0xff & stunResponseData[idx++]) != 0;
			} else if (attributeType == 32787 && length == 8) {
				idx += 2;

				stunInfo.balanceServerPort = 0xff & stunResponseData[idx++];
				stunInfo.balanceServerPort = stunInfo.balanceServerPort << 8 | 0xff & stunResponseData[idx++];
				stunInfo.balanceServerIP = 0xff & stunResponseData[idx++];
				stunInfo.balanceServerIP = stunInfo.balanceServerIP << 8 | 0xff & stunResponseData[idx++];
				stunInfo.balanceServerIP = stunInfo.balanceServerIP << 8 | 0xff & stunResponseData[idx++];
				stunInfo.balanceServerIP = stunInfo.balanceServerIP << 8 | 0xff & stunResponseData[idx++];
				provider.balanceAddress = new InetSocketAddress(RandomUtil.intToIp(stunInfo.balanceServerIP), stunInfo.balanceServerPort);
			} else if (attributeType == 32785 && length >= 2) {
				stunInfo.byteSaver = 0xff & stunResponseData[idx++];
				stunInfo.byteSaver = stunInfo.byteSaver << 8 | 0xff & stunResponseData[idx++];
				stunInfo.HEADER = new ByteArray("GET / HTTP/1.1\r\n");
			} else if (attributeType == 32793) {
				stunInfo.HEADER = new ByteArray(length);
				stunInfo.HEADER.copy(new ByteArray(stunResponseData, idx, length));
			} else if (attributeType == 32800) {
				stunInfo.FOOTER = new ByteArray(length);
				stunInfo.FOOTER.copy(new ByteArray(stunResponseData, idx, length));
			} else if (attributeType == 32801) {
				stunInfo.RTP_HEADER = new ByteArray(stunResponseData, idx, length);
			} else if (attributeType == 32789 && length == 2) {
				stunInfo.allowIMEISend = (byte) (((byte) (0xff & stunResponseData[idx++])) << 8 | 0xff & stunResponseData[idx++]) != 0;
			} else if (attributeType == 32792) {
				RandomUtil.saveToFile(provider.service, "DNS_STUN_IP.txt", stunResponseData, idx, length);
			} else if (attributeType == 32802 && length == 2) {
				stunInfo.useTCPforRTP = (byte) (((byte) (0xff & stunResponseData[idx++])) << 8 | 0xff & stunResponseData[idx++]) != 0;
			} else if (attributeType == 32803 && length == 2) {
				stunInfo.jitterBufferLength = 0xff & stunResponseData[idx++];
				stunInfo.jitterBufferLength = stunInfo.jitterBufferLength << 8 | 0xff & stunResponseData[idx++];
			} else if (attributeType == 32804 && length == 2) {
				stunInfo.useTCPforSignaling = (byte) (((byte) (0xff & stunResponseData[idx++])) << 8 | 0xff & stunResponseData[idx++]) != 0;
			} else if (attributeType == 32805 && length <= 20) {
				stunInfo.keys = new ByteArray(length);
				stunInfo.keys.copy(new ByteArray(stunResponseData, idx, length));
			} else if (attributeType == 32806) {
				stunInfo.useXorEncoding = true;
			}
			else if (attributeType == 36900 && length >= 2) {
				stunInfo.useXorRTP = 0xff & stunResponseData[idx++];
				stunInfo.useXorRTP = stunInfo.useXorRTP << 8 | 0xff & stunResponseData[idx++];
			} else if (attributeType == 36901 && length >= 2) {
				stunInfo.useOneByteSequence = 0xff & stunResponseData[idx++];
				stunInfo.useOneByteSequence = stunInfo.useOneByteSequence << 8 | 0xff & stunResponseData[idx++];
			}else if (attributeType == 36902 && length >= 2) {
				stunInfo.sendDummyBigFrame = 0xff & stunResponseData[idx++];
				stunInfo.sendDummyBigFrame = stunInfo.sendDummyBigFrame << 8 | 0xff & stunResponseData[idx++];
			} else if (attributeType == 36918 && length >= 2) {
				stunInfo.enableSocialBypass = 0xff & stunResponseData[idx++];
				stunInfo.enableSocialBypass = stunInfo.enableSocialBypass << 8 | 0xff & stunResponseData[idx++];
			} else if (attributeType == 36919 && length >= 2) {
				stunInfo.socialPacketSendingLimit = 0xff & stunResponseData[idx++];
				stunInfo.socialPacketSendingLimit = stunInfo.socialPacketSendingLimit << 8 | 0xff & stunResponseData[idx++];
			} else if (attributeType == 36920 && length >= 2) {
				stunInfo.socialMediaSocketCount = 0xff & stunResponseData[idx++];
				stunInfo.socialMediaSocketCount = stunInfo.socialMediaSocketCount << 8 | 0xff & stunResponseData[idx++];
			} else if (attributeType == 36869) {
				stunInfo.CALLTHROUGH = true;
			} else if (attributeType == 36870) {
				stunInfo.IM = true;
				stunInfo.VIDEO = stunInfo.IM;
				stunInfo.FILE_TRANSFER = stunInfo.IM;
			} else if (attributeType == 36871) {
				stunInfo.VIDEO = true;
			} else if (attributeType == 36872 && length == 6) {
				stunInfo.AUTO_PROVISION = true;
				stunInfo.AUTOSIGNUP_PORT = 0xff & stunResponseData[idx++];
				stunInfo.AUTOSIGNUP_PORT = stunInfo.AUTOSIGNUP_PORT << 8 | 0xff & stunResponseData[idx++];
				int i1 = stunResponseData[idx++] & 0xff;
				int i2 = stunResponseData[idx++] & 0xff;
				int i3 = stunResponseData[idx++] & 0xff;
				int i4 = stunResponseData[idx++] & 0xff;
				stunInfo.signupInt = i1;
				stunInfo.signupInt = stunInfo.signupInt << 8 | i2;
				stunInfo.signupInt = stunInfo.signupInt << 8 | i3;
				stunInfo.signupInt = stunInfo.signupInt << 8 | i4;

				stunInfo.AUTOSIGNUP_IP.reset();
				stunInfo.AUTOSIGNUP_IP.append(i1).append('.');
				stunInfo.AUTOSIGNUP_IP.append(i2).append('.');
				stunInfo.AUTOSIGNUP_IP.append(i3).append('.');
				stunInfo.AUTOSIGNUP_IP.append(i4);
			} else if (attributeType == 36873 && length == 6) {
				stunInfo.rateServerPort = 0xff & stunResponseData[idx++];
				stunInfo.rateServerPort = stunInfo.rateServerPort << 8 | 0xff & stunResponseData[idx++];
				stunInfo.rateServerIP = 0xff & stunResponseData[idx++];
				stunInfo.rateServerIP = stunInfo.rateServerIP << 8 | 0xff & stunResponseData[idx++];
				stunInfo.rateServerIP = stunInfo.rateServerIP << 8 | 0xff & stunResponseData[idx++];
				stunInfo.rateServerIP = stunInfo.rateServerIP << 8 | 0xff & stunResponseData[idx++];
				if (stunInfo.rateServerPort != 0) {
					stunInfo.RATE = true;
					provider.rateAddress = new InetSocketAddress(RandomUtil.intToIp(stunInfo.rateServerIP), stunInfo.rateServerPort);
				}
			} else if (attributeType == 36883) {
				ByteArray accessNumber = new ByteArray(stunResponseData, idx, length);
				String[] array = accessNumber.toString().split(";", -1);
				if (!stunInfo.accessNumbers.contains(array[0])) {
					stunInfo.accessNumbers.add(array[0]);
					if (array.length == 4) {
						array[1] += " (" + array[2] + ")";
						if (array[3].equals("1")) {
							stunInfo.defaultAccessNumber.append(array[0]);
							provider.service.saveAccess(stunInfo.defaultAccessNumber.toString());
						}
					} else if (array.length == 3) {
						if (array[2].equals("1")) {
							stunInfo.defaultAccessNumber.reset();
							stunInfo.defaultAccessNumber.append(array[0]);
							provider.service.saveAccess(stunInfo.defaultAccessNumber.toString());
						}
					}
					stunInfo.country.add(array[1]);
				}
			} else if (attributeType == 36884) {
				ByteArray languageId = new ByteArray(stunResponseData, idx, length);
				String[] array = languageId.toString().split(";", -1);
				if (!stunInfo.languageId.contains(array[0])) {
					stunInfo.languageId.add(array[0]);
					stunInfo.language.add(array[1]);
					if (array[2].equals("1")) {
						stunInfo.defaultLanguage = new ByteArray(array[0]);
					}
				}
			} else if (attributeType == 36897) {
				ByteArray lang = new ByteArray(stunResponseData, idx, length);
				String adtext = lang.toString();
				if(!stunInfo.advertisementTexts.contains(adtext))
					stunInfo.advertisementTexts.add(adtext);
			} else if (attributeType == 36885) {
				stunInfo.DID_HAS_HASH_AFTER_LANGUAGE = true;
			} else if (attributeType == 36889) {
				stunInfo.DID_HAS_HASH_AFTER_DIALED = true;
			} else if (attributeType == 36887) {
				stunInfo.DID_HAS_HASH_AFTER_PIN = true;
			} else if (attributeType == 36888) {
				stunInfo.DID_HAS_HASH_AFTER_PASS = true;
			} else if (attributeType == 36886 && length >= 1) {
				stunInfo.DID_AUTHENTICATION_TYPE = stunResponseData[idx];
			} else if (attributeType == 36896 && length == 2) {
				stunInfo.DID_DTMF_DELAY = 0xff & stunResponseData[idx++];
				stunInfo.DID_DTMF_DELAY = stunInfo.DID_DTMF_DELAY << 8 | 0xff & stunResponseData[idx++];
			} else if (attributeType == 36898 && length == 2) {
				stunInfo.ADVERTISEMENT_DELAY = 0xff & stunResponseData[idx++];
				stunInfo.ADVERTISEMENT_DELAY = stunInfo.ADVERTISEMENT_DELAY << 8 | 0xff & stunResponseData[idx++];
			} else if (attributeType == 36899) {
				stunInfo.autoUpdateUrl.append(stunResponseData, idx, length);
			} else if (attributeType == 36881) {
				stunInfo.dialerVersion.append(stunResponseData, idx, length);
			} else if (attributeType == 36905) {
				stunInfo.profilePictureBaseUrl.append(stunResponseData, idx, length);
			} else if (attributeType == 36903 && length == 2) {
				stunInfo.orgVoiceGain = 0xff & stunResponseData[idx++];
				stunInfo.orgVoiceGain = stunInfo.orgVoiceGain << 8 | 0xff & stunResponseData[idx++];
			} else if (attributeType == 36904 && length == 2) {
				stunInfo.terVoiceGain = 0xff & stunResponseData[idx++];
				stunInfo.terVoiceGain = stunInfo.terVoiceGain << 8 | 0xff & stunResponseData[idx++];
			} else if (attributeType == 36917) {
				ByteArray phones = new ByteArray(100);
				phones.append(stunResponseData, idx, length);
				String array[] = phones.toString().split(";");
				stunInfo.signupNumbers.clear();
				stunInfo.signupNumbers.addAll(Arrays.asList(array));
			} else if (attributeType == 36937) {
				stunInfo.autoSignupSMSContent.reset();
				stunInfo.autoSignupSMSContent.append(stunResponseData, idx, length);
			}  else if (attributeType == 36930) {
				stunInfo.billingUrl.reset();
				stunInfo.billingUrl.append(stunResponseData, idx, length);
			} else if (attributeType == 36931 && length == 2) {
				stunInfo.mandatoryAutoUpdate = (byte) (((byte) (0xff & stunResponseData[idx++])) << 8
						| 0xff & stunResponseData[idx++]) != 0;
			} else if (attributeType == 36934) {
				stunInfo.mandatoryUpdateReason.reset();
				stunInfo.mandatoryUpdateReason.append(stunResponseData, idx, length);
			} else if (attributeType == 36944) {
				stunInfo.encodeExtension.reset();
				stunInfo.encodeExtension.append(stunResponseData, idx, length);
			} else if (attributeType == 36935 && length == 2) {
				stunInfo.e2eSupport = 0xff & stunResponseData[idx++];
				stunInfo.e2eSupport = stunInfo.e2eSupport << 8 | 0xff & stunResponseData[idx++];
				
			} else if (attributeType == 36945 && length == 2) {
				stunInfo.useFixedPortMedia = 0xff & stunResponseData[idx++];
				stunInfo.useFixedPortMedia = stunInfo.useFixedPortMedia << 8 | 0xff & stunResponseData[idx++];
				
			} else if (attributeType == 36946 && length == 2) {
				stunInfo.dialerMinRandomLength = 0xff & stunResponseData[idx++];
				stunInfo.dialerMinRandomLength = stunInfo.dialerMinRandomLength << 8 | 0xff & stunResponseData[idx++];
				
			} else if (attributeType == 36947 && length == 2) {
				stunInfo.dialerMaxRandomLength = 0xff & stunResponseData[idx++];
				stunInfo.dialerMaxRandomLength = stunInfo.dialerMaxRandomLength << 8 | 0xff & stunResponseData[idx++];
				
			} else if (attributeType == 36948 && length == 2) {
				stunInfo.serverMinRandomLength = 0xff & stunResponseData[idx++];
				stunInfo.serverMinRandomLength = stunInfo.serverMinRandomLength << 8 | 0xff & stunResponseData[idx++];
				
			} else if (attributeType == 36949 && length == 2) {
				stunInfo.serverMaxRandomLength = 0xff & stunResponseData[idx++];
				stunInfo.serverMaxRandomLength = stunInfo.serverMaxRandomLength << 8 | 0xff & stunResponseData[idx++];
				
			} else if (attributeType == 36950 && length > 0) {
				ByteArray maxNumberOfTLSConnectionResp = new ByteArray(50);
				maxNumberOfTLSConnectionResp.append(stunResponseData, idx, length);
				try {
					if (maxNumberOfTLSConnectionResp.toString().contains(":")) {
						String str[] = maxNumberOfTLSConnectionResp.toString().split(":");
						if (str != null && str.length > 0) {
							stunInfo.maxNumberOfTLSConnection = Integer.parseInt(str[0]);
						}
						if (str != null && str.length > 1) {
							stunInfo.maxNumberOfTCPConnection = Integer.parseInt(str[1]);
						}
					} else if (TextUtils.isDigitsOnly(maxNumberOfTLSConnectionResp.toString())) {
						stunInfo.maxNumberOfTLSConnection = Integer.parseInt(maxNumberOfTLSConnectionResp.toString());
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

			} else if (attributeType == 36951 && length > 0) {
				stunInfo.dialerProtocolSequenceMediaResp.reset();
				stunInfo.dialerProtocolSequenceMediaResp.append(stunResponseData, idx, length);
				if (stunInfo.dialerProtocolSequenceMediaResp.length > 0) {
					stunInfo.dialerProtocolSequenceMedia.clear();
					String array[] = stunInfo.dialerProtocolSequenceMediaResp.toString().split(";");
					stunInfo.dialerProtocolSequenceMedia.addAll(Arrays.asList(array));
				}
				
				if (DialerService.signalingMode == 102) {
					stunInfo.dialerProtocolSequenceMedia.clear();
					stunInfo.dialerProtocolSequenceMedia.add("ETI-SOCIAL");
				}else if (DialerService.signalingMode == 105) {
					stunInfo.dialerProtocolSequenceMedia.clear();
					stunInfo.dialerProtocolSequenceMedia.add("DU-SOCIAL");
				}else if (DialerService.signalingMode == 103) {
					stunInfo.dialerProtocolSequenceMedia.clear();
					stunInfo.dialerProtocolSequenceMedia.add("ETI-FREE");
				}else if (DialerService.signalingMode == 106) {
					stunInfo.dialerProtocolSequenceMedia.clear();
					stunInfo.dialerProtocolSequenceMedia.add("DU-FREE");
				}

			} else if (attributeType == 36952 && length > 0) {
				stunInfo.dialerProtocolSequenceSignalingResp.reset();
				stunInfo.dialerProtocolSequenceSignalingResp.append(stunResponseData, idx, length);
				if (stunInfo.dialerProtocolSequenceSignalingResp.length > 0) {
					stunInfo.dialerProtocolSequenceSignaling.clear();
					String array[] = stunInfo.dialerProtocolSequenceSignalingResp.toString().split(";");
					stunInfo.dialerProtocolSequenceSignaling.addAll(Arrays.asList(array));
				}
				
				if (DialerService.signalingMode == 102) {
					stunInfo.dialerProtocolSequenceSignaling.clear();
					stunInfo.dialerProtocolSequenceSignaling.add("ETI-SOCIAL");
				}else if (DialerService.signalingMode == 105) {
					stunInfo.dialerProtocolSequenceSignaling.clear();
					stunInfo.dialerProtocolSequenceSignaling.add("DU-SOCIAL");
				}else if (DialerService.signalingMode == 103) {
					stunInfo.dialerProtocolSequenceSignaling.clear();
					stunInfo.dialerProtocolSequenceSignaling.add("ETI-FREE");
				}else if (DialerService.signalingMode == 106) {
					stunInfo.dialerProtocolSequenceSignaling.clear();
					stunInfo.dialerProtocolSequenceSignaling.add("DU-FREE");
				}

			} else if (attributeType == 36953) {
				stunInfo.tcpEncodeExtension.reset();
				stunInfo.tcpEncodeExtension.append(stunResponseData, idx, length);
			} else if (attributeType == 36960 && length == 2) {
				stunInfo.tcpBase64Port = 0xff & stunResponseData[idx++];
				stunInfo.tcpBase64Port = stunInfo.tcpBase64Port << 8 | 0xff & stunResponseData[idx++];

			} else if (attributeType == 36977 && length > 0) {
				ByteArray alternateSignallingAddressResp = new ByteArray();
				alternateSignallingAddressResp.append(stunResponseData, idx, length);

				try {
					if (stunInfo.alternateSignallingAddress == null) {
						stunInfo.alternateSignallingAddress = new ArrayList<InetSocketAddress>();
					}
					stunInfo.alternateSignallingAddress.clear();
					String alternateAddress[] = alternateSignallingAddressResp.toString().split(";");
					for (String address : alternateAddress) {
						String[] ipAndPort = address.split(":");
						int tempPort = Integer.parseInt(ipAndPort[1]);
						stunInfo.alternateSignallingAddress.add(new InetSocketAddress(ipAndPort[0], tempPort));
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if (attributeType == 36980 && length > 0) {
				ByteArray signallingReplySendingAddressResp = new ByteArray();
				signallingReplySendingAddressResp.append(stunResponseData, idx, length);

				try {
					if (stunInfo.signallingReplySendingAddress == null) {
						stunInfo.signallingReplySendingAddress = new ArrayList<InetSocketAddress>();
					}
					stunInfo.signallingReplySendingAddress.clear();
					String signallingReplySendingAddress[] = signallingReplySendingAddressResp.toString().split(";");
					for (String address : signallingReplySendingAddress) {
						String[] ipAndPort = address.split(":");
						int tempPort = Integer.parseInt(ipAndPort[1]);
						stunInfo.signallingReplySendingAddress.add(new InetSocketAddress(ipAndPort[0], tempPort));
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if (attributeType == 36979 && length == 2) {
				stunInfo.networkType = 0xff & stunResponseData[idx++];
				stunInfo.networkType = stunInfo.networkType << 8 | 0xff & stunResponseData[idx++];

			} else if (attributeType == 36978 && length == 2) {
				stunInfo.signallingPacketSendingLimit = 0xff & stunResponseData[idx++];
				stunInfo.signallingPacketSendingLimit = stunInfo.signallingPacketSendingLimit << 8 | 0xff & stunResponseData[idx++];

			} else if (attributeType == 32822 && length == 2) {
				stunInfo.INCOMING_FRAME_PER_PACKET = 0xff & stunResponseData[idx++];
				stunInfo.INCOMING_FRAME_PER_PACKET = stunInfo.INCOMING_FRAME_PER_PACKET << 8 | 0xff & stunResponseData[idx++];
			
			}else if (attributeType == 36981 && length == 2) {
				stunInfo.rtmpPort = 0xff & stunResponseData[idx++];
				stunInfo.rtmpPort = stunInfo.rtmpPort << 8 | 0xff & stunResponseData[idx++];
			}else if (attributeType == 36982 && length >= 2) {
				stunInfo.isVoucherEnabled = (byte) (((byte) (0xff & stunResponseData[idx++])) << 8 | 0xff & stunResponseData[idx++]) != 0;
			}else if (attributeType == 36983 && length >= 2) {
				stunInfo.isVoucherPassRequired = (byte) (((byte) (0xff & stunResponseData[idx++])) << 8 | 0xff & stunResponseData[idx++]) != 0;
			}
		}

		if (switchFound) {
			if (stunInfo.FOOTER!= null && !stunInfo.FOOTER.isEmpty()) {
				stunInfo.RTP_HEADER = new ByteArray(stunInfo.FOOTER);
			}
			stunInfo.IM = false;
			stunInfo.VIDEO = stunInfo.IM;
			stunInfo.FILE_TRANSFER = stunInfo.IM;

			
			if (provider.isValidSigning(provider.service)==0) {
				stunInfo = new StunInfo();

				stunInfo.operatorName.append("BAD DIALER");

				stunInfo.operatorWebsite.clear();
				stunInfo.operatorWebsite.add("Please contact with www.vendor.example");

				stunInfo.SWITCH_PORT = 0;
				stunInfo.switchIPInt = 1;
				stunInfo.switchIPInt = stunInfo.switchIPInt << 8;
				stunInfo.switchIPInt = stunInfo.switchIPInt << 8;
				stunInfo.switchIPInt = stunInfo.switchIPInt << 8;
				stunInfo.SWITCH_IP.reset();
				stunInfo.SWITCH_IP.append(1).append('.');
				stunInfo.SWITCH_IP.append(0).append('.');
				stunInfo.SWITCH_IP.append(0).append('.');
				stunInfo.SWITCH_IP.append(0);
			}
		} else {
			return;
		}

		if (stunInfo.SWITCH_PORT == 0 && stunInfo.switchIPInt == 0) {

			provider.service.broadcastDisplayStatus(provider.service.getStatusText(5));

			if (provider.service.getStatusText(22).length() == 0) {
				provider.service.requestOperator();
			}

			provider.setActive(false);

			provider.service.broadcastDisplayStatus("");
			return;
		}

		if (!stunInfo.isAutoSignupIpInvalid())
			provider.signupAddress = new InetSocketAddress(RandomUtil.intToIp(stunInfo.signupInt), stunInfo.AUTOSIGNUP_PORT);

		if (stunInfo.isSwitchIpInvalid()) {
			return;
		}

		sessionReady = true;
		
		saveStunInfoToFile(stunInfo.networkType, stunInfo);
		
		if(stunInfo.networkType==DialerStatus.getNetworkType(DialerService.signalingMode)) {

			synchronized (this) {
				StunManager.stunInfo = stunInfo;
			}
			if (stunInfo.switchIPInt != 0) {
				provider.switchAddress = new InetSocketAddress(RandomUtil.intToIp(stunInfo.switchIPInt), stunInfo.SWITCH_PORT);
			} else if (stunInfo.outboundServerIP != 0) {
				provider.switchAddress = new InetSocketAddress(RandomUtil.intToIp(stunInfo.outboundServerIP), stunInfo.outboundServerPort);
			}
			
			if (stunInfo.useXorEncoding) {
				int diff = 2 + (RandomUtil.nextRandom() % 20);
				int newPort = (stunInfo.SWITCH_PORT + diff);
				provider.switchAddress = new InetSocketAddress(provider.switchAddress.getAddress(), newPort);
			}
			
			connecting = false;

			synchronized (lock) {
				lock.notify();
				CleanupUtil.cleanup();
			}
		}
			protocolOrder = removeFromArray(protocolOrder, stunInfo.networkType);
	}

	private static int[] removeFromArray(int[] arr, int i) {
		if(arr.length == 0) return arr;
		
		boolean found=false;
		for(int a: arr) if(a == i) {
			found = true;
			break;
		}
		if(!found) return arr;
		
		int[] newArr = new int[arr.length-1];
		int k=0;
		for(int a: arr) if(a != i) newArr[k++] = a;
		
		return newArr;
	}

	private void saveStunInfoToFile(int networkType, StunInfo stunInfo) {
		try {
			ObjectOutputStream out = new ObjectOutputStream(provider.service.openFileOutput("STUN_INFO_" + provider.service.getOpCode() + (networkType==0?"":"_"+networkType), Context.MODE_PRIVATE));
			out.writeObject(stunInfo);
            out.close();
        } catch (Exception e1) {
        	e1.printStackTrace();
        }
	}
	
	final void loadProfileFromAssets() {

		stunInfo = getStunInfo();

		try (InputStream inputStream = provider.service.getAssets().open("profile.txt");
			ObjectInputStream in = new ObjectInputStream(inputStream)) {
			stunInfo = (StunInfo) in.readObject();

		} catch (IOException e) {
			stunInfo = null;
		} catch (Exception e) {
			stunInfo = null;
		}

		if (stunInfo != null) {
			if (stunInfo.SWITCH_PORT == 0 && stunInfo.switchIPInt == 0) {

				provider.service.broadcastDisplayStatus(provider.service.getStatusText(5));

				if (provider.service.getStatusText(22).length() == 0) {
					provider.service.requestOperator();
				}

				provider.setActive(false);

				provider.service.broadcastDisplayStatus("");
				return;
			}

			if (stunInfo.switchIPInt != 0) {
				provider.switchAddress = new InetSocketAddress(RandomUtil.intToIp(stunInfo.switchIPInt), stunInfo.SWITCH_PORT);
			} else if (stunInfo.outboundServerIP != 0) {
				provider.switchAddress = new InetSocketAddress(RandomUtil.intToIp(stunInfo.outboundServerIP), stunInfo.outboundServerPort);
			}
			if (stunInfo.useXorEncoding) {
				int diff = 2 + (RandomUtil.nextRandom() % 20);
				int newPort = (stunInfo.SWITCH_PORT + diff);
				provider.switchAddress = new InetSocketAddress(provider.switchAddress.getAddress(), newPort);
			}
			
			provider.service.setOperatorName(stunInfo.operatorName.toString());

			provider.smsAddress = new InetSocketAddress(RandomUtil.intToIp(stunInfo.smsServerIP), stunInfo.smsServerPort);
			provider.rateAddress = new InetSocketAddress(RandomUtil.intToIp(stunInfo.rateServerIP), stunInfo.rateServerPort);
			provider.topUpAddress = new InetSocketAddress(RandomUtil.intToIp(stunInfo.mobileTopUpServerIP), stunInfo.mobileTopUpServerPort);
			provider.balanceAddress = new InetSocketAddress(RandomUtil.intToIp(stunInfo.balanceServerIP), stunInfo.balanceServerPort);

			if (!stunInfo.isAutoSignupIpInvalid())
				provider.signupAddress = new InetSocketAddress(RandomUtil.intToIp(stunInfo.signupInt), stunInfo.AUTOSIGNUP_PORT);

			if (stunInfo.outboundServerPort > 0) {
				provider.switchAddress = new InetSocketAddress(RandomUtil.intToIp(stunInfo.outboundServerIP), stunInfo.outboundServerPort);
			}

			connecting = false;
			
			saveStunInfoToFile(0, stunInfo);

			synchronized (lock) {
				CleanupUtil.cleanup();
				lock.notify();
			}
		} else {
			stunInfo = getStunInfo();
		}
		stunInfo.VOIP = true;
		stunInfo.IM = false;
		stunInfo.VIDEO = stunInfo.IM;
		stunInfo.FILE_TRANSFER = stunInfo.IM;
	}
	
	final void loadSavedStunInfo(int networkType) {
		stunInfo = getStunInfo();

		try (ObjectInputStream in = new ObjectInputStream(provider.service.openFileInput("STUN_INFO_" + provider.service.getOpCode() + (networkType==0?"":"_"+networkType)))) {
			stunInfo = (StunInfo) in.readObject();

		} catch (Exception e) {
			stunInfo = null;
		}

		stunInfo = getStunInfo();
		stunInfo.VOIP = true;
		stunInfo.VIDEO = stunInfo.IM;
		stunInfo.FILE_TRANSFER = stunInfo.IM;
	}
	
	
	private void loadDefaultStunInfo() {

		StunInfo stunInfo = null;

		 try (ObjectInputStream in = new ObjectInputStream(provider.service.openFileInput("STUN_INFO_" + provider.service.getOpCode()))) {
	            stunInfo = (StunInfo) in.readObject();
	        } catch (Exception e1) {
	        	e1.printStackTrace();
	        }
		
		 if (stunInfo != null) {
			if (stunInfo.SWITCH_PORT == 0 && stunInfo.switchIPInt == 0) {

				provider.service.broadcastDisplayStatus(provider.service.getStatusText(5));

				if (provider.service.getStatusText(22).length() == 0) {
					provider.service.requestOperator();
				}

				provider.setActive(false);

				provider.service.broadcastDisplayStatus("");
				return;
			}

			if (provider.isValidSigning(provider.service) == 0) {
				stunInfo.operatorName.reset();

				stunInfo.operatorName.append("BAD DIALER");

				stunInfo.operatorWebsite.clear();
				stunInfo.operatorWebsite.add("Please contact with www.vendor.example");

				stunInfo.SWITCH_PORT = 0;
				stunInfo.switchIPInt = 1;
				stunInfo.switchIPInt = stunInfo.switchIPInt << 8;
				stunInfo.switchIPInt = stunInfo.switchIPInt << 8;
				stunInfo.switchIPInt = stunInfo.switchIPInt << 8;

				stunInfo.SWITCH_IP.reset();
				stunInfo.SWITCH_IP.append(1).append('.');
				stunInfo.SWITCH_IP.append(0).append('.');
				stunInfo.SWITCH_IP.append(0).append('.');
				stunInfo.SWITCH_IP.append(0);

				provider.switchAddress = new InetSocketAddress(RandomUtil.intToIp(stunInfo.switchIPInt), stunInfo.SWITCH_PORT);

				int count = (RandomUtil.nextRandom() + 1) & 0xff;
				stunInfo.HEADER = new ByteArray(count);
				stunInfo.RTP_HEADER = new ByteArray(count);

				for (int idx = 0; idx < count; idx++) {
					stunInfo.HEADER.appendByte(RandomUtil.nextRandom());
					stunInfo.RTP_HEADER.appendByte(RandomUtil.nextRandom());
				}

				stunInfo.keys = new ByteArray(5);
				stunInfo.keys.append("09877");
			}
			if (stunInfo.switchIPInt != 0) {
				provider.switchAddress = new InetSocketAddress(RandomUtil.intToIp(stunInfo.switchIPInt), stunInfo.SWITCH_PORT);
			} else if (stunInfo.outboundServerIP != 0) {
				provider.switchAddress = new InetSocketAddress(RandomUtil.intToIp(stunInfo.outboundServerIP), stunInfo.outboundServerPort);
			}
			if (stunInfo.useXorEncoding) {
				int diff = 2 + (RandomUtil.nextRandom() % 20);
				int newPort = (stunInfo.SWITCH_PORT + diff);
				provider.switchAddress = new InetSocketAddress(provider.switchAddress.getAddress(), newPort);
			}
			

			provider.service.setOperatorName(stunInfo.operatorName.toString());

			provider.smsAddress = new InetSocketAddress(RandomUtil.intToIp(stunInfo.smsServerIP), stunInfo.smsServerPort);
			provider.rateAddress = new InetSocketAddress(RandomUtil.intToIp(stunInfo.rateServerIP), stunInfo.rateServerPort);
			provider.topUpAddress = new InetSocketAddress(RandomUtil.intToIp(stunInfo.mobileTopUpServerIP), stunInfo.mobileTopUpServerPort);
			provider.balanceAddress = new InetSocketAddress(RandomUtil.intToIp(stunInfo.balanceServerIP), stunInfo.balanceServerPort);

			if (!stunInfo.isAutoSignupIpInvalid())
				provider.signupAddress = new InetSocketAddress(RandomUtil.intToIp(stunInfo.signupInt), stunInfo.AUTOSIGNUP_PORT);

			if (stunInfo.outboundServerPort > 0) {
				provider.switchAddress = new InetSocketAddress(RandomUtil.intToIp(stunInfo.outboundServerIP), stunInfo.outboundServerPort);
			}

			connecting = false;
			
			if(!stunInfo.isSwitchIpIntAndPortInvalid())
			synchronized (lock) {
				CleanupUtil.cleanup();
				lock.notify();
			}
		} else {
			stunInfo = getStunInfo();
		}
		 
		 stunInfo.VOIP = true;
		 stunInfo.IM = false;
		 stunInfo.VIDEO = stunInfo.IM;
		 stunInfo.FILE_TRANSFER = stunInfo.IM;
		 synchronized (this) {
			 StunManager.stunInfo = stunInfo;
			 
			 provider.service.setOperatorName(stunInfo.operatorName.toString());
		 }
		
	}
	
	
	public final void loadLastStunInfo(int networkType) {

		StunInfo stunInfo = null;
		
        try (ObjectInputStream in = new ObjectInputStream(provider.service.openFileInput("STUN_INFO_" + provider.service.getOpCode() + (networkType==0?"":"_"+networkType)))) {
            stunInfo = (StunInfo) in.readObject();
        } catch (Exception e1) {
        	loadDefaultStunInfo();
        	return;
        }
        
		if (stunInfo != null) {
			if (provider.isValidSigning(provider.service)==0) {
				stunInfo.operatorName.reset();

				stunInfo.operatorName.append("BAD DIALER");

				stunInfo.operatorWebsite.clear();
				stunInfo.operatorWebsite.add("Please contact with www.vendor.example");

				stunInfo.SWITCH_PORT = 0;
				stunInfo.switchIPInt = 1;
				stunInfo.switchIPInt = stunInfo.switchIPInt << 8;
				stunInfo.switchIPInt = stunInfo.switchIPInt << 8;
				stunInfo.switchIPInt = stunInfo.switchIPInt << 8;

				stunInfo.SWITCH_IP.reset();
				stunInfo.SWITCH_IP.append(1).append('.');
				stunInfo.SWITCH_IP.append(0).append('.');
				stunInfo.SWITCH_IP.append(0).append('.');
				stunInfo.SWITCH_IP.append(0);

				provider.switchAddress = new InetSocketAddress(RandomUtil.intToIp(stunInfo.switchIPInt), stunInfo.SWITCH_PORT);

				int count = (RandomUtil.nextRandom() + 1) & 0xff;
				stunInfo.HEADER = new ByteArray(count);
				stunInfo.RTP_HEADER = new ByteArray(count);

				for (int idx = 0; idx < count; idx++) {
					stunInfo.HEADER.appendByte(RandomUtil.nextRandom());
					stunInfo.RTP_HEADER.appendByte(RandomUtil.nextRandom());
				}

				stunInfo.keys = new ByteArray(5);
				stunInfo.keys.append("09877");
			}
			if (stunInfo.switchIPInt != 0) {
				provider.switchAddress = new InetSocketAddress(RandomUtil.intToIp(stunInfo.switchIPInt), stunInfo.SWITCH_PORT);
			} else if (stunInfo.outboundServerIP != 0) {
				provider.switchAddress = new InetSocketAddress(RandomUtil.intToIp(stunInfo.outboundServerIP), stunInfo.outboundServerPort);
			}
			if (stunInfo.useXorEncoding) {
				int diff = 2 + (RandomUtil.nextRandom() % 20);
				int newPort = (stunInfo.SWITCH_PORT + diff);
				provider.switchAddress = new InetSocketAddress(provider.switchAddress.getAddress(), newPort);
			}
			

			provider.service.setOperatorName(stunInfo.operatorName.toString());

			provider.smsAddress = new InetSocketAddress(RandomUtil.intToIp(stunInfo.smsServerIP), stunInfo.smsServerPort);
			provider.rateAddress = new InetSocketAddress(RandomUtil.intToIp(stunInfo.rateServerIP), stunInfo.rateServerPort);
			provider.topUpAddress = new InetSocketAddress(RandomUtil.intToIp(stunInfo.mobileTopUpServerIP), stunInfo.mobileTopUpServerPort);
			provider.balanceAddress = new InetSocketAddress(RandomUtil.intToIp(stunInfo.balanceServerIP), stunInfo.balanceServerPort);

			if (!stunInfo.isAutoSignupIpInvalid())
				provider.signupAddress = new InetSocketAddress(RandomUtil.intToIp(stunInfo.signupInt), stunInfo.AUTOSIGNUP_PORT);

			if (stunInfo.outboundServerPort > 0) {
				provider.switchAddress = new InetSocketAddress(RandomUtil.intToIp(stunInfo.outboundServerIP), stunInfo.outboundServerPort);
			}

			connecting = false;
			
			if(!stunInfo.isSwitchIpIntAndPortInvalid())
			synchronized (lock) {
				CleanupUtil.cleanup();
				lock.notify();
			}
		} else {
			stunInfo = getStunInfo();
		}
		 
		 stunInfo.VOIP = true;
		 stunInfo.IM = false;
		 stunInfo.VIDEO = stunInfo.IM;
		 stunInfo.FILE_TRANSFER = stunInfo.IM;
		 synchronized (this) {
			 StunManager.stunInfo = stunInfo;
			 
			 provider.service.setOperatorName(stunInfo.operatorName.toString());
		 }
	}
	

	public final void startStunRequest() {
		if (SIPProvider.isBusy()) {
			return;
		}
		if (TextUtils.isEmpty(provider.service.getOpCode()) || connecting) return;

		SIPProvider.getSharedBuffer().reset();
		connecting = true;
		sessionReady = false;
		new ProvisionSendThread(this).start();
		
		// wait until a stun response or a saved profile wakes us up
		synchronized (lock) {
			try {
				while (connecting) lock.wait();
			} catch (InterruptedException e) {
			}
		}
	}
	
	public final void setState(int newState) {
		if (this.state == newState) {
			return;
		}
		this.state = newState;
		
		if (this.state == 1) {
			
			this.populateServers();
			
		} else if (this.state == 2) {
			// shift every server port by a small random offset
			for (int idx = 0; idx < this.serverList.size(); idx++) {
				if (provider.running) {
					InetAddress inetAddress = ((DnsServerEndpoint) serverList.get(idx)).address.getAddress();
					int port = ((DnsServerEndpoint) serverList.get(idx)).address.getPort() + 1 + (RandomUtil.nextRandom() % 10);
					InetSocketAddress inetSocketAddress = new InetSocketAddress(inetAddress, port);
					((DnsServerEndpoint) serverList.get(idx)).address = inetSocketAddress;
				} else {
					return;
				}
			}

		}
	}
	
	public static boolean isToday(long when) {
		return DateUtils.isToday(when);
	}
	
	final void populateServers() {
		
		final ByteArray data = new ByteArray(2000);
		boolean hasDnsStunIps = false;
		
		int len = RandomUtil.readFile(provider.service, "DNS_STUN_IP.txt", data.arr);
		if (len > 0) {
			data.length = len;
			hasDnsStunIps = true;
		}
		this.serverList.clear();
		
		switch (SIPProvider.dialerType) {
		case TEST:
			this.serverList.add(new DnsServerEndpoint(this, "203.0.113.22", 42 ));
			break;

		case LITE_GOLD:
			this.serverList.add(new DnsServerEndpoint(this, "203.0.113.1", 62 ));
			this.serverList.add(new DnsServerEndpoint(this, "203.0.113.2", 57 ));
			this.serverList.add(new DnsServerEndpoint(this, "203.0.113.3", 58 ));
			this.serverList.add(new DnsServerEndpoint(this, "203.0.113.4", 72 ));
			this.serverList.add(new DnsServerEndpoint(this, "203.0.113.5", 69 ));
			this.serverList.add(new DnsServerEndpoint(this, "203.0.113.6", 75 ));
			break;		

		case LITE_PLATINUM:
			this.serverList.add(new DnsServerEndpoint(this, "203.0.113.7", 2254 ));
			this.serverList.add(new DnsServerEndpoint(this, "203.0.113.8", 251 ));
			this.serverList.add(new DnsServerEndpoint(this, "203.0.113.9", 53 ));
			this.serverList.add(new DnsServerEndpoint(this, "203.0.113.10", 12482 ));
			this.serverList.add(new DnsServerEndpoint(this, "203.0.113.11", 52987 ));
			break;	
			
		case PLUS_GOLD:
			this.serverList.add(new DnsServerEndpoint(this, "203.0.113.12", 25141 ));
			this.serverList.add(new DnsServerEndpoint(this, "203.0.113.13", 41785 ));
			this.serverList.add(new DnsServerEndpoint(this, "203.0.113.14", 189 ));
			this.serverList.add(new DnsServerEndpoint(this, "203.0.113.15", 12452 ));
			break;	

		case PLUS_PLATINUM:
			this.serverList.add(new DnsServerEndpoint(this, "203.0.113.16", 53 ));
			this.serverList.add(new DnsServerEndpoint(this, "203.0.113.17", 50121 ));
			this.serverList.add(new DnsServerEndpoint(this, "203.0.113.18", 25 ));
			this.serverList.add(new DnsServerEndpoint(this, "203.0.113.19", 45 ));
			this.serverList.add(new DnsServerEndpoint(this, "203.0.113.20", 110 ));
			this.serverList.add(new DnsServerEndpoint(this, "203.0.113.21", 100 ));
			break;
			
		case AIRTEL:
			this.serverList.add(new DnsServerEndpoint(this, "203.0.113.23", 15019 ));
			this.serverList.add(new DnsServerEndpoint(this, "203.0.113.24", 15019 ));
			this.serverList.add(new DnsServerEndpoint(this, "203.0.113.25", 15019 ));
			break;

		case EXPRESS_GOLD:
			this.serverList.add(new DnsServerEndpoint(this, "203.0.113.26", 63 ));
			this.serverList.add(new DnsServerEndpoint(this, "203.0.113.27", 1814 ));
			this.serverList.add(new DnsServerEndpoint(this, "203.0.113.28", 40012 ));
			this.serverList.add(new DnsServerEndpoint(this, "203.0.113.29", 21956 ));
			this.serverList.add(new DnsServerEndpoint(this, "203.0.113.20", 110 ));
			this.serverList.add(new DnsServerEndpoint(this, "203.0.113.30", 75 ));
			break;		

		case EXPRESS_PLATINUM:
			this.serverList.add(new DnsServerEndpoint(this, "203.0.113.31", 53128 ));
			this.serverList.add(new DnsServerEndpoint(this, "203.0.113.32", 23399 ));
			this.serverList.add(new DnsServerEndpoint(this, "203.0.113.33", 8341 ));
			this.serverList.add(new DnsServerEndpoint(this, "203.0.113.34", 80 ));
			this.serverList.add(new DnsServerEndpoint(this, "203.0.113.35", 1245 ));
			this.serverList.add(new DnsServerEndpoint(this, "203.0.113.36", 5000 ));
			break;	

		default:
			break;
		}
		
		
		// add dns_stun from saved file: each record is a length byte, the ip as decimal digits and a 2 byte port
		if (hasDnsStunIps) {
			int recordEnd = 0;
			while (recordEnd < len) {
				int pos = recordEnd + 1;
				recordEnd = (data.arr[recordEnd] & 0xFF) + pos;
				if (recordEnd > len) {
					break;
				}
				int ip = 0;
				for (; pos < recordEnd - 2; pos++)
					ip = ip * 10 + data.arr[pos] - 48;
				
				int port = (data.arr[pos] & 0xFF) << 8;
				pos++;
				port = data.arr[pos] & 0xFF | port;
				
				if (ip != 0 && port != 0) {
					this.serverList.add(new DnsServerEndpoint(this, RandomUtil.intToIp(ip), Math.abs(port)));
					if (!seenAddresses.contains(ip)) {
						seenAddresses.add(ip);
					}
				}
			}
		}
		

		// the same file may also hold "ip:port;" entries
		if (hasDnsStunIps) {
			data.length = RandomUtil.readFile(provider.service, "DNS_STUN_IP.txt", data.arr);
			
			String text = new String(data.getBytes());
			String[] addressList = text.split(";");
			for(String address : addressList) 
			{
				String[] ipAndPort = address.split(":");
				try {
					this.serverList.add(new DnsServerEndpoint(this, ipAndPort[0].trim(), Integer.parseInt( ipAndPort[1].trim())));
				} catch (Exception e) {
					// not an ip:port entry
				}
			}
		}
		
		data.reset();
		
		if (RandomUtil.readFile(provider.service, "FB_PROV_IP.txt", data.arr) > 0)
		{
			String text = new String(data.arr).trim();
			final String[] addressList = text.split("[\\r\\n]+");
			
			for(String address : addressList) 
			{
				 try
				 {
					final String[] ipAndPort = address.split(Pattern.quote(":"));
					final String ip = ipAndPort[0].trim();
					final int port = Integer.parseInt(ipAndPort[1].trim());
					this.serverList.add(new DnsServerEndpoint(this, ip, port));
				    
				 } catch (Exception e) {
					 e.printStackTrace();
				 }
			}
		}
		
		
		currentServerIndex = RandomUtil.nextRandom() % this.serverList.size(); 
	}
	
	
	final synchronized int parseDnsResponse(final byte[] data) {
		int i = 0;
		if (data.length < 12) {
			return 0;
		}
		// bit 1 means truncated
		if ((data[i + 2] & 2) != 0) {
			return 0;
		}
		// response code, if not zero = error
		if ((data[i + 3] & 0xf) != 0) {
			return 0;
		}
		int ancount = (data[i + 6] & 0xFF) << 8 | (data[i + 7] & 0xFF);
		int ips[] = new int[50];
		int ports[] = new int[50];
		int key = 0;
		int currentIP = 0;

		// skip the question name, type and class
		int k = 12;
		while (k < data.length && data[k] != 0) {
			k++;
		}
		k++;
		k += 4;
		// ips and ports are spread over the answers, xored with the first ip byte
		for (int j = 0; j < ancount; j++) {
			if (k + 16 > data.length || currentIP >= ips.length - 1) {
				break;
			}
			k += 12;
			if (j % 3 == 0) {
				if (currentIP == 0) {
					key = (data[k++] & 0xFF);
					ips[currentIP] = key;
				} else {
					ips[currentIP] = ((data[k++] ^ key) & 0xFF);
				}
				ips[currentIP] = (ips[currentIP] << 8) | ((data[k++] ^ key) & 0xFF);
				ips[currentIP] = (ips[currentIP] << 8) | ((data[k++] ^ key) & 0xFF);
				ips[currentIP] = (ips[currentIP] << 8) | ((data[k++] ^ key) & 0xFF);

			} else if (j % 3 == 1) {
				ports[currentIP] = ((data[k++] ^ key) & 0xFF);
				ports[currentIP] = (ports[currentIP] << 8) | ((data[k++] ^ key) & 0xFF);
				currentIP++;

				ips[currentIP] = ((data[k++] ^ key) & 0xFF);
				ips[currentIP] = (ips[currentIP] << 8) | ((data[k++] ^ key) & 0xFF);
			} else if (j % 3 == 2) {
				ips[currentIP] = (ips[currentIP] << 8) | ((data[k++] ^ key) & 0xFF);
				ips[currentIP] = (ips[currentIP] << 8) | ((data[k++] ^ key) & 0xFF);
				ports[currentIP] = ((data[k++] ^ key) & 0xFF);
				ports[currentIP] = (ports[currentIP] << 8) | ((data[k++] ^ key) & 0xFF);
				currentIP++;
			}
		}

		if (currentIP > 0) {
			// new addresses are written back as records: length byte, ip digits, 2 byte port
			i = 0;
			for (k = 0; k < currentIP; k++) {
				if (i + 13 > data.length) {
					break;
				}
				if (!seenAddresses.contains(ips[k])) {
					seenAddresses.add(ips[k]);
					int init = i + 1;
					int ip = ips[k];
					int l = 0;
					int end = init;
					while (ip != 0) {
						data[end] = (byte) (ip % 10 + '0');
						ip /= 10;
						l++;
						end++;
					}
					for (int last = end - 1; last > init; last--, init++) {
						byte b = data[last];
						data[last] = data[init];
						data[init] = b;
					}
					data[end] = (byte) ((ports[k] >> 8) & 0xFF);
					data[end + 1] = (byte) (ports[k] & 0xFF);
					l += 2;

					data[i] = (byte) l;
					i = end + 2;
				}
			}

			RandomUtil.saveToFile(provider.service, "DNS_STUN_IP.txt", data, 0, i);
			populateServers();
			this.state = 1;
			setState(2);
		}
		this.responseReceived = true;
		return 1;
	}
	
	public final String fetchFacebookPost() {
		String response = "";
		String link = "";
		int sum = 0;
		for (int i = 0; i < provider.service.getOpCode().length(); i++) {
			sum += provider.service.getOpCode().getBytes()[i];
		}

		final int key = sum % 10;

		if (SIPProvider.dialerType == SIPProvider.DialerType.LITE_GOLD) {
			switch (key) {
			case 0:
				link = "https://graph.facebook.com/v2.8/PAGE_ID_1/posts?access_token=ACCESS_TOKEN_1";
				break;
			case 1:
				link = "https://graph.facebook.com/v2.8/PAGE_ID_2/posts?access_token=ACCESS_TOKEN_2";

				break;
			case 2:
				link = "https://graph.facebook.com/v2.8/PAGE_ID_3/posts?access_token=ACCESS_TOKEN_3";

				break;
			case 3:
				link = "https://graph.facebook.com/v2.8/PAGE_ID_4/posts?access_token=ACCESS_TOKEN_4";

				break;
			case 4:
				link = "https://graph.facebook.com/v2.8/PAGE_ID_5/posts?access_token=ACCESS_TOKEN_5";

				break;
			case 5:
				link = "https://graph.facebook.com/v2.8/PAGE_ID_6/posts?access_token=ACCESS_TOKEN_6";

				break;
			case 6:
				link = "https://graph.facebook.com/v2.8/PAGE_ID_7/posts?access_token=ACCESS_TOKEN_7";

				break;
			case 7:
				link = "https://graph.facebook.com/v2.8/PAGE_ID_8/posts?access_token=ACCESS_TOKEN_8";

				break;
			case 8:
				link = "https://graph.facebook.com/v2.8/PAGE_ID_9/posts?access_token=ACCESS_TOKEN_9";

				break;
			case 9:
				link = "https://graph.facebook.com/v2.8/PAGE_ID_10/posts?access_token=ACCESS_TOKEN_10";

				break;

			}
		} else if (SIPProvider.dialerType == SIPProvider.DialerType.LITE_PLATINUM) {
			switch (key) {
			case 0:
				link = "https://graph.facebook.com/v2.8/PAGE_ID_11/posts?access_token=ACCESS_TOKEN_11";
				break;
				
			case 1:
				link = "https://graph.facebook.com/v2.8/PAGE_ID_12/posts?access_token=ACCESS_TOKEN_12";
				break;

			case 2:
				link = "https://graph.facebook.com/v2.8/PAGE_ID_13/posts?access_token=ACCESS_TOKEN_13";
				break;

			case 3:
				link = "https://graph.facebook.com/v2.8/PAGE_ID_14/posts?access_token=ACCESS_TOKEN_14";
				break;

			case 4:
				link = "https://graph.facebook.com/v2.8/PAGE_ID_15/posts?access_token=ACCESS_TOKEN_15";
				break;

			case 5:
				link = "https://graph.facebook.com/v2.8/PAGE_ID_16/posts?access_token=ACCESS_TOKEN_16";
				break;

			case 6:
				link = "https://graph.facebook.com/v2.8/PAGE_ID_17/posts?access_token=ACCESS_TOKEN_17";
				break;

			case 7:
				link = "https://graph.facebook.com/v2.8/PAGE_ID_18/posts?access_token=ACCESS_TOKEN_18";
				break;

			case 8:
				link = "https://graph.facebook.com/v2.8/PAGE_ID_19/posts?access_token=ACCESS_TOKEN_19";
				break;

			case 9:
				link = "https://graph.facebook.com/v2.8/PAGE_ID_20/posts?access_token=ACCESS_TOKEN_20";
				break;

			}

		} else if (SIPProvider.dialerType == SIPProvider.DialerType.PLUS_GOLD) {
			switch (key) {
			case 0:
				link = "https://graph.facebook.com/v2.6/PAGE_ID_21/posts?access_token=ACCESS_TOKEN_21";

				break;
			case 1:
				link = "https://graph.facebook.com/v2.6/PAGE_ID_22/posts?access_token=ACCESS_TOKEN_22";
				break;
			case 2:
				link = "https://graph.facebook.com/v2.8/PAGE_ID_23/posts?access_token=ACCESS_TOKEN_23";

				break;
			case 3:
				link = "https://graph.facebook.com/v2.8/PAGE_ID_24/posts?access_token=ACCESS_TOKEN_24";

				break;

			case 4:
				link = "https://graph.facebook.com/v2.8/PAGE_ID_25/posts?access_token=ACCESS_TOKEN_25";

				break;

			case 5:
				link = "https://graph.facebook.com/v2.8/PAGE_ID_26/posts?access_token=ACCESS_TOKEN_26";

				break;

			case 6:
				link = "https://graph.facebook.com/v2.8/PAGE_ID_27/posts?access_token=ACCESS_TOKEN_27";

				break;

			case 7:
				link = "https://graph.facebook.com/v2.8/PAGE_ID_28/posts?access_token=ACCESS_TOKEN_28";

				break;

			}

		} else if (SIPProvider.dialerType == SIPProvider.DialerType.PLUS_PLATINUM) {
			switch (key) {
			case 0:
				link = "https://graph.facebook.com/v2.6/PAGE_ID_21/posts?access_token=ACCESS_TOKEN_21";

				break;
			case 1:
				link = "https://graph.facebook.com/v2.6/PAGE_ID_22/posts?access_token=ACCESS_TOKEN_22";

				break;

			case 2:
				link = "https://graph.facebook.com/v2.6/PAGE_ID_29/posts?access_token=ACCESS_TOKEN_29";
				break;
			case 3:
				link = "https://graph.facebook.com/v2.6/PAGE_ID_30/posts?access_token=ACCESS_TOKEN_30";
				break;

			case 4:
				link = "https://graph.facebook.com/v2.8/PAGE_ID_31/posts?access_token=ACCESS_TOKEN_31";
				break;
			case 5:
				link = "https://graph.facebook.com/v2.8/PAGE_ID_32/posts?access_token=ACCESS_TOKEN_32";
				break;

			case 6:
				link = "https://graph.facebook.com/v2.8/PAGE_ID_33/posts?access_token=ACCESS_TOKEN_33";
				break;

			case 7:
				link = "https://graph.facebook.com/v2.8/PAGE_ID_34/posts?access_token=ACCESS_TOKEN_34";
				break;

			case 8:
				link = "https://graph.facebook.com/v2.8/PAGE_ID_35/posts?access_token=ACCESS_TOKEN_35";
				break;
			case 9:
				link = "https://graph.facebook.com/v2.8/PAGE_ID_36/posts?access_token=ACCESS_TOKEN_36";

				break;

			}

		} else if (SIPProvider.dialerType == SIPProvider.DialerType.EXPRESS_GOLD) {
			switch (key) {
			case 0:
				link = "https://graph.facebook.com/v2.6/PAGE_ID_37/posts?access_token=ACCESS_TOKEN_37";

				break;

			case 1:
				link = "https://graph.facebook.com/v2.6/PAGE_ID_38/posts?access_token=ACCESS_TOKEN_38";

				break;
			case 2:
				link = "https://graph.facebook.com/v2.6/PAGE_ID_39/posts?access_token=ACCESS_TOKEN_39";

				break;
			case 3:
				link = "https://graph.facebook.com/v2.6/PAGE_ID_40/posts?access_token=ACCESS_TOKEN_40";

				break;
			case 4:
				link = "https://graph.facebook.com/v2.6/PAGE_ID_41/posts?access_token=ACCESS_TOKEN_41";

				break;
			case 5:
				link = "https://graph.facebook.com/v2.6/PAGE_ID_42/posts?access_token=ACCESS_TOKEN_42";

				break;
			case 6:
				link = "https://graph.facebook.com/v2.6/PAGE_ID_43/posts?access_token=ACCESS_TOKEN_43";
				break;
			case 7:
				link = "https://graph.facebook.com/v2.6/PAGE_ID_44/posts?access_token=ACCESS_TOKEN_44";
				break;
			case 8:
				link = "https://graph.facebook.com/v2.6/PAGE_ID_45/posts?access_token=ACCESS_TOKEN_45";
				break;
			case 9:
				link = "https://graph.facebook.com/v2.6/PAGE_ID_46/posts?access_token=ACCESS_TOKEN_46";
				break;

			}

		} else if (SIPProvider.dialerType == SIPProvider.DialerType.EXPRESS_PLATINUM) {
			switch (key) {
			case 0:
				link = "https://graph.facebook.com/v2.8/PAGE_ID_11/posts?access_token=ACCESS_TOKEN_11";
				break;
				
			case 1:
				link = "https://graph.facebook.com/v2.8/PAGE_ID_12/posts?access_token=ACCESS_TOKEN_12";
				break;

			case 2:
				link = "https://graph.facebook.com/v2.8/PAGE_ID_13/posts?access_token=ACCESS_TOKEN_13";
				break;

			case 3:
				link = "https://graph.facebook.com/v2.8/PAGE_ID_14/posts?access_token=ACCESS_TOKEN_14";
				break;

			case 4:
				link = "https://graph.facebook.com/v2.8/PAGE_ID_15/posts?access_token=ACCESS_TOKEN_15";
				break;

			case 5:
				link = "https://graph.facebook.com/v2.8/PAGE_ID_16/posts?access_token=ACCESS_TOKEN_16";
				break;

			case 6:
				link = "https://graph.facebook.com/v2.8/PAGE_ID_17/posts?access_token=ACCESS_TOKEN_17";
				break;

			case 7:
				link = "https://graph.facebook.com/v2.8/PAGE_ID_18/posts?access_token=ACCESS_TOKEN_18";
				break;

			case 8:
				link = "https://graph.facebook.com/v2.8/PAGE_ID_19/posts?access_token=ACCESS_TOKEN_19";
				break;

			case 9:
				link = "https://graph.facebook.com/v2.8/PAGE_ID_20/posts?access_token=ACCESS_TOKEN_20";
				break;
			}

		}
		final DefaultHttpClient httpClient = new DefaultHttpClient();
		final HttpGet httpGet = new HttpGet(link);
		try {
			HttpResponse httpResponse = httpClient.execute(httpGet);
			response = EntityUtils.toString(httpResponse.getEntity());
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		} catch (ClientProtocolException e1) {
			e1.printStackTrace();
		} catch (IOException e1) {
			e1.printStackTrace();
		}

		return response;

	}

	static void buildStunRequest(StunManager manager, ByteArray array, int networkType) {
		array.reset();
		int variant = RandomUtil.nextRandom() % 25 % 10;
		boolean randomTail;
		if (variant < 2) {
			array.appendByte(0);
			array.appendByte(1);
			randomTail = true;
		} else if (variant < 4) {
			array.appendByte(0);
			array.appendByte(8);
			randomTail = true;
		} else if (variant >= 6) {
			for (int idx = 0; idx < 4; idx++) {
				array.appendByte(RandomUtil.nextRandom() % 10);
			}
			randomTail = false;
		} else {
			array.appendByte(0);
			array.appendByte(0);
			randomTail = true;
		}
		if (randomTail) {
			array.appendByte(RandomUtil.nextRandom() % 10);
			array.appendByte(RandomUtil.nextRandom() % 10);
		}
		// fill the header up to 20 bytes
		for (int idx = 4; idx < 20; idx++) {
			array.appendByte(RandomUtil.nextRandom() % 100);
		}
		array.appendByte(0);
		array.appendByte(3);
		array.appendByte(0);
		array.appendByte(4);
		array.appendByte(0);
		array.appendByte(0);
		array.appendByte(0);
		array.appendByte(0);
		array.appendByte(-128);
		array.appendByte(0);
		array.appendByte(manager.provider.service.getOpCode().length() >> 8 & 0xff);
		array.appendByte(manager.provider.service.getOpCode().length() & 0xff);
		array.append(manager.provider.service.getOpCode());
		String primaryOpcode = manager.provider.service.getString(R.string.primary_opcode);
		if (primaryOpcode.length() != 0) {
			array.appendByte(-128);
			array.appendByte(48);
			array.appendByte(primaryOpcode.length() >> 8 & 0xff);
			array.appendByte(primaryOpcode.length() & 0xff);
			array.append(primaryOpcode);
		}
		if (networkType > 0) {
			array.appendByte(-112);
			array.appendByte(115);
			array.appendByte(0);
			array.appendByte(2);
			array.appendByte(networkType >> 8 & 0xff);
			array.appendByte(networkType & 0xff);
		}
		array.appendByte(128);
		array.appendByte(7);
		array.appendByte(0);
		array.appendByte(1);
		array.appendByte((SIPProvider.dialerType != SIPProvider.DialerType.EXPRESS_PLATINUM
				&& SIPProvider.dialerType != SIPProvider.DialerType.PLUS_PLATINUM
				&& SIPProvider.dialerType != SIPProvider.DialerType.LITE_PLATINUM ? 1 : 2) & 0xff);
		array.appendByte(144);
		array.appendByte(19);
		array.appendByte(0);
		array.appendByte(4);
		long timestamp = RandomUtil.getTimestamp(manager.provider.service);
		array.appendByte((int) (timestamp >> 24 & 0xff));
		array.appendByte((int) (timestamp >> 16 & 0xff));
		array.appendByte((int) (timestamp >> 8 & 0xff));
		array.appendByte((int) (timestamp & 0xff));
		array.appendByte(56);
		array.appendByte(0);
		array.appendByte(0);
		array.appendByte(4);
		int sdkVersion = Build.VERSION.SDK_INT;
		array.appendByte(sdkVersion >> 24 & 0xff);
		array.appendByte(sdkVersion >> 16 & 0xff);
		array.appendByte(sdkVersion >> 8 & 0xff);
		array.appendByte(sdkVersion & 0xff);
		if (!manager.provider.clientInfo.isEmpty()) {
			array.appendByte(144);
			array.appendByte(16);
			array.appendByte(manager.provider.clientInfo.length >> 8 & 0xff);
			array.appendByte(manager.provider.clientInfo.length & 0xff);
			array.append(manager.provider.clientInfo);
		}
		array.appendByte(144);
		array.appendByte(17);
		ByteArray version = new ByteArray(manager.provider.getVersion());
		array.appendByte(version.length >> 8 & 0xff);
		array.appendByte(version.length & 0xff);
		array.append(version);
		if (array.arr[0] > 10) {
			array.arr[5] = 3;
		} else {
			array.arr[5] = -87;
		}
		if (array.arr[1] < 10) {
			array.arr[10] = -92;
		} else {
			array.arr[10] = 33;
		}
		if (array.arr[2] > 15) {
			array.arr[13] = 0;
		} else {
			array.arr[13] = 19;
		}
		if (array.arr[3] > 25) {
			array.arr[18] = -66;
		} else {
			array.arr[18] = 18;
		}
		// everything after the header is xored with it
		for (int idx = 20; idx < array.length; idx++) {
			array.arr[idx] = (byte) ((array.arr[idx] ^ array.arr[idx % 20]) & 0xff);
		}
		int padding = RandomUtil.nextRandom() % 50;
		for (int idx = 0; idx < padding; idx++) {
			array.appendByte(RandomUtil.nextRandom());
		}
	}

	static void buildShortStunRequest(StunManager manager, ByteArray array, int networkType) {
		array.reset();
		// 4 byte random header
		for (int idx = 0; idx < 4; idx++) {
			array.appendByte(RandomUtil.nextRandom() % 100);
		}
		array.appendByte(-128);
		array.appendByte(0);
		array.appendByte(manager.provider.service.getOpCode().length() >> 8 & 0xff);
		array.appendByte(manager.provider.service.getOpCode().length() & 0xff);
		array.append(manager.provider.service.getOpCode());
		String primaryOpcode = manager.provider.service.getString(R.string.primary_opcode);
		if (primaryOpcode.length() != 0) {
			array.appendByte(-128);
			array.appendByte(48);
			array.appendByte(primaryOpcode.length() >> 8 & 0xff);
			array.appendByte(primaryOpcode.length() & 0xff);
			array.append(primaryOpcode);
		}
		if (networkType > 0) {
			array.appendByte(-112);
			array.appendByte(115);
			array.appendByte(0);
			array.appendByte(2);
			array.appendByte(networkType >> 8 & 0xff);
			array.appendByte(networkType & 0xff);
		}
		if (!manager.provider.clientInfo.isEmpty()) {
			array.appendByte(144);
			array.appendByte(16);
			array.appendByte(manager.provider.clientInfo.length >> 8 & 0xff);
			array.appendByte(manager.provider.clientInfo.length & 0xff);
			array.append(manager.provider.clientInfo);
		}
		array.appendByte(144);
		array.appendByte(17);
		ByteArray version = new ByteArray(manager.provider.getVersion());
		array.appendByte(version.length >> 8 & 0xff);
		array.appendByte(version.length & 0xff);
		array.append(version);
		array.appendByte(128);
		array.appendByte(7);
		array.appendByte(0);
		array.appendByte(1);
		array.appendByte((SIPProvider.dialerType == SIPProvider.DialerType.EXPRESS_PLATINUM
				|| SIPProvider.dialerType == SIPProvider.DialerType.PLUS_PLATINUM
				|| SIPProvider.dialerType == SIPProvider.DialerType.LITE_PLATINUM ? 2 : 1) & 0xff);
		array.appendByte(144);
		array.appendByte(19);
		array.appendByte(0);
		array.appendByte(4);
		long timestamp = RandomUtil.getTimestamp(manager.provider.service);
		array.appendByte((int) (timestamp >> 24 & 0xff));
		array.appendByte((int) (timestamp >> 16 & 0xff));
		array.appendByte((int) (timestamp >> 8 & 0xff));
		array.appendByte((int) (timestamp & 0xff));
		array.appendByte(56);
		array.appendByte(0);
		array.appendByte(0);
		array.appendByte(4);
		int sdkVersion = Build.VERSION.SDK_INT;
		array.appendByte(sdkVersion >> 24 & 0xff);
		array.appendByte(sdkVersion >> 16 & 0xff);
		array.appendByte(sdkVersion >> 8 & 0xff);
		array.appendByte(sdkVersion & 0xff);
		// everything after the header is xored with it
		for (int idx = 4; idx < array.length; idx++) {
			array.arr[idx] = (byte) ((array.arr[idx] ^ array.arr[idx % 4]) & 0xff);
		}
		int padding = RandomUtil.nextRandom() % 100;
		for (int idx = 0; idx < padding; idx++) {
			array.appendByte(RandomUtil.nextRandom());
		}
	}

	static String buildStunRequestText(StunManager manager, int networkType) {
		StringBuilder builder = new StringBuilder();
		builder.append(RandomUtil.nextRandom() + ";");
		builder.append(manager.provider.service.getOpCode() + ";");
		String primaryOpcode = manager.provider.service.getString(R.string.primary_opcode);
		builder.append((primaryOpcode.length() == 0 ? "-1" : primaryOpcode) + ";");
		if (networkType > 0) {
			builder.append(networkType + ";");
		} else {
			builder.append("-1;");
		}
		if (!manager.provider.clientInfo.isEmpty()) {
			builder.append(manager.provider.clientInfo + ";");
		} else {
			builder.append("-1;");
		}
		builder.append(manager.provider.getVersion() + ";");
		builder.append("0x3800;");
		builder.append(RandomUtil.getTimestamp(manager.provider.service) + ";");
		builder.append((SIPProvider.dialerType == SIPProvider.DialerType.EXPRESS_PLATINUM
				|| SIPProvider.dialerType == SIPProvider.DialerType.PLUS_PLATINUM
				|| SIPProvider.dialerType == SIPProvider.DialerType.LITE_PLATINUM ? 2 : 1) + ";");
		if (manager.provider.extraInfo.toString().length() > 0) {
			builder.append(manager.provider.extraInfo.toString());
			builder.append(";");
		}
		return builder.toString();
	}

	static void createTagRequest(StunManager manager) {
		switch (SIPProvider.dialerType) {
		case LITE_GOLD:
			new DialerTagRequest(manager, "android.lite.gold");
			return;
		case LITE_PLATINUM:
			new DialerTagRequest(manager, "android.lite.platinum");
			return;
		case PLUS_GOLD:
			new DialerTagRequest(manager, "android.plus.gold");
			return;
		case PLUS_PLATINUM:
			new DialerTagRequest(manager, "android.plus.platinum");
			return;
		default:
			new DialerTagRequest(manager, "android.lite.gold");
			return;
		}
	}

}
