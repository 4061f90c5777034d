/*
 * Starts MainActivity and checks its fragment tree. main_frame holds ForumBrowseRootFragment,
 * whose child manager holds only ForumBrowseFragment, which in turn hosts the ForumAccountFragment
 * for module 1. It also checks the visible texts in order. It then shows that Back first pops the
 * root's own child back stack and finishes the activity only once that stack is empty.
 */
package com.appyet.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.rm.channel_clone.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import app.forum.account.ForumAccountFragment;
import app.forum.account.ForumBrowseFragment;
import app.forum.account.ForumBrowseRootFragment;
import app.forum.account.ForumTestBase;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends ForumTestBase {
    @Test
    public void startShowsTheForumModuleAndBackAsksTheRootFirst() throws Exception {
        MainActivity activity = startMain();

        Fragment root = activity.getSupportFragmentManager().findFragmentById(R.id.main_frame);
        assertTrue(root instanceof ForumBrowseRootFragment);
        FragmentManager children = root.getChildFragmentManager();
        // Exactly one child fragment, so nothing else is added beside the browse fragment at
        // start.
        assertEquals(1, children.getFragments().size());
        Fragment browse = children.findFragmentByTag("ForumBrowseFragment");
        assertTrue(browse instanceof ForumBrowseFragment);
        ForumAccountFragment account = (ForumAccountFragment) browse.getChildFragmentManager().findFragmentByTag("ForumAccountFragment");
        assertEquals(1L, account.moduleId);
        // Depth-first order from texts(): the account card's rows, then the forum card's.
        assertEquals(Arrays.asList("Account", "Sign in", "Sign up", "Forum", "People", "Statistics"),
                texts(activity.findViewById(R.id.main_frame)));

        // The root's child back stack goes first, then the activity.
        children.beginTransaction().add(new Fragment(), "extra").addToBackStack(null).commit();
        // commit() runs later on the main looper, so the test waits for the entry to land.
        waitFor(() -> children.getBackStackEntryCount() == 1);
        // With one child entry, Back pops it rather than closing the activity.
        activity.onBackPressed();
        waitFor(() -> children.getBackStackEntryCount() == 0);
        assertFalse(activity.isFinishing());
        // The child stack is now empty, so Back reaches the activity and finishes it.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
