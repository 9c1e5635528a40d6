package com.elvalio.itelmobiledialer.signalling;

import com.elvalio.itelmobiledialer.model.SmsRecord;

/** Told the outcome of each SMS. */
public interface SmsListener
{
  void onSmsStatus(SmsRecord record);
}
