/*
 * Holds one page of conversations in server order, starting empty rather than null.
 */
package app.core.model.forum;

import java.util.ArrayList;
import java.util.List;

public class ConversationPage {
    public List<Conversation> conversations = new ArrayList<>();
}
