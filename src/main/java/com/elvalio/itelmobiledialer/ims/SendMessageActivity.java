/*
 * Shows one one-to-one conversation read straight from ChatDatabase, and sends new text by asking
 * the service on the dialerguiintent broadcast. Static fields tell the service which number is
 * open and whether the screen is visible; BackgroundJobTask reads currentNumber to send failed
 * messages again. The list reloads on resume, after each send, and on each messageintent or
 * splash_intent broadcast unless it carries exit.
 */
package com.elvalio.itelmobiledialer.ims;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.data.ChatDatabase;
import com.elvalio.itelmobiledialer.litedialer.R;

/** One conversation: its messages, a field and a send button. */
public class SendMessageActivity extends Activity
{
  /**
   * Shared with the service through static fields; volatile so other threads see each change.
   */
  public static volatile boolean isVisible, hasNewMessage;
  /**
   * This screen always sets currentGroupId to "", as it shows no group conversation.
   */
  public static volatile String currentNumber = "", currentGroupId = "";
  private String number;
  private final BroadcastReceiver receiver = new BroadcastReceiver() {
    @Override
    public void onReceive(final Context context, final Intent intent)
    {
      if (intent.hasExtra("exit")) {
        finish();
      } else {
        showMessages();
      }
    }
  };

  @Override
  protected void onCreate(final Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.form);
    // String.valueOf gives "null" when the intent carries no number.
    number = String.valueOf(getIntent().getStringExtra("number"));
    ((TextView) findViewById(R.id.form_number)).setText(number);
    findViewById(R.id.form_send).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(final View v)
      {
        final EditText field = (EditText) findViewById(R.id.form_content);
        final Intent send = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
        send.putExtra("send_message", field.getText().toString());
        send.putExtra("number", number);
        LocalBroadcastManager.getInstance(SendMessageActivity.this).sendBroadcast(send);
        field.setText("");
        showMessages();
      }
    });
    final IntentFilter filter = new IntentFilter("com.elvalio.itelmobiledialer.messageintent");
    // an incoming message is told to the screens on splash_intent
    filter.addAction("splash_intent");
    LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);
  }

  @Override
  protected void onResume()
  {
    super.onResume();
    // Set on resume, not create, so returning to this conversation marks it open again.
    currentNumber = number;
    currentGroupId = "";
    isVisible = true;
    showMessages();
  }

  @Override
  protected void onPause()
  {
    isVisible = false;
    super.onPause();
  }

  @Override
  protected void onDestroy()
  {
    // Only currentNumber is cleared here; isVisible was already cleared in onPause.
    currentNumber = "";
    LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
    super.onDestroy();
  }

  private void showMessages()
  {
    final StringBuilder text = new StringBuilder();
    try (Cursor c = ChatDatabase.getInstance(this).getReadableDatabase().rawQuery(
        "SELECT direction, messagecontent FROM messages WHERE number = ? AND groupid = '' ORDER BY date",
        new String[] {number})) {
      while (c.moveToNext()) {
        // direction 0 is outgoing and shown with "> ", anything else with "< ".
        text.append(c.getInt(0) == 0 ? "> " : "< ").append(c.getString(1)).append('\n');
      }
    }
    // Reading the list counts as having seen the new messages.
    hasNewMessage = false;
    ((TextView) findViewById(R.id.form_text)).setText(text);
  }
}
