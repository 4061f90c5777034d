/*
 * Sends every server call through one helper that casts the answer to a map. toResult then turns
 * its result and message keys into a ServiceResult, which each public method fills with its own
 * data. One session string serves all accounts: signIn sets it, resetSession clears it, and the
 * other calls send it. Every call blocks on the network, so the activities make them from a
 * BackgroundTask. getAccount is synchronized because the account map is a plain HashMap.
 */
package app.core.service;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.client.XmlRpcClient;
import org.apache.xmlrpc.client.XmlRpcClientConfigImpl;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import app.core.model.forum.Account;
import app.core.model.forum.Conversation;
import app.core.model.forum.ConversationPage;
import app.core.model.forum.User;
import app.core.service.result.ServiceResult;
import app.core.util.ErrorLogger;

/**
 * Talks XML-RPC to the forum server at the forum address setting. Holds one Account per module
 * and the session that the server opened at sign-in. Every answer of the server is a struct with
 * "result" (boolean) and, when it refuses, "message".
 */
public class ForumManager {
    /**
     * Reused for every call; its config is set once in the constructor.
     */
    private final XmlRpcClient client = new XmlRpcClient();
    /**
     * Keyed by module id; an entry is created on first request and never removed.
     */
    private final Map<Long, Account> accounts = new HashMap<>();
    /**
     * volatile since background tasks write it and other threads read it; null means no session.
     */
    private volatile String session;

    public ForumManager(String address) {
        XmlRpcClientConfigImpl config = new XmlRpcClientConfigImpl();
        try {
            config.setServerURL(new URL(address));
        } catch (MalformedURLException ex) {
            // The application builds this in onCreate, so a bad address stops the app at start.
            throw new IllegalArgumentException(address, ex);
        }
        client.setConfig(config);
    }

    public synchronized Account getAccount(long moduleId) {
        // Always the same instance per id, so screens that change account fields see each other's
        // changes.
        return accounts.computeIfAbsent(moduleId, Account::new);
    }

    public void loadConfig(long moduleId) throws XmlRpcException {
        // The whole answer struct, result key included, becomes the config and replaces any
        // earlier one.
        getAccount(moduleId).config = call("getConfig");
    }

    public boolean hasSession() {
        return session != null;
    }

    /**
     * Opens a session when the server accepts the user name and password; none otherwise.
     */
    public ServiceResult<Void> signIn(String userName, String password) throws XmlRpcException {
        // orEmpty sends an empty string in place of null, since plain XML-RPC has no null value.
        Map<String, Object> answer = call("signIn", orEmpty(userName), orEmpty(password));
        ServiceResult<Void> result = toResult(answer);
        if (result.success) {
            // A refused sign-in leaves any earlier session as it was.
            session = (String) answer.get("session");
        }
        return result;
    }

    /**
     * Fills the account's user from the session, or leaves it null without one.
     */
    public void loadUser(long moduleId) throws XmlRpcException {
        // Starting from null makes both a missing session and a refused answer sign the account
        // out.
        User user = null;
        if (session != null) {
            Map<String, Object> answer = call("getUser", session);
            if (toResult(answer).success) {
                user = new User();
                user.userName = (String) answer.get("user_name");
                user.userId = (String) answer.get("user_id");
                user.avatarUrl = (String) answer.get("avatar_url");
            }
        }
        getAccount(moduleId).user = user;
    }

    /**
     * True when the server signed the session out.
     */
    public boolean signOut(long moduleId) {
        try {
            // Without a session it returns false and makes no call. The local session is kept even
            // after the server signs out, and only resetSession clears it.
            return session != null && toResult(call("signOut", session)).success;
        } catch (XmlRpcException ex) {
            ErrorLogger.log(ex);
            // Transport and fault errors are logged and read as not signed out, so callers see one
            // boolean.
            return false;
        }
    }

    public void resetSession() {
        session = null;
    }

    /**
     * The signed-in user's conversations on page pageIndex (counted from 0), newest first.
     */
    @SuppressWarnings("unchecked")
    public ServiceResult<ConversationPage> getConversations(long moduleId, int pageIndex, int pageSize) throws XmlRpcException {
        // Bounds are inclusive: page 2 of size 20 asks for items 40 to 59.
        int start = pageIndex * pageSize;
        // Without a session an empty string goes out, and the test shows the server refusing with
        // its own message.
        Map<String, Object> answer = call("getConversations", orEmpty(session), start, start + pageSize - 1);
        ServiceResult<ConversationPage> result = toResult(answer);
        if (result.success) {
            result.data = new ConversationPage();
            // XML-RPC arrays arrive as Object[] and structs as maps, hence the casts; a successful
            // answer must include the list, or the loop throws.
            for (Object item : (Object[]) answer.get("conversations")) {
                Map<String, Object> fields = (Map<String, Object>) item;
                Conversation conversation = new Conversation();
                conversation.id = (String) fields.get("id");
                conversation.title = (String) fields.get("title");
                conversation.author = (String) fields.get("author");
                // XML-RPC dateTime values arrive as java.util.Date.
                conversation.date = (Date) fields.get("date");
                conversation.participants = (HashMap<String, Object>) fields.get("participants");
                result.data.conversations.add(conversation);
            }
        }
        return result;
    }

    /**
     * Sends a new conversation from the signed-in user; data is the new conversation's id.
     */
    public ServiceResult<String> newConversation(long moduleId, String[] recipients, String subject, String body) throws XmlRpcException {
        Map<String, Object> answer = call("newConversation", orEmpty(session), recipients, subject, body);
        ServiceResult<String> result = toResult(answer);
        // Read whether or not the send succeeded, so callers check success before using data.
        result.data = (String) answer.get("conversation_id");
        return result;
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> call(String method, Object... params) throws XmlRpcException {
        // Faults and transport failures surface as XmlRpcException, and an answer that is not a
        // struct fails this cast.
        return (Map<String, Object>) client.execute(method, params);
    }

    private static <T> ServiceResult<T> toResult(Map<String, Object> answer) {
        ServiceResult<T> result = new ServiceResult<>();
        // Only a Boolean true is success; a missing key counts as failure.
        result.success = Boolean.TRUE.equals(answer.get("result"));
        // Null when the server sends no message; the screens then show their own standard text.
        result.message = (String) answer.get("message");
        return result;
    }

    private static String orEmpty(String value) {
        return value == null ? "" : value;
    }
}
