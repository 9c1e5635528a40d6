package com.elvalio.itelmobiledialer.data;

/** One row of the chat database. direction 0 is outgoing, 1 incoming. */
public final class ChatMessage
{
  public String number;
  public String groupId = "";
  public String content;
  public String callId;
  public long time;
  public int direction;
  public int read;
  public int status;
}
