package com.elvalio.itelmobiledialer.data;

/** The call-through call that placeCallThrough started, for the call log observer to find. */
public final class CallThroughInfo
{
  public String number;
  public long startTime;
  public int type;
}
