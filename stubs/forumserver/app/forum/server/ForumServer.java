/*
 * Stand-in for the forum's own server, which can't be had here: a small XML-RPC server on Apache
 * XML-RPC's WebServer, on loopback. Users, passwords, feature flags and the starting conversations
 * come from forum-data.txt beside this file; sessions and new conversations are kept in memory.
 * Every answer is computed from that data and the request. Compiled as a test source root, for the
 * tests and the start.
 */
package app.forum.server;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.XmlRpcHandler;
import org.apache.xmlrpc.XmlRpcRequest;
import org.apache.xmlrpc.server.XmlRpcHandlerMapping;
import org.apache.xmlrpc.webserver.WebServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Methods: getConfig(), signIn(name, password), getUser(session), signOut(session),
 * getConversations(session, start, end) and newConversation(session, recipients, subject, body).
 * Each but getConfig answers a struct with "result" and, when it refuses, "message".
 */
public class ForumServer implements XmlRpcHandlerMapping {
    /**
     * One server per process. Its WebServer is never stopped, and later serve calls only reload
     * the data.
     */
    private static ForumServer running;

    /**
     * Feature name to Boolean, true only for "on"; getConfig sends a copy.
     */
    private final Map<String, Object> features = new HashMap<>();
    /** user name -> password, id, avatar URL */
    private final Map<String, String[]> users = new HashMap<>();
    /**
     * In data-file order; each id is the 1-based position at which the conversation was added.
     */
    private final List<Conversation> conversations = new ArrayList<>();
    /** session -> user name */
    private final Map<String, String> sessions = new HashMap<>();

    private static class Conversation {
        String id;
        Date date;
        String author;
        List<String> participants;
        String title;
    }

    /**
     * Serves the forum on 127.0.0.1 at the port, started once per process; each call starts
     * again from the data file.
     */
    public static synchronized ForumServer serve(int port) throws Exception {
        // Only the first call binds a port; a later call with another port still serves on the
        // first.
        if (running == null) {
            running = new ForumServer();
            WebServer webServer = new WebServer(port, InetAddress.getByName("127.0.0.1"));
            webServer.getXmlRpcServer().setHandlerMapping(running);
            webServer.start();
        }
        running.load();
        return running;
    }

    /**
     * The sessions open now, for checking that a sign-out reached the server.
     */
    public synchronized int sessionCount() {
        return sessions.size();
    }

    /**
     * Also clears the sessions, so a session from an earlier test is answered with "Please sign
     * in.".
     */
    private synchronized void load() throws IOException, ParseException {
        features.clear();
        users.clear();
        conversations.clear();
        sessions.clear();
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm");
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                ForumServer.class.getResourceAsStream("forum-data.txt"), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // Each line is a keyword and the rest: "feature NAME on|off", "user NAME PASSWORD
                // ID AVATAR" ("-" for no avatar, kept as ""), or "conversation DATE | AUTHOR |
                // NAMES | TITLE". Blank lines and other keywords match no branch and are skipped.
                String[] words = line.trim().split("\\s+", 2);
                if (words[0].equals("feature")) {
                    String[] feature = words[1].split("\\s+");
                    features.put(feature[0], feature[1].equals("on"));
                } else if (words[0].equals("user")) {
                    String[] user = words[1].split("\\s+");
                    users.put(user[0], new String[] { user[1], user[2], user[3].equals("-") ? "" : user[3] });
                } else if (words[0].equals("conversation")) {
                    // Fields are split on "|" with the spaces around it. Names are split on bare
                    // commas, so a space after a comma stays in the name.
                    String[] fields = words[1].split("\\s*\\|\\s*");
                    Conversation conversation = new Conversation();
                    // The third conversation line read gets id "3".
                    conversation.id = String.valueOf(conversations.size() + 1);
                    conversation.date = dateFormat.parse(fields[0]);
                    conversation.author = fields[1];
                    conversation.participants = Arrays.asList(fields[2].split(","));
                    conversation.title = fields[3];
                    conversations.add(conversation);
                }
            }
        }
    }

    @Override
    public XmlRpcHandler getHandler(String method) {
        // Every method name gets a handler; unknown names are refused only in execute. Locking on
        // this runs one request at a time and keeps requests apart from load.
        return request -> {
            synchronized (this) {
                return execute(method, request);
            }
        };
    }

    private Object execute(String method, XmlRpcRequest request) throws XmlRpcException {
        // These need no session. signOut takes the session in parameter 0 and answers true only if
        // that session was open.
        switch (method) {
        case "getConfig":
            return new HashMap<>(features);
        case "signIn":
            return signIn((String) request.getParameter(0), (String) request.getParameter(1));
        case "signOut":
            return answer(sessions.remove(request.getParameter(0)) != null, "You are not signed in.");
        }
        // Every other method takes the session in parameter 0. An unknown session is refused
        // before the method name is checked, so even a nonexistent method then gets "Please sign
        // in.".
        String userName = sessions.get(request.getParameter(0));
        if (userName == null) {
            return answer(false, "Please sign in.");
        }
        switch (method) {
        case "getUser":
            Map<String, Object> user = answer(true, null);
            user.put("user_name", userName);
            // The user array holds the password at 0, the id at 1 and the avatar URL at 2.
            user.put("user_id", users.get(userName)[1]);
            user.put("avatar_url", users.get(userName)[2]);
            return user;
        case "getConversations":
            return getConversations(userName, (Integer) request.getParameter(1), (Integer) request.getParameter(2));
        case "newConversation":
            return newConversation(userName, (Object[]) request.getParameter(1),
                    (String) request.getParameter(2), (String) request.getParameter(3));
        default:
            throw new XmlRpcException("No such method: " + method);
        }
    }

    private Map<String, Object> signIn(String userName, String password) {
        // Empty fields are refused before the name is looked up, and a wrong password gets the
        // same message as an unknown user.
        if (userName.isEmpty() || password.isEmpty()) {
            return answer(false, "Please enter your user name and password.");
        }
        String[] user = users.get(userName);
        if (user == null || !user[0].equals(password)) {
            return answer(false, "Wrong user name or password.");
        }
        // Each sign-in opens a new session, so one user can hold several at once.
        String session = UUID.randomUUID().toString();
        sessions.put(session, userName);
        Map<String, Object> answer = answer(true, null);
        answer.put("session", session);
        return answer;
    }

    /**
     * The user's conversations from index start to end (both included), newest first.
     */
    private Map<String, Object> getConversations(String userName, int start, int end) {
        // Conversations the user takes part in, newest date first. The stable sort keeps file
        // order for equal dates. Then start rows are skipped and end - start + 1 kept: with 45
        // matches, start 40 and end 59 give the last 5, and end below start gives an empty page.
        List<Map<String, Object>> page = new ArrayList<>();
        conversations.stream()
                .filter(conversation -> conversation.participants.contains(userName))
                .sorted(Comparator.comparing((Conversation conversation) -> conversation.date).reversed())
                .skip(start).limit(Math.max(0, end - start + 1))
                .forEach(conversation -> {
                    Map<String, Object> participants = new HashMap<>();
                    for (String name : conversation.participants) {
                        Map<String, Object> participant = new HashMap<>();
                        // Sent as bytes, which Apache XML-RPC encodes as base64, while the other
                        // fields go as strings.
                        participant.put("username", name.getBytes(StandardCharsets.UTF_8));
                        participant.put("icon_url", users.get(name)[2]);
                        participants.put(name, participant);
                    }
                    Map<String, Object> fields = new HashMap<>();
                    fields.put("id", conversation.id);
                    fields.put("title", conversation.title);
                    fields.put("author", conversation.author);
                    fields.put("date", conversation.date);
                    fields.put("participants", participants);
                    page.add(fields);
                });
        Map<String, Object> answer = answer(true, null);
        // An Object[] so XML-RPC sends it as an array.
        answer.put("conversations", page.toArray());
        return answer;
    }

    private Map<String, Object> newConversation(String userName, Object[] recipients, String subject, String body) {
        // Checked before any recipient is looked up; a blank subject or message is refused like an
        // empty one.
        if (recipients.length == 0 || subject.trim().isEmpty() || body.trim().isEmpty()) {
            return answer(false, "Please fill in the recipients, the subject and the message.");
        }
        Conversation conversation = new Conversation();
        conversation.participants = new ArrayList<>();
        // The sender is always the first participant. A repeated recipient, or the sender named
        // again, is added once: alice sending to bob, bob and alice gives [alice, bob].
        conversation.participants.add(userName);
        for (Object recipient : recipients) {
            if (!users.containsKey(recipient)) {
                // One unknown name refuses the whole conversation, and nothing has been stored by
                // then.
                return answer(false, "Unknown user: " + recipient);
            }
            if (!conversation.participants.contains(recipient)) {
                conversation.participants.add((String) recipient);
            }
        }
        // Nothing is ever removed, so size + 1 gives a new id. The date is now, which puts the
        // conversation first in getConversations unless a loaded one has a later date.
        conversation.id = String.valueOf(conversations.size() + 1);
        conversation.date = new Date();
        conversation.author = userName;
        conversation.title = subject;
        conversations.add(conversation);
        Map<String, Object> answer = answer(true, null);
        answer.put("conversation_id", conversation.id);
        return answer;
    }

    /**
     * "result" is always set; "message" only when the answer is a refusal.
     */
    private static Map<String, Object> answer(boolean result, String message) {
        Map<String, Object> answer = new HashMap<>();
        answer.put("result", result);
        if (!result) {
            answer.put("message", message);
        }
        return answer;
    }
}
