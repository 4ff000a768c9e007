/*
 * Maps each endpoint, by its id, to the names of its streams. add creates the set on first use.
 * remove drops the endpoint's entry once its last stream goes, so only endpoints that still hold a
 * stream have a key.
 */
package almerix.lib.sports.dispatch.network;

import com.google.inject.Singleton;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import almerix.lib.delivery.api.IEndPoint;
import almerix.lib.sports.dispatch.EPDispatcherException;

/**
 * The streams each endpoint is subscribed to.
 */
@Singleton
public class FeedSubscriptions {
    final Map<SocketIdentity, Set<String>> streams = new HashMap<>();

    public void add(IEndPoint ep, String stream) {
        streams.computeIfAbsent(new SocketIdentity(ep), k -> new HashSet<>()).add(stream);
    }

    public void remove(IEndPoint ep, String stream) throws EPDispatcherException {
        final SocketIdentity id = new SocketIdentity(ep);
        final Set<String> epStreams = streams.get(id);
        // Throws both when the endpoint has no entry and when its set lacks this stream.
        if (epStreams == null || !epStreams.remove(stream)) {
            throw new EPDispatcherException("Endpoint " + ep.getId() + " is not subscribed to " + stream);
        }
        if (epStreams.isEmpty()) {
            streams.remove(id);
        }
    }
}
