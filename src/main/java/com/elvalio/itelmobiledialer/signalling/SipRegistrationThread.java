package com.elvalio.itelmobiledialer.signalling;

import android.content.Context;
import android.content.SharedPreferences;

import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.signalling.socialbypass.SocialBypassState;

public final class SipRegistrationThread extends Thread
{

  private volatile boolean running = false;

  private volatile boolean started = false;

  private volatile boolean paused = true;

  private int pendingDelay = 0;

  private long lastRegisterTime = 0;

  private SIPProvider provider;

  private SharedPreferences preferences = null;

  private int cycleCounter = 0;

  private static int threadCounter = 0;

  private int threadId = 0;
  public static int registrationInterval;

  public SipRegistrationThread(final SIPProvider provider, final String name)
  {
    super("SIPRegistration_" + name+"_"+(++threadCounter));
    threadId = threadCounter;
    this.provider = provider;
    preferences = provider.service.getSharedPreferences("MobileDialer", Context.MODE_PRIVATE);
  }

  public final void run()
  {
    started = true;
    running = true;
    paused = false;
    registrationInterval = 60;
    
    while (running) {

      if (pendingDelay > 0) {
        try {
          Thread.sleep(pendingDelay);
          pendingDelay = 0;
        } catch (InterruptedException e) {
          continue;
        }
      }

      if (paused) {
        synchronized (this) {
          try {
            if (paused) wait();
          } catch (InterruptedException e) {
            e.printStackTrace();
          }
        }
      }

      // a newer registration thread has replaced this one
      if (!running || (threadId<threadCounter))
        break;

      try {
        cycleCounter++;
        while (System.currentTimeMillis() - lastRegisterTime < 500) {
          Thread.sleep(500 - (System.currentTimeMillis() - lastRegisterTime));
        }

        if (preferences.getString("username", "").length() > 0
            && preferences.getString("password", "").length() > 0) {
          // re-register every 60 cycles when registered, every 6 cycles otherwise
          if ((cycleCounter >= 60 && SIPProvider.registered)
              || ((provider.pendingRegistrationCount > 0 || !SIPProvider.registered
                  || (SIPProvider.getConfig().IM && !SIPProvider.imRegistered)) && cycleCounter % 6 == 0)) {
            if (DialerService.signalingMode == 103
                && SocialBypassState.shouldRefresh()) {
              provider.sendKeepAlive();
            }

            provider.sendRegister(registrationInterval);

            if (SIPProvider.getConfig().IM) {
              provider.sendPresence(
                  preferences.getString("presence_status", ""),
                  preferences.getString("presence_note", ""));
            }
            if (cycleCounter >= 60) {
              cycleCounter = 0;
            }
          }
          else if (SIPProvider.registered && SIPProvider.getConfig().enableSocialBypass == 1) {
            if (SIPProvider.getConfig().getCurrentSignalingProtocol().equalsIgnoreCase("DF")
                || (SIPProvider.getConfig().getCurrentSignalingProtocol().equalsIgnoreCase("UDP") && cycleCounter%6==0)
                || (DialerService.signalingMode == 103 && SocialBypassState.shouldPing())) {
              provider.sendKeepAlive();
            }
          }
        }

        lastRegisterTime = System.currentTimeMillis();
        Thread.sleep(500);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }
  
  public static void setRegistrationInterval(int regInterval) {
      registrationInterval = regInterval;
  }

  public final void shutdown()
  {
    if (running) {
      running = false;
      paused = false;
      synchronized (this) {
        notify();
      }
      interrupt();
      try {
        join();
      } catch (InterruptedException e) {
        e.printStackTrace();
      }
    }
  }

  public final void interruptSleep()
  {
    pendingDelay = 0;
    if (running) {
      interrupt();
    }
  }

  public final void pause()
  {
    paused = true;
  }

  public final void resumeRegistration()
  {
    paused = false;
    synchronized (this) {
      notify();
    }
  }

  public final void wake()
  {
    paused = false;
    synchronized (this) {
      notify();
    }
  }

  public final boolean isPaused()
  {
    return paused;
  }

  public final boolean isActive()
  {
    return isAlive() && running && !paused;
  }

  public final boolean isStarted()
  {
    return started;
  }

}
