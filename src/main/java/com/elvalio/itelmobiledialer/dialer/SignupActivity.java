/*
 * Two-step sign-up form: the first send asks the service to sign up the typed number, and once a
 * signupintent broadcast reports pin_received, the same button sends confirm_pin instead. Each
 * broadcast's requesttype is shown as the form text, and success closes the screen. Subclasses
 * change only how the first step is sent, by overriding signup.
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
import android.widget.EditText;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.litedialer.R;

/**
 * Sign-up: the phone number goes to the sign-up server; once the PIN has arrived the user confirms
 * it, and it becomes the password.
 */
public class SignupActivity extends Activity
{
  /**
   * Only ever goes from false to true, so a later broadcast of another type does not send the
   * button back to the first step.
   */
  protected boolean pinReceived;
  private final BroadcastReceiver receiver = new BroadcastReceiver() {
    @Override
    public void onReceive(final Context context, final Intent intent)
    {
      // String.valueOf turns a missing requesttype into "null", so the equals checks below never
      // meet null.
      final String type = String.valueOf(intent.getStringExtra("requesttype"));
      ((TextView) findViewById(R.id.form_text)).setText(type);
      pinReceived |= type.equals("pin_received");
      if (type.equals("success")) {
        finish();
      }
    }
  };

  @Override
  protected void onCreate(final Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.form);
    findViewById(R.id.form_send).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(final View v)
      {
        if (pinReceived) {
          // No number goes with it; DialerGuiReceiver answers confirm_pin by saving the password
          // from the PIN, registering the account and connecting.
          LocalBroadcastManager.getInstance(SignupActivity.this).sendBroadcast(request("confirm_pin"));
        } else {
          signup(((EditText) findViewById(R.id.form_number)).getText().toString());
        }
      }
    });
    LocalBroadcastManager.getInstance(this).registerReceiver(receiver,
        new IntentFilter("com.elvalio.itelmobiledialer.signupintent"));
  }

  @Override
  protected void onDestroy()
  {
    LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
    super.onDestroy();
  }

  protected void signup(final String phone)
  {
    final Intent intent = request("signup");
    intent.putExtra("number", phone);
    LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
  }

  /** A request to the service, as the dialerguiintent broadcast carries it. */
  protected static Intent request(final String what)
  {
    // Every request uses the same action; the service tells them apart by which extra is present.
    final Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
    intent.putExtra(what, "");
    return intent;
  }
}
