/*
 * An immutable value for one instant message, built once with all eight fields and read through
 * getters. For a one-to-one message the three group fields are empty strings, as DialerGuiReceiver
 * builds them.
 */
package com.elvalio.itelmobiledialer.newMessaging;

/** One instant message as the switch carries it. */
public final class Message
{
  /**
   * The id that ChatDatabase stores as callerid and that the switch's answers name.
   */
  private final String callId;
  private final String fromUser;
  private final String user;
  private final String content;
  private final long timeStamp;
  private final String groupId;
  private final String groupName;
  private final String groupMembers;

  /**
   * fromUser comes before user; swapping them swaps sender and destination.
   */
  public Message(final String callId, final String fromUser, final String user, final String content,
      final long timeStamp, final String groupId, final String groupName, final String groupMembers)
  {
    this.callId = callId;
    this.fromUser = fromUser;
    this.user = user;
    this.content = content;
    this.timeStamp = timeStamp;
    this.groupId = groupId;
    this.groupName = groupName;
    this.groupMembers = groupMembers;
  }

  public String getCallID()
  {
    return callId;
  }

  public String getFromUser()
  {
    return fromUser;
  }

  /** The other party: the destination of an outgoing message. */
  public String getUser()
  {
    return user;
  }

  public String getMsgContent()
  {
    return content;
  }

  public long getTimeStamp()
  {
    return timeStamp;
  }

  public String getGroupId()
  {
    return groupId;
  }

  public String getGroupName()
  {
    return groupName;
  }

  public String getGroupMembers()
  {
    return groupMembers;
  }
}
