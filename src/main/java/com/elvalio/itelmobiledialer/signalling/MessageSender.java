package com.elvalio.itelmobiledialer.signalling;

import com.elvalio.itelmobiledialer.data.ChatMessage;

/** Sends instant messages as SIP MESSAGE requests; the switch's answer updates their status. */
public final class MessageSender
{
  private final SIPProvider provider;

  MessageSender(final SIPProvider provider)
  {
    this.provider = provider;
  }

  public void send(final ChatMessage message)
  {
    provider.sendRequest("MESSAGE", message.number, message.callId,
        message.groupId.length() == 0 ? "" : "X-Group-Id: " + message.groupId + "\r\n", message.content);
  }
}
