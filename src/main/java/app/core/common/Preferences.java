/*
 * Keeps each forum account's user name and password in one private preferences file, with keys
 * built from the account's module id.
 */
package app.core.common;

import android.content.Context;
import android.content.SharedPreferences;

import app.core.model.forum.Account;

/**
 * The user's stored forum credentials, kept per account (module).
 */
public class Preferences {
    private final SharedPreferences store;

    public Preferences(Context context) {
        store = context.getSharedPreferences("forum", Context.MODE_PRIVATE);
    }

    public String getUserName(Account account) {
        // For module 1 the key is "user_name_1"; null means nothing is stored.
        return store.getString("user_name_" + account.moduleId, null);
    }

    public String getPassword(Account account) {
        return store.getString("password_" + account.moduleId, null);
    }

    public void setUserName(Account account, String userName) {
        // apply writes to disk later but updates the in-memory value at once, so the getters see
        // it right away; a null value removes the key.
        store.edit().putString("user_name_" + account.moduleId, userName).apply();
    }

    public void setPassword(Account account, String password) {
        store.edit().putString("password_" + account.moduleId, password).apply();
    }
}
