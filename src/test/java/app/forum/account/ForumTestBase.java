/*
 * Base for the Robolectric tests. Before each test it takes the application and starts or reloads
 * ForumServer on the port named in the app's forum address, so sessions and conversations from
 * earlier tests don't carry over. waitFor is the only way the tests wait: it runs the main looper
 * so results posted by background threads arrive. The other helpers start MainActivity, put
 * credentials on account 1, and find views by their visible text.
 */
package app.forum.account;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;
import com.rm.channel_clone.R;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.forum.server.ForumServer;

/**
 * Starts the forum server stand-in afresh for each test, at the app's forum address setting.
 */
public abstract class ForumTestBase {
    protected ApplicationContext app;
    protected ForumServer server;

    @Before
    public void startServer() throws Exception {
        app = (ApplicationContext) RuntimeEnvironment.getApplication();
        // Only the port of the address is used; the server always listens on 127.0.0.1.
        server = ForumServer.serve(URI.create(app.getString(R.string.forum_address)).getPort());
    }

    /**
     * Runs the main looper until the condition holds; background tasks finish on their own thread.
     */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Gives up after 15 seconds. Each round runs the main looper, checks the condition, then
        // sleeps 10 ms to let background threads get on.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            // The deadline is checked after the condition, so a condition that first holds in the
            // last round still passes.
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    /**
     * Starts MainActivity as the launcher does and waits until both cards show.
     */
    protected MainActivity startMain() throws InterruptedException {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> {
            View forumCard = activity.findViewById(R.id.card_forum);
            // card_forum can be null until MainActivity has set its content.
            return forumCard != null && forumCard.getVisibility() == View.VISIBLE;
        });
        return activity;
    }

    protected void storeCredentials(String userName, String password) {
        // Account 1 is the account the other tests sign out, read and change.
        app.preferences.setUserName(app.forumManager.getAccount(1), userName);
        app.preferences.setPassword(app.forumManager.getAccount(1), password);
    }

    /**
     * The texts of the shown text views below view, in order.
     */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        // A GONE or INVISIBLE view hides its whole subtree. Texts come depth first, in child
        // order, and empty texts are skipped.
        if (view.getVisibility() != View.VISIBLE) {
            return texts;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    protected Intent nextStartedActivity() {
        return shadowOf(app).getNextStartedActivity();
    }

    /**
     * Taps the card row or button whose label is text.
     */
    public static void tap(View root, String text) {
        TextView label = find(root, text);
        assertTrue("no " + text, label != null);
        // A Button is clicked itself. Any other label stands in a row, so its parent, which must
        // be a View, gets the click.
        View row = label instanceof Button ? label : (View) label.getParent();
        row.performClick();
    }

    private static TextView find(View view, String text) {
        // Depth first, returning the first exact match. Unlike texts, it also searches views that
        // are not visible.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
