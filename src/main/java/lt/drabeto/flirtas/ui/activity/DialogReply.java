/*
 * Fills the dialog with the sender's name and message from the launching intent. On send, it posts
 * the typed text and the sender's user id to the site's messages/send endpoint on a background
 * thread. It then cancels the notification whose id the intent carries and closes at once, without
 * reading the response.
 */
package lt.drabeto.flirtas.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.NotificationManagerCompat;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import lt.drabeto.flirtas.Const;
import lt.drabeto.flirtas.R;
import lt.drabeto.flirtas.model.api.HApiRequest;
import lt.drabeto.lib.network.api.ApiRequest;

/**
 * Opened by a notification's Reply action: shows the sender and message, and sends the typed
 * reply to that sender.
 */
public class DialogReply extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_reply);

        // Final so the click listener can read the user id and notification id from it when the
        // button is pressed.
        final Intent intent = getIntent();
        ((TextView) findViewById(R.id.reply_user_name)).setText(intent.getStringExtra(Const.NOTIFICATION_ACTION_REPLY_USER_NAME));
        ((TextView) findViewById(R.id.reply_user_message)).setText(intent.getStringExtra(Const.NOTIFICATION_ACTION_REPLY_USER_MESSAGE));
        final EditText messageField = (EditText) findViewById(R.id.reply_message);

        findViewById(R.id.reply_send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final String message = messageField.getText().toString();
                // An empty field sends nothing and leaves the dialog open.
                if (message.isEmpty()) {
                    return;
                }
                // With no user id extra, -1 is posted as userID.
                final int userId = intent.getIntExtra(Const.NOTIFICATION_ACTION_REPLY_USER_ID, -1);
                // The request runs on a background thread because network calls are not allowed on
                // the main thread.
                new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... params) {
                        // The response that execute() returns is not read, so the dialog does not
                        // wait on the network.
                        new HApiRequest(Const.URL + "/messages/send")
                            .setCallMethod(ApiRequest.ApiRequestMethod.POST)
                            .addRequestParam("userID", userId)
                            .addRequestParam("message", message)
                            .execute();
                        return null;
                    }
                }.execute();

                // Runs right after the task is queued, not after it completes. A missing
                // NOTIFICATION_ID extra cancels id 0.
                NotificationManagerCompat.from(getApplicationContext()).cancel(intent.getIntExtra(Const.NOTIFICATION_ID, 0));
                finish();
            }
        });
    }

}
