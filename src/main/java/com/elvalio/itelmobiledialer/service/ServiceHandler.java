package com.elvalio.itelmobiledialer.service;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/** The service's background handler: a message carrying a Runnable runs it. */
final class ServiceHandler extends Handler
{
  ServiceHandler(final Looper looper)
  {
    super(looper);
  }

  @Override
  public void handleMessage(final Message msg)
  {
    if (msg.obj instanceof Runnable) {
      ((Runnable) msg.obj).run();
    }
  }
}
