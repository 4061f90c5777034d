/*
 * Holds one conversation as the server lists it; any field the server leaves out is null.
 */
package app.core.model.forum;

import java.util.Date;
import java.util.HashMap;

public class Conversation {
    public String id;
    public String title;
    public String author;
    public Date date;
    /**
     * The server's struct, keyed by user name; each value a HashMap with "username" (byte[]) and
     * "icon_url".
     */
    public HashMap<String, Object> participants;
}
