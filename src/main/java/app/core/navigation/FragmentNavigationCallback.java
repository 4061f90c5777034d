/*
 * Decides what back does for one fragment, popping one child back-stack entry per press. Once that
 * stack is empty, it finishes the activity.
 */
package app.core.navigation;

import android.app.Activity;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

/**
 * Back for a fragment that keeps its own child back stack: a child entry is popped first, and only
 * an empty stack lets the activity go back.
 */
public class FragmentNavigationCallback {
    private final Activity activity;
    private final Fragment fragment;

    public FragmentNavigationCallback(Activity activity, Fragment fragment) {
        this.activity = activity;
        this.fragment = fragment;
    }

    public void onBackPressed() {
        FragmentManager children = fragment.getChildFragmentManager();
        if (children.getBackStackEntryCount() > 0) {
            children.popBackStack();
        } else {
            // finish bypasses the activity's default back handling, so the activity closes even if
            // its own fragment manager still has entries.
            activity.finish();
        }
    }
}
