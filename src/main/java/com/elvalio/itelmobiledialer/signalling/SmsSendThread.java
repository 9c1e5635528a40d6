package com.elvalio.itelmobiledialer.signalling;

import android.text.Html;

import com.elvalio.itelmobiledialer.litedialer.R;
import com.elvalio.itelmobiledialer.model.SmsRecord;
import com.elvalio.itelmobiledialer.util.ByteArray;

final class SmsSendThread extends Thread
{

  final SmsHandler owner;

  private String phoneNumber;
  private String message;

  public SmsSendThread(final SmsHandler owner, final String toNumber, final String content)
  {
    super();
    this.owner = owner;
    owner.pendingSends.incrementAndGet();
    phoneNumber = toNumber;
    message = content;
  }

  public final void run()
  {
    final SmsRecord smsRecord = owner.smsRecord = new SmsRecord();
    smsRecord.number = phoneNumber;
    smsRecord.time = System.currentTimeMillis();
    smsRecord.content = message;
    ByteArray smsMessage = new ByteArray(2000);

    smsMessage.appendByte(1);
    smsMessage.appendByte(1); // HEADER
    smsMessage.appendByte(0x00).appendByte(0x00); // PACKET LENGTH
    smsMessage.appendByte(1);
    smsMessage.appendByte(4); // USERNAME
    smsMessage.appendByte(owner.provider.username.length >> 8 & 0xFF);
    smsMessage.appendByte(owner.provider.username.length & 0xFF);
    smsMessage.append(owner.provider.username);
    smsMessage.appendByte(1);
    smsMessage.appendByte(5); // PASSWORD
    smsMessage.appendByte(owner.provider.password.length >> 8 & 0xFF);
    smsMessage.appendByte(owner.provider.password.length & 0xFF);
    smsMessage.append(owner.provider.password);

    if (owner.provider.service.getString(R.string.sms_auth).equalsIgnoreCase("true")) {
      smsMessage.appendByte(1);
      smsMessage.appendByte(7); // AUTH CODE
      smsMessage.appendByte(owner.provider.authCode.length >> 8 & 0xFF);
      smsMessage.appendByte(owner.provider.authCode.length & 0xFF);
      smsMessage.append(owner.provider.authCode);
    }

    if (owner.provider.msisdn.length == 0) { // PASS AS MSISDN
      smsMessage.appendByte(1);
      smsMessage.appendByte(6);
      smsMessage.appendByte(owner.provider.password.length >> 8 & 0xFF);
      smsMessage.appendByte(owner.provider.password.length & 0xFF);
      smsMessage.append(owner.provider.password);
    } else { // MSISDN
      smsMessage.appendByte(1);
      smsMessage.appendByte(6);
      smsMessage.appendByte(owner.provider.msisdn.length >> 8 & 0xFF);
      smsMessage.appendByte(owner.provider.msisdn.length & 0xFF);
      smsMessage.append(owner.provider.msisdn);
    }

    smsMessage.appendByte(1);
    smsMessage.appendByte(2); // DESTINATION
    ByteArray number = new ByteArray(phoneNumber);
    smsMessage.appendByte(number.length >> 8 & 0xFF);
    smsMessage.appendByte(number.length & 0xFF);
    smsMessage.append(number);
    smsMessage.appendByte(1);
    smsMessage.appendByte(3); // CONTENT
    ByteArray body = new ByteArray(message);
    smsMessage.appendByte(body.length >> 8 & 0xFF);
    smsMessage.appendByte(body.length & 0xFF);
    smsMessage.append(body);

    smsMessage.arr[2] = (byte) ((smsMessage.length - 4) >> 8 & 0xFF);
    smsMessage.arr[3] = (byte) ((smsMessage.length - 4) & 0xFF);

    for (int i = 0; i < 3; i++) {
      ByteArray sendMessage = new ByteArray(2000);
      sendMessage.copy(smsMessage);
      owner.provider.sendPacket(owner.provider.signalingChannel, sendMessage, owner.provider.smsAddress);
      try {
        Thread.sleep(3000L);
        if (owner.pendingSends.get() == 0) {
          break;
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
    if (owner.pendingSends.get() != 0) {
      String status = "";
      status += "SMS could not be sent to " + phoneNumber;
      status += "</p><p>No response from Server!!";
      String resp = Html.fromHtml("<p>" + status + "</p>").toString();
      owner.provider.service.showMessage(resp);
      smsRecord.status = 1;
      smsRecord.number = phoneNumber;
      owner.provider.smsListener.onSmsStatus(smsRecord);
      owner.pendingSends.decrementAndGet();
    }
  }
}
