/*
 * The launcher screen and the main way the user talks to DialerService: its buttons send requests
 * on the dialerguiintent local broadcast, and the service's replies come back as extras on
 * dialpad_intent_filter and splash_intent broadcasts, which the receiver copies into text views.
 * onCreate registers the receiver before starting the service, so replies sent as the service
 * starts already find a receiver. Two radio groups store the chosen Wi-Fi and mobile-data routes
 * in the MobileDialer preferences, and onResume and onPause tell the service through a shared
 * static flag whether this screen is in front.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.litedialer.R;
import com.elvalio.itelmobiledialer.service.DialerService;

/**
 * The launcher: starts DialerService, shows what the dialpad broadcasts carry, dials, asks for
 * the operator code, and keeps the call route of Wi-Fi and mobile data.
 */
public class RootActivity extends Activity
{
  /**
   * Set back to false each time onCreate starts the service.
   */
  public static volatile boolean serviceDestroyed;
  private final BroadcastReceiver receiver = new BroadcastReceiver() {
    @Override
    public void onReceive(final Context context, final Intent intent)
    {
      // Each extra is checked on its own, so one broadcast may update several fields.
      show(intent, "com.elvalio.itelmobiledialer.message.update_operator_name", R.id.operator_name);
      show(intent, "com.elvalio.itelmobiledialer.message.update_display_status", R.id.display_status);
      show(intent, "com.elvalio.itelmobiledialer.message.update_balance", R.id.balance);
      show(intent, "rate_duration", R.id.rate);
      // the operator's information, or the update it offers with the reason when it is mandatory
      show(intent, "com.elvalio.itelmobiledialer.message.update_info", R.id.info);
      // update_url and the info extra write to the same view; when both are present, update_url,
      // set later, is what stays.
      show(intent, "update_url", R.id.info);
      // Appended, not set, so the reason follows the URL or info already shown.
      if (intent.hasExtra("update_reason")) {
        ((TextView) findViewById(R.id.info)).append("\n" + intent.getStringExtra("update_reason"));
      }
      if (intent.hasExtra("get_operator")) {
        askOperator();
      }
      if (intent.hasExtra("exit")) {
        finish();
      }
    }
  };

  @Override
  protected void onCreate(final Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.root);
    final SharedPreferences prefs = getSharedPreferences("MobileDialer", MODE_PRIVATE);
    // The stored value is the view id of the checked button; on first run the VoIP button passed
    // in is checked.
    bindRoute(prefs, R.id.wifion, "wifion", R.id.wifi_on_voip);
    bindRoute(prefs, R.id.gon, "gon", R.id.g_on_voip);
    // each button asks the service for its request, with the number typed
    final int[] buttons = {R.id.call, R.id.refresh_balance, R.id.open_message, R.id.open_sms, R.id.topup, R.id.sign_out};
    final String[] requests = {"call", "balance", "open_message", "open_sms", "topup", "sign_out"};
    // buttons and requests are paired by index, so both arrays must keep the same order and
    // length.
    for (int i = 0; i < buttons.length; i++) {
      final String request = requests[i];
      findViewById(buttons[i]).setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(final View v)
        {
          // The number is read when the button is clicked, not when the listener is made.
          ask(request, ((EditText) findViewById(R.id.number)).getText().toString());
        }
      });
    }
    final IntentFilter filter = new IntentFilter("com.elvalio.dialer.dialpad_intent_filter");
    filter.addAction("splash_intent");
    LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);
    serviceDestroyed = false;
    startService(new Intent(this, DialerService.class));
  }

  @Override
  protected void onResume()
  {
    super.onResume();
    // True only between onResume and onPause, so the service sees this screen in front only while
    // it really is.
    DialerService.appInForeground = true;
  }

  @Override
  protected void onPause()
  {
    DialerService.appInForeground = false;
    super.onPause();
  }

  @Override
  protected void onDestroy()
  {
    LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
    super.onDestroy();
  }

  private void show(final Intent intent, final String extra, final int view)
  {
    if (intent.hasExtra(extra)) {
      ((TextView) findViewById(view)).setText(intent.getStringExtra(extra));
    }
  }

  private void bindRoute(final SharedPreferences prefs, final int group, final String key, final int checked)
  {
    final RadioGroup radio = (RadioGroup) findViewById(group);
    radio.check(prefs.getInt(key, checked));
    radio.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(final RadioGroup g, final int id)
      {
        // commit writes the choice before returning, keyed by the group's preference name.
        prefs.edit().putInt(key, id).commit();
      }
    });
  }

  /** Sends one request to the service through the dialerguiintent broadcast. */
  void ask(final String what, final String number)
  {
    final Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
    // The request is the extra's name; its value is empty.
    intent.putExtra(what, "");
    intent.putExtra("number", number);
    LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
  }

  private void askOperator()
  {
    final EditText code = new EditText(this);
    new AlertDialog.Builder(this).setTitle(R.string.enter_operator).setView(code)
        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(final DialogInterface d, final int w)
          {
            getSharedPreferences("MobileDialer", MODE_PRIVATE).edit()
                .putString("op_code", code.getText().toString().trim()).commit();
            ask("connect", "");
          }
        }).show();
  }
}
