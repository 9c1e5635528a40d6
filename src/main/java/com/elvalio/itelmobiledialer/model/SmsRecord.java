package com.elvalio.itelmobiledialer.model;

/** One SMS and its outcome: status 0 sent, 1 not sent. */
public final class SmsRecord
{
  public String number;
  public long time;
  public String content;
  public int status;
}
