/*
 * Shows a form with the number from the "to1" extra filled in. Send broadcasts the typed text and
 * number locally with the dialer action. The receiver, registered in onCreate and removed in
 * onDestroy, writes the outcome into the form text when a broadcast arrives with the SMS action.
 */
package com.elvalio.itelmobiledialer.sms;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.litedialer.R;

/** Writes an SMS, sends it through the service and shows its outcome. */
public class NewSMSActivity extends Activity
{
  /**
   * A status of 0 means the SMS was sent. A missing status defaults to 1, so it reads as a
   * failure.
   */
  private final BroadcastReceiver receiver = new BroadcastReceiver() {
    @Override
    public void onReceive(final Context context, final Intent intent)
    {
      ((TextView) findViewById(R.id.form_text)).setText((intent.getIntExtra("status", 1) == 0
          ? "SMS Successfully sent to " : "SMS could not be sent to ") + intent.getStringExtra("number"));
    }
  };

  @Override
  protected void onCreate(final Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.form);
    ((TextView) findViewById(R.id.form_number)).setText(getIntent().getStringExtra("to1"));
    // Text and number are read from the fields at click time, so edits made after opening are
    // sent.
    findViewById(R.id.form_send).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(final View v)
      {
        final Intent send = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
        send.putExtra("send_sms", ((EditText) findViewById(R.id.form_content)).getText().toString());
        send.putExtra("number", ((EditText) findViewById(R.id.form_number)).getText().toString());
        LocalBroadcastManager.getInstance(NewSMSActivity.this).sendBroadcast(send);
      }
    });
    // The receiver stays registered while the activity lives, so each result broadcast updates the
    // form.
    LocalBroadcastManager.getInstance(this).registerReceiver(receiver,
        new IntentFilter("com.elvalio.itelmobiledialer.smsintent"));
  }

  @Override
  protected void onDestroy()
  {
    // Unregistering here stops broadcasts from reaching a destroyed activity and releases the
    // receiver, which holds a reference to it.
    LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
    super.onDestroy();
  }
}
