/*
 * Tests the conversation box screen against the ForumServer that ForumTestBase starts for each
 * test. Every test first calls openBox, which signs in through stored credentials, reaches the box
 * from MainActivity and sets the shared activity and list fields. It then waits, by polling the
 * main looper, for the first page of 20 rows. From there the tests cover paging, a refused load,
 * taps on rows and on the loading footer, sending a new conversation, the sign-in redirect and
 * refresh.
 */
package app.forum.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.appyet.activity.MainActivity;
import com.appyet.activity.forum.ForumConversationActivity;
import com.appyet.activity.forum.ForumNewConversationActivity;
import com.appyet.activity.forum.ForumSignInActivity;
import com.rm.channel_clone.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.function.IntSupplier;

import app.core.common.BackgroundTask;

@RunWith(RobolectricTestRunner.class)
public class ForumConversationBoxFragmentTest extends ForumTestBase {
    /**
     * Set by openBox; null until a test calls it, so every helper below needs openBox first.
     */
    private ForumConversationActivity activity;
    private ListView list;

    /**
     * Opens the box from the account screen's Conversations row, as a signed-in user does.
     */
    private void openBox() throws Exception {
        storeCredentials("alice", "wonderland");
        MainActivity main = startMain();
        tap(main.findViewById(R.id.card_account), "Conversations");
        // Robolectric records the activity that the Conversations tap starts but doesn't launch
        // it, so its intent is taken from the shadow and built here.
        activity = Robolectric.buildActivity(ForumConversationActivity.class, nextStartedActivity()).setup().get();
        list = activity.findViewById(R.id.list);
    }

    /**
     * The conversations in the list, without the header spacer and the loading footer.
     */
    private IntSupplier rows() {
        // Row count, ignoring the header and footer: with the header spacer, a full first page and
        // the loading footer, getCount() is 22, so 22 - 1 - 1 = 20. It is 0 until an adapter is
        // set.
        return () -> list.getAdapter() == null ? 0 : list.getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
    }

    private void select(int itemId) {
        // Calls the activity's menu handler directly with a bare menu item that carries only the
        // id, as a choice from the options panel would.
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(itemId));
    }

    /**
     * Scrolls to the last row, as a user does, until the list holds expectedRows.
     */
    private void scrollToEnd(int expectedRows) throws Exception {
        waitFor(() -> {
            if (rows().getAsInt() == expectedRows) {
                return true;
            }
            // A large scroll reaches the last row, which is what makes the list ask for the next
            // page; waitFor repeats this each round. If the count passes expectedRows without ever
            // equalling it, waitFor times out.
            list.scrollListBy(100000);
            return false;
        });
    }

    @Test
    public void pagesOf20UntilAShortPageWithNamesDatesAndTitles() throws Exception {
        openBox();
        waitFor(() -> rows().getAsInt() == 20);
        // Child 0 is the header spacer, so the first conversation is child 1, and the newest
        // conversation comes first.
        View first = list.getChildAt(1);
        assertEquals("bob", ((TextView) first.findViewById(R.id.conversationauthor)).getText().toString());
        assertEquals("Music recommendations 45", ((TextView) first.findViewById(R.id.conversationtitle)).getText().toString());
        assertEquals("10/17/26", ((TextView) first.findViewById(R.id.conversationtime)).getText().toString());

        scrollToEnd(40);
        // The 40th row ends a full page of 20, so the footer stays for a further page.
        assertEquals(1, list.getFooterViewsCount());
        scrollToEnd(45);
        // The third page brings only 5 rows, fewer than 20, so paging ends and the footer is
        // removed.
        assertEquals(0, list.getFooterViewsCount());
    }

    @Test
    public void aFailedLoadShowsTheEmptyViewAndTheServersMessage() throws Exception {
        openBox();
        waitFor(() -> rows().getAsInt() == 20);
        // Dropping account 1's session makes the server refuse the next request with "Please sign
        // in.", which the box shows as a toast next to its empty view.
        app.forumManager.signOut(1);
        select(R.id.menu_refresh);
        waitFor(() -> activity.findViewById(R.id.empty).getVisibility() == View.VISIBLE);
        assertEquals("Please sign in.", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, list.getVisibility());
    }

    @Test
    public void tappingAConversationStoresItAndTellsTheHost() throws Exception {
        openBox();
        waitFor(() -> rows().getAsInt() == 20);
        // Position 2 is the header plus one, so this taps the second conversation, id 44.
        list.performItemClick(list.getChildAt(2), 2, 0);
        assertEquals("44", app.forumState.currentConversation.id);
        assertEquals("Lost and found 44", ShadowToast.getTextOfLatestToast());

        // A tap on the loading footer, while the next page loads, opens nothing.
        CountDownLatch nextPageHeld = new CountDownLatch(1);
        // Keeps a BackgroundTask busy until the latch opens. The test counts on this to hold back
        // the next page, so the footer is still a loading footer when it is tapped.
        new BackgroundTask<Void, Void, Void>() {
            @Override
            public Void doInBackground(Void... params) {
                try {
                    nextPageHeld.await();
                } catch (InterruptedException ex) {
                }
                return null;
            }
        }.execute();
        try {
            waitFor(() -> {
                list.scrollListBy(100000);
                // Scrolls until the last position, which is the footer, is on screen.
                return list.getLastVisiblePosition() == list.getCount() - 1;
            });
            View footer = list.getChildAt(list.getChildCount() - 1);
            float x = list.getWidth() / 2f;
            float y = footer.getTop() + footer.getHeight() / 2f;
            // A real down and up at the footer's centre, rather than performItemClick, so the
            // list's own touch handling decides what the tap opens.
            list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
            list.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
            // Gives any posted or delayed click a second of looper time to run before the check
            // below.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        } finally {
            // Opens the latch even when waitFor fails, so the blocked task always ends.
            nextPageHeld.countDown();
        }
        // Still 44: the footer tap stored no conversation.
        assertEquals("44", app.forumState.currentConversation.id);
        select(android.R.id.home);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aSentConversationReloadsTheListWithItOnTop() throws Exception {
        openBox();
        waitFor(() -> rows().getAsInt() == 20);
        select(R.id.menu_new_conversation);
        var started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(ForumNewConversationActivity.class.getName(), started.intent.getComponent().getClassName());
        // The box starts the new-conversation screen for a result, with request code 8.
        assertEquals(8, started.requestCode);

        ForumNewConversationActivity screen = Robolectric.buildActivity(ForumNewConversationActivity.class, started.intent).setup().get();
        ((EditText) screen.findViewById(R.id.recipients)).setText("bob, carol");
        ((EditText) screen.findViewById(R.id.subject)).setText("Picnic");
        tap(screen.findViewById(android.R.id.content), "Send");
        // The message is still empty, so Send is refused with a toast and the screen stays open.
        assertEquals("Please fill in every field.", ShadowToast.getTextOfLatestToast());
        ((EditText) screen.findViewById(R.id.message)).setText("Saturday at noon?");
        tap(screen.findViewById(android.R.id.content), "Send");
        waitFor(screen::isFinishing);
        // 1 equals Activity.RESULT_FIRST_USER, the code the box is given next.
        assertEquals(1, shadowOf(screen).getResultCode());

        // Handing the result back makes the box reload from the first page. The new conversation
        // is the newest, so it shows first, at child 1, in a page of 20.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_FIRST_USER, null);
        waitFor(() -> rows().getAsInt() == 20
                && "Picnic".equals(((TextView) list.getChildAt(1).findViewById(R.id.conversationtitle)).getText().toString()));
    }

    @Test
    public void newConversationSendsASignedOutUserToSignIn() throws Exception {
        openBox();
        waitFor(() -> rows().getAsInt() == 20);
        // With no user on account 1, the box treats the account as signed out and sends the menu
        // choice to ForumSignInActivity.
        app.forumManager.getAccount(1).user = null;
        select(R.id.menu_new_conversation);
        assertEquals(ForumSignInActivity.class.getName(), nextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void refreshStartsAgainFromTheFirstPage() throws Exception {
        openBox();
        waitFor(() -> rows().getAsInt() == 20);
        scrollToEnd(40);
        select(R.id.menu_refresh);
        waitFor(() -> rows().getAsInt() == 20);
        assertEquals(View.VISIBLE, list.getVisibility());

        // Once paging has ended, a refresh pages again.
        scrollToEnd(45);
        select(R.id.menu_refresh);
        waitFor(() -> rows().getAsInt() == 20);
        assertEquals(1, list.getFooterViewsCount());
        scrollToEnd(40);
    }
}
