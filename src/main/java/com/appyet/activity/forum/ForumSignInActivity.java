/*
 * Checks that both fields are filled and signs in through the shared ForumManager in a
 * BackgroundTask. A refusal or an error keeps the screen open with a toast and stores nothing.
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
import app.core.model.forum.Account;
import app.core.service.result.ServiceResult;
import app.core.util.ErrorLogger;

/**
 * Signs in to the module's forum with a user name and password. On success the credentials are
 * stored, so that the account screen signs in with them later, and the result is RESULT_OK.
 */
public class ForumSignInActivity extends AppCompatActivity {
    private ApplicationContext appContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.forum_sign_in);
        appContext = (ApplicationContext) getApplicationContext();
        // getAccount returns the module's shared instance, so the stored keys match what the
        // account screen reads.
        Account account = appContext.forumManager.getAccount(getIntent().getLongExtra("ARG_MODULE_ID", 0));
        EditText userName = findViewById(R.id.user_name);
        EditText password = findViewById(R.id.password);
        findViewById(R.id.sign_in).setOnClickListener(view -> {
            // Unlike the new-conversation screen, the input is not trimmed: spaces are sent as
            // typed, and only a truly empty field is rejected.
            String name = userName.getText().toString();
            String secret = password.getText().toString();
            if (TextUtils.isEmpty(name) || TextUtils.isEmpty(secret)) {
                Toast.makeText(this, R.string.fill_all_fields, Toast.LENGTH_LONG).show();
                return;
            }
            new SignInTask(account, name, secret).execute();
        });
    }

    /**
     * Holds its own copy of the input, so edits made while the call runs do not change what is
     * stored.
     */
    private class SignInTask extends BackgroundTask<Void, Void, ServiceResult<Void>> {
        private final Account account;
        private final String userName;
        private final String password;

        SignInTask(Account account, String userName, String password) {
            this.account = account;
            this.userName = userName;
            this.password = password;
        }

        @Override
        public ServiceResult<Void> doInBackground(Void... params) {
            try {
                // On success signIn sets the one shared session that every account then uses.
                return appContext.forumManager.signIn(userName, password);
            } catch (Exception ex) {
                ErrorLogger.log(ex);
                // Exceptions become null and show up as the standard error message.
                return null;
            }
        }

        @Override
        public void onPostExecute(ServiceResult<Void> result) {
            if (result != null && result.success) {
                // Credentials are written only after success, so a wrong password never overwrites
                // the stored ones.
                appContext.preferences.setUserName(account, userName);
                appContext.preferences.setPassword(account, password);
                // MainActivity reloads the module on RESULT_OK together with request code 3.
                setResult(RESULT_OK);
                finish();
            } else {
                Toast.makeText(ForumSignInActivity.this, result != null && !TextUtils.isEmpty(result.message)
                        ? result.message : getString(R.string.standard_error_message), Toast.LENGTH_LONG).show();
            }
        }
    }
}
