/*
 * Holds one module's id, the server's feature map and the signed-in user, with each feature check
 * reading one key of that map.
 */
package app.core.model.forum;

import java.util.Map;

/**
 * One forum module's account: the forum's config (which features are on) and the signed-in user.
 */
public class Account {
    public final long moduleId;
    /**
     * Null until the config is loaded, and every feature reads as off until then.
     */
    public Map<String, Object> config;
    /**
     * Null means signed out; isSignedIn looks at nothing else.
     */
    public User user;

    public Account(long moduleId) {
        this.moduleId = moduleId;
    }

    public boolean isSignedIn() {
        return user != null;
    }

    public boolean isGuestSearchEnabled() {
        return isEnabled("guest_search");
    }

    public boolean isSignUpEnabled() {
        return isEnabled("sign_up");
    }

    public boolean isMessageEnabled() {
        return isEnabled("messages");
    }

    public boolean isConversationEnabled() {
        return isEnabled("conversations");
    }

    public boolean isPeopleEnabled() {
        return isEnabled("people");
    }

    public boolean isStatisticsEnabled() {
        return isEnabled("statistics");
    }

    private boolean isEnabled(String feature) {
        // Only a Boolean true counts: a null map, a missing key, or a value such as the string
        // "true" or the number 1 all give false.
        return config != null && Boolean.TRUE.equals(config.get(feature));
    }
}
