package almerix.lib.sports.dispatch.network;

import almerix.lib.delivery.api.IEndPoint;

/**
 * An endpoint known by its id; the id is also its key in session storage.
 */
public class SocketIdentity {
    private final String id;

    public SocketIdentity(IEndPoint endPoint) {
        this.id = endPoint.getId();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof SocketIdentity && id.equals(((SocketIdentity) o).id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public String toString() {
        return id;
    }
}
