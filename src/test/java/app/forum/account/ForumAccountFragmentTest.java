/*
 * Runs the account screen inside MainActivity under Robolectric. It checks which rows appear
 * signed in and signed out, and which screens the rows open with which extras and request codes.
 * It also checks how refresh, sign-in and sign-out change the server session and the stored
 * credentials.
 */
package app.forum.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.Window;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.appyet.activity.MainActivity;
import com.appyet.activity.forum.ForumConversationActivity;
import com.appyet.activity.forum.ForumMessageActivity;
import com.appyet.activity.forum.ForumPeopleActivity;
import com.appyet.activity.forum.ForumProfileActivity;
import com.appyet.activity.forum.ForumSearchActivity;
import com.appyet.activity.forum.ForumSignInActivity;
import com.appyet.activity.forum.ForumSignUpActivity;
import com.appyet.activity.forum.ForumStatisticsActivity;
import com.rm.channel_clone.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ForumAccountFragmentTest extends ForumTestBase {
    /**
     * Expected card texts with no user; comparing lists also checks their order.
     */
    private static final List<String> SIGNED_OUT = Arrays.asList("Account", "Sign in", "Sign up", "Forum", "People", "Statistics");
    /**
     * With a user, the user name takes the heading's place, and sign-in and sign-up give way to
     * messages, conversations, profile and sign out.
     */
    private static final List<String> SIGNED_IN = Arrays.asList("alice", "Messages", "Conversations", "Profile", "Sign out", "Forum", "People", "Statistics");

    /**
     * Walks the fragment tree: the root in the main frame, the browse fragment by tag inside it,
     * then the account fragment by tag inside that.
     */
    private static ForumAccountFragment fragment(MainActivity activity) {
        Fragment root = activity.getSupportFragmentManager().findFragmentById(R.id.main_frame);
        Fragment browse = root.getChildFragmentManager().findFragmentByTag("ForumBrowseFragment");
        return (ForumAccountFragment) browse.getChildFragmentManager().findFragmentByTag("ForumAccountFragment");
    }

    private static List<String> cards(MainActivity activity) {
        return texts(activity.findViewById(R.id.main_frame));
    }

    @Test
    public void loadSignsInWithTheStoredCredentialsAndFadesTheProgressOut() throws Exception {
        storeCredentials("alice", "wonderland");
        MainActivity activity = startMain();
        assertEquals(SIGNED_IN, cards(activity));
        // The user id comes from the server's getUser answer, so loadUser ran after the stored
        // sign-in.
        assertEquals("101", fragment(activity).account.user.userId);
        // Advancing the main looper one second lets the fade-out end before the progress view is
        // checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.GONE, activity.findViewById(R.id.progress).getVisibility());
    }

    @Test
    public void refreshAndRequestCode111ReloadOneLoadAtATime() throws Exception {
        MainActivity activity = startMain();
        ForumAccountFragment fragment = fragment(activity);
        // Credentials are stored after start, so the first load runs signed out and only the
        // refresh signs in.
        storeCredentials("alice", "wonderland");

        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(R.id.menu_refresh));
        ForumAccountFragment.LoadAccountTask running = fragment.loadTask;
        // A second refresh while the first load runs must keep the same task rather than start
        // another.
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(R.id.menu_refresh));
        assertSame(running, fragment.loadTask);
        waitFor(() -> cards(activity).equals(SIGNED_IN));

        // Clearing the user, the session and the stored credentials makes the next load come out
        // signed out.
        fragment.account.user = null;
        app.forumManager.resetSession();
        storeCredentials(null, null);
        // Request code 111 reloads like refresh, and because the earlier load has ended, a new
        // task must replace it.
        fragment.onActivityResult(111, Activity.RESULT_OK, null);
        assertNotSame(running, fragment.loadTask);
        waitFor(() -> cards(activity).equals(SIGNED_OUT));
    }

    @Test
    public void submittedSearchOpensTheSearchScreenAndCollapses() throws Exception {
        MainActivity activity = startMain();
        ForumAccountFragment fragment = fragment(activity);
        // Waits until the menu is built and the search item is shown.
        waitFor(() -> fragment.searchItem != null && fragment.searchItem.isVisible());

        fragment.searchItem.expandActionView();
        // true submits the query at once, which must start the search screen.
        fragment.searchView.setQuery("garden", true);
        Intent intent = nextStartedActivity();
        assertEquals(ForumSearchActivity.class.getName(), intent.getComponent().getClassName());
        // Module 1 is the app's module here, and every started screen gets it under ARG_MODULE_ID.
        assertEquals(1L, intent.getLongExtra("ARG_MODULE_ID", 0));
        assertEquals("garden", intent.getStringExtra("ARG_SEARCH_QUERY"));
        // After submitting, the action view must be collapsed again.
        assertFalse(fragment.searchItem.isActionViewExpanded());
    }

    @Test
    public void signInRowSignsInOnTheServerAndReloadsTheModule() throws Exception {
        MainActivity activity = startMain();
        tap(activity.findViewById(R.id.card_account), "Sign in");
        var started = shadowOf(activity).getNextStartedActivityForResult();
        Intent intent = started.intent;
        assertEquals(ForumSignInActivity.class.getName(), intent.getComponent().getClassName());
        // 3 is one of the two codes MainActivity reloads on.
        assertEquals(3, started.requestCode);

        ForumSignInActivity signIn = Robolectric.buildActivity(ForumSignInActivity.class, intent).setup().get();
        ((EditText) signIn.findViewById(R.id.user_name)).setText("alice");
        ((EditText) signIn.findViewById(R.id.password)).setText("wonderland");
        // The button is found by its text inside the sign-in screen's content view.
        tap(signIn.findViewById(android.R.id.content), "Sign in");
        waitFor(signIn::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(signIn).getResultCode());
        // The credentials are stored only after the server accepted them.
        assertEquals("alice", app.preferences.getUserName(app.forumManager.getAccount(1)));

        // Handing the result back to MainActivity makes it reload the module, which signs in with
        // the stored credentials.
        shadowOf(activity).receiveResult(intent, Activity.RESULT_OK, null);
        waitFor(() -> cards(activity).equals(SIGNED_IN));
    }

    @Test
    public void signInScreenRefusesAWrongPasswordAndEmptyFields() throws Exception {
        Intent intent = new Intent(app, ForumSignInActivity.class).putExtra("ARG_MODULE_ID", 1L);
        ForumSignInActivity signIn = Robolectric.buildActivity(ForumSignInActivity.class, intent).setup().get();
        View screen = signIn.findViewById(android.R.id.content);
        ((EditText) signIn.findViewById(R.id.user_name)).setText("alice");
        tap(screen, "Sign in");
        // A missing password is caught on the screen before any server call.
        assertEquals("Please fill in every field.", ShadowToast.getTextOfLatestToast());

        ((EditText) signIn.findViewById(R.id.password)).setText("wrong");
        tap(screen, "Sign in");
        // The server's refusal text is shown as given.
        waitFor(() -> "Wrong user name or password.".equals(ShadowToast.getTextOfLatestToast()));
        // A refusal must leave the screen open, open no session and store nothing.
        assertFalse(signIn.isFinishing());
        assertFalse(app.forumManager.hasSession());
        assertNull(app.preferences.getUserName(app.forumManager.getAccount(1)));
    }

    @Test
    public void signUpRowOpensSignUpForResult7() throws Exception {
        MainActivity activity = startMain();
        tap(activity.findViewById(R.id.card_account), "Sign up");
        var started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(ForumSignUpActivity.class.getName(), started.intent.getComponent().getClassName());
        // 7 is the other code MainActivity reloads on.
        assertEquals(7, started.requestCode);
        assertEquals(1L, started.intent.getLongExtra("ARG_MODULE_ID", 0));
    }

    @Test
    public void rowsOpenTheirScreensWithTheirExtras() throws Exception {
        storeCredentials("alice", "wonderland");
        MainActivity activity = startMain();
        List<Class<?>> screens = Arrays.asList(ForumMessageActivity.class, ForumConversationActivity.class,
                ForumProfileActivity.class, ForumPeopleActivity.class, ForumStatisticsActivity.class);
        List<String> rows = Arrays.asList("Messages", "Conversations", "Profile", "People", "Statistics");
        // Each tap must start exactly one activity, read in order; the profile row also carries
        // the user's name and id.
        for (int i = 0; i < rows.size(); i++) {
            tap(activity.findViewById(R.id.main_frame), rows.get(i));
            Intent intent = nextStartedActivity();
            assertEquals(screens.get(i).getName(), intent.getComponent().getClassName());
            assertEquals(1L, intent.getLongExtra("ARG_MODULE_ID", 0));
            if (rows.get(i).equals("Profile")) {
                assertEquals("alice", intent.getStringExtra("ARG_USER_NAME"));
                assertEquals("101", intent.getStringExtra("ARG_USER_ID"));
            }
        }
    }

    @Test
    public void signOutAsksFirstThenSignsOutEverywhere() throws Exception {
        storeCredentials("alice", "wonderland");
        MainActivity activity = startMain();
        // Signing in at start opens exactly one session on the test server.
        assertEquals(1, server.sessionCount());

        tap(activity.findViewById(R.id.card_account), "Sign out");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The negative button cancels, so the cards and the stored user name must stay as they
        // were.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Running the posted work first means any reaction to the cancel would already show.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(SIGNED_IN, cards(activity));
        assertEquals("alice", app.preferences.getUserName(app.forumManager.getAccount(1)));

        tap(activity.findViewById(R.id.card_account), "Sign out");
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Confirming must sign out on the server, clear the local session and remove both stored
        // values.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> cards(activity).equals(SIGNED_OUT));
        assertEquals(0, server.sessionCount());
        assertFalse(app.forumManager.hasSession());
        assertNull(app.preferences.getUserName(app.forumManager.getAccount(1)));
        assertNull(app.preferences.getPassword(app.forumManager.getAccount(1)));

        // In another host the screen reloads itself.
        storeCredentials("alice", "wonderland");
        // A plain activity with no reload method hosts the browse fragment directly, with the
        // module id under the key that fragment reads.
        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        Fragment browse = new ForumBrowseFragment();
        Bundle args = new Bundle();
        args.putLong("ModuleId", 1);
        browse.setArguments(args);
        // commitNow adds the fragment at once, so its views exist before the wait starts.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, browse).commitNow();
        waitFor(() -> texts(host.findViewById(android.R.id.content)).equals(SIGNED_IN));
        tap(host.findViewById(R.id.card_account), "Sign out");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> texts(host.findViewById(android.R.id.content)).equals(SIGNED_OUT));
        // The server session is closed in this host too, even though no activity reloads the
        // module.
        assertEquals(0, server.sessionCount());
    }
}
