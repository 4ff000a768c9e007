/*
 * Immutable key made of a scope and a username, whose equality and hash cover both parts.
 */
package almerix.lib.sports.dispatch.network;

import java.util.Objects;

/**
 * A username within a scope; SocketCounter keeps each one's sockets.
 */
public class ScopedUser {
    private final String scope;
    private final String username;

    public ScopedUser(String scope, String username) {
        this.scope = scope;
        this.username = username;
    }

    public String getScope() {
        return scope;
    }

    public String getUsername() {
        return username;
    }

    @Override
    public boolean equals(Object o) {
        // Objects.equals lets null parts match, so two users in the same scope with a null
        // username are equal.
        return o instanceof ScopedUser && Objects.equals(scope, ((ScopedUser) o).scope)
                && Objects.equals(username, ((ScopedUser) o).username);
    }

    @Override
    public int hashCode() {
        return Objects.hash(scope, username);
    }

    @Override
    public String toString() {
        // Prints as scope/username, e.g. demo/alice.
        return scope + "/" + username;
    }
}
