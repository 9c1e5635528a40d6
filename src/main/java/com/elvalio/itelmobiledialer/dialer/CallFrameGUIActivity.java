/*
 * Shows one call: the number from the starting intent, then status and duration lines pushed by
 * broadcastfromdialer broadcasts. The hang-up button does not end the call itself but asks the
 * service with a hangup extra on the dialerguiintent broadcast, and the screen closes only when a
 * call_finish extra arrives. The receiver is registered in onCreate and removed in onDestroy, so
 * updates reach it also while the screen is paused.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.litedialer.R;

/** The call screen: the number, the status and the duration; it closes when the call ends. */
public class CallFrameGUIActivity extends Activity
{
  private final BroadcastReceiver receiver = new BroadcastReceiver() {
    @Override
    public void onReceive(final Context context, final Intent intent)
    {
      // One broadcast may carry several of these extras; each is checked on its own.
      if (intent.hasExtra("display_status")) {
        ((TextView) findViewById(R.id.call_status)).setText(intent.getStringExtra("display_status"));
      }
      if (intent.hasExtra("display_duration")) {
        ((TextView) findViewById(R.id.call_duration)).setText(intent.getStringExtra("display_duration"));
      }
      if (intent.hasExtra("call_finish")) {
        ((TextView) findViewById(R.id.call_status)).setText(intent.getStringExtra("call_finish"));
        // The finish text is set first, though the screen closes right after.
        finish();
      }
    }
  };

  @Override
  protected void onCreate(final Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.call_frame);
    ((TextView) findViewById(R.id.call_number)).setText(getIntent().getStringExtra("number"));
    findViewById(R.id.hangup).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(final View v)
      {
        final Intent hangup = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
        hangup.putExtra("hangup", "");
        // The extra's value is empty; DialerGuiReceiver only checks that hangup is present.
        LocalBroadcastManager.getInstance(CallFrameGUIActivity.this).sendBroadcast(hangup);
      }
    });
    LocalBroadcastManager.getInstance(this).registerReceiver(receiver,
        new IntentFilter("com.elvalio.dialer.broadcastfromdialer"));
  }

  @Override
  protected void onDestroy()
  {
    LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
    super.onDestroy();
  }
}
