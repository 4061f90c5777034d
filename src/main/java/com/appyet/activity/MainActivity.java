/*
 * Starts on the forum module whose id comes from resources. A successful sign-in or sign-up
 * rebuilds that module's fragment tree. Back goes to the callback a fragment registered, or else
 * to the default handling.
 */
package com.appyet.activity;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.rm.channel_clone.R;

import app.core.navigation.FragmentNavigationCallback;
import app.forum.account.ForumBrowseRootFragment;

/**
 * The start: shows the forum module of the module id setting.
 */
public class MainActivity extends AppCompatActivity {
    /**
     * Set by a fragment; while set, it takes over back completely.
     */
    private FragmentNavigationCallback navigationCallback;
    /**
     * Remembered so that a sign-in or sign-up result reloads the same module.
     */
    private long moduleId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        moduleId = getResources().getInteger(R.integer.forum_module_id);
        // On recreation the fragment manager restores the old fragments, so adding one here would
        // stack a duplicate.
        if (savedInstanceState == null) {
            reloadModule(false, false, moduleId);
        }
    }

    /**
     * Puts a new root fragment for the module in place of the old one, so all below it loads
     * again. No caller's flags change how.
     */
    public void reloadModule(boolean first, boolean second, long moduleId) {
        // Stored first so later reloads use this id.
        this.moduleId = moduleId;
        Fragment fragment = new ForumBrowseRootFragment();
        Bundle args = new Bundle();
        args.putLong("ModuleId", moduleId);
        fragment.setArguments(args);
        // replace removes the old root and its children, so every screen below it is created anew
        // and loads afresh.
        getSupportFragmentManager().beginTransaction().replace(R.id.main_frame, fragment).commit();
    }

    public void setNavigationCallback(FragmentNavigationCallback callback) {
        navigationCallback = callback;
    }

    @Override
    public void onBackPressed() {
        if (navigationCallback != null) {
            navigationCallback.onBackPressed();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * The sign-in (3) and sign-up (7) screens are started through this activity; a success
     * reloads the module.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any other request code, or a cancelled screen, leaves the module as it is.
        if ((requestCode == 3 || requestCode == 7) && resultCode == RESULT_OK) {
            reloadModule(true, false, moduleId);
        }
    }
}
