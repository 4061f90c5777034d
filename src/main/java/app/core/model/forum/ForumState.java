/*
 * Holds the conversation last picked, shared through the application object.
 */
package app.core.model.forum;

/**
 * What the forum screens share while the app runs.
 */
public class ForumState {
    public Conversation currentConversation;
}
