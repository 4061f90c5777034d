/*
 * Holds the signed-in user's name, id and avatar address, as the server returns them.
 */
package app.core.model.forum;

public class User {
    public String userName;
    public String userId;
    public String avatarUrl;
}
