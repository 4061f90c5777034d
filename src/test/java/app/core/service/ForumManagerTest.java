/*
 * Calls the app's ForumManager directly and checks that refusals carry the server's message. A
 * refused sign-in must leave no session, no user and no successful later call.
 */
package app.core.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.core.model.forum.ConversationPage;
import app.core.service.result.ServiceResult;
import app.forum.account.ForumTestBase;

@RunWith(RobolectricTestRunner.class)
public class ForumManagerTest extends ForumTestBase {
    @Test
    public void aRefusedSignInLeavesNoSessionNoUserAndRefusedCallsTheServersMessage() throws Exception {
        ForumManager forum = app.forumManager;
        // An empty password goes to the server as given, and the server refuses it.
        ServiceResult<Void> signIn = forum.signIn("alice", "");
        assertFalse(signIn.success);
        assertEquals("Please enter your user name and password.", signIn.message);
        assertFalse(forum.hasSession());
        // With no session, loadUser makes no call and sets the user to null.
        forum.loadUser(1);
        assertNull(forum.getAccount(1).user);

        ServiceResult<ConversationPage> page = forum.getConversations(1, 0, 20);
        assertFalse(page.success);
        assertEquals("Please sign in.", page.message);
        // Without a session, signOut is false with no server call.
        assertFalse(forum.signOut(1));
    }

    @Test
    public void aNewConversationToAnUnknownUserIsRefusedWithTheServersMessage() throws Exception {
        ForumManager forum = app.forumManager;
        // The sign-in result is not checked, so the refusal below must come from the recipients.
        forum.signIn("alice", "wonderland");
        ServiceResult<String> sent = forum.newConversation(1, new String[] { "bob", "zoe" }, "Hello", "Hi");
        assertFalse(sent.success);
        // The message names the recipient the server did not know.
        assertEquals("Unknown user: zoe", sent.message);
    }
}
