/*
 * Checks three fields on the main thread and splits the recipients. It sends through the shared
 * ForumManager in a BackgroundTask. On failure the screen stays open and a toast shows the reason.
 */
package com.appyet.activity.forum;

import android.os.Bundle;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.appyet.context.ApplicationContext;
import com.rm.channel_clone.R;

import app.core.common.BackgroundTask;
import app.core.service.result.ServiceResult;
import app.core.util.ErrorLogger;

/**
 * Sends a new conversation to the recipients (user names, separated by commas). A sent
 * conversation closes the screen with result code RESULT_FIRST_USER, on which the conversation
 * box reloads.
 */
public class ForumNewConversationActivity extends AppCompatActivity {
    private ApplicationContext appContext;
    /**
     * 0 when the intent has no ARG_MODULE_ID.
     */
    private long moduleId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.forum_new_conversation);
        appContext = (ApplicationContext) getApplicationContext();
        moduleId = getIntent().getLongExtra("ARG_MODULE_ID", 0);
        EditText recipients = findViewById(R.id.recipients);
        EditText subject = findViewById(R.id.subject);
        EditText message = findViewById(R.id.message);
        findViewById(R.id.send).setOnClickListener(view -> {
            // Every field is trimmed first, so whitespace-only input counts as empty.
            String to = recipients.getText().toString().trim();
            String title = subject.getText().toString().trim();
            String body = message.getText().toString().trim();
            if (to.isEmpty() || title.isEmpty() || body.isEmpty()) {
                Toast.makeText(this, R.string.fill_all_fields, Toast.LENGTH_LONG).show();
                return;
            }
            // The pattern swallows spaces around commas: "x , y,z" gives three names. A trailing
            // comma adds nothing, since split drops trailing empty strings, but two commas in a
            // row still give an empty name.
            new SendTask(to.split("\\s*,\\s*"), title, body).execute();
        });
    }

    /**
     * An inner class, so it reads the activity's appContext and moduleId and calls setResult and
     * finish on the activity.
     */
    private class SendTask extends BackgroundTask<Void, Void, ServiceResult<String>> {
        private final String[] recipients;
        private final String subject;
        private final String body;

        SendTask(String[] recipients, String subject, String body) {
            this.recipients = recipients;
            this.subject = subject;
            this.body = body;
        }

        @Override
        public ServiceResult<String> doInBackground(Void... params) {
            try {
                // Runs off the main thread and uses the session ForumManager holds, so the user
                // must already be signed in there.
                return appContext.forumManager.newConversation(moduleId, recipients, subject, body);
            } catch (Exception ex) {
                ErrorLogger.log(ex);
                // Any exception, including a network failure, becomes null, which onPostExecute
                // shows as the standard error.
                return null;
            }
        }

        @Override
        public void onPostExecute(ServiceResult<String> result) {
            if (result != null && result.success) {
                // RESULT_FIRST_USER rather than RESULT_OK, so the receiving side must test for
                // this code.
                setResult(RESULT_FIRST_USER);
                finish();
            } else {
                // The server's message wins; an empty message or a failed call falls back to the
                // standard text.
                Toast.makeText(ForumNewConversationActivity.this, result != null && !TextUtils.isEmpty(result.message)
                        ? result.message : getString(R.string.standard_error_message), Toast.LENGTH_LONG).show();
            }
        }
    }
}
