package com.elvalio.itelmobiledialer.media;

import android.content.Context;
import android.media.AudioManager;

/**
 * The ring of an incoming call. Sound is the device's: this keeps the ring's state and mutes
 * the ring stream through the AudioManager.
 */
public final class RingtoneHelper
{
  private final AudioManager audioManager;
  private boolean muted;

  public RingtoneHelper(final Context context)
  {
    audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
  }

  public void stop()
  {
    setMuted(true);
  }

  public void setMuted(final boolean muted)
  {
    if (this.muted != muted && audioManager != null) {
      audioManager.adjustStreamVolume(AudioManager.STREAM_RING,
          muted ? AudioManager.ADJUST_MUTE : AudioManager.ADJUST_UNMUTE, 0);
    }
    this.muted = muted;
  }
}
