package almerix.lib.sports.dispatch.network;

import almerix.lib.delivery.core.server.ServerEndPoint;

/**
 * Lets an endpoint connect only when it carries its scope and username.
 */
public class FeedAccessChecker {
    public boolean canConnect(ServerEndPoint ep) {
        return ep.getData("scope") instanceof String && ep.getData("username") instanceof String;
    }
}
