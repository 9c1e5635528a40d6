package com.elvalio.itelmobiledialer.signalling;

import com.elvalio.itelmobiledialer.model.SmsRecord;
import com.elvalio.itelmobiledialer.util.ByteArray;

import java.util.concurrent.atomic.AtomicInteger;

public final class SmsHandler
{
  private ByteArray receiveBuffer = new ByteArray();
  final AtomicInteger pendingSends = new AtomicInteger();
  SmsRecord smsRecord;
  SIPProvider provider = null;

  public SmsHandler(final SIPProvider provider)
  {
    this.provider = provider;
  }

  public final void sendSms(final String toNumber, final String content)
  {
    if (toNumber == null || toNumber.length() == 0) {
      return;
    }
    receiveBuffer.reset();
    new SmsSendThread(this, toNumber, content).start();
  }

  public final void handleSmsResponse(final ByteArray segment)
  {
    // ignore duplicates and responses nobody is waiting for
    if (segment.equals(receiveBuffer) || pendingSends.get() == 0) {
      return;
    }
    receiveBuffer.copy(segment);
    pendingSends.decrementAndGet();
    if (segment.length < 2) {
      return;
    }
    int statusCode = 0xFF & segment.charAt(0);
    statusCode = (statusCode << 8) | (0xFF & segment.charAt(1));

    String destination = "";
    for (int index = 2; index < segment.length;) {
      if (segment.length - index < 4) {
        break;
      }
      final int parameterName = (0xFF & segment.charAt(index++)) << 8
          | (0xFF & segment.charAt(index++));
      final int parameterLength = (0xFF & segment.charAt(index++)) << 8
          | (0xFF & segment.charAt(index++));
      if (parameterLength > segment.length - index) {
        break;
      }
      final String parameterValue = new String(segment.arr, segment.offset + index,
          parameterLength);
      index += parameterLength;
      if (parameterName == 258) {
        destination = parameterValue;
      }
    }
    String status = "";
    switch (statusCode) {
    case 1025:
      status += "SMS Successfully sent";
      smsRecord.status = 0;
      smsRecord.number = destination;
      provider.smsListener.onSmsStatus(smsRecord);
      break;
    case 1026:
      status += "SMS Could not be sent";
      smsRecord.status = 1;
      smsRecord.number = destination;
      provider.smsListener.onSmsStatus(smsRecord);
      break;
    default:
      break;
    }
    if (destination.length() > 0) {
      status += " to " + destination;
    }
    provider.service.showMessage(status);

  }
}
