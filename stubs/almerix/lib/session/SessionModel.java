// Stand-in for the shared session storage's model (outside code, not available here): in memory.
package almerix.lib.session;

import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ConcurrentHashMap;

import almerix.lib.session.datastructure.AccessorSpecification;

public class SessionModel {
    private final Map<AccessorSpecification, AsyncSessionAccessor> accessors = new ConcurrentHashMap<>();

    public CompletionStage<AsyncSessionAccessor> getAccessor(AccessorSpecification spec) {
        return CompletableFuture.completedFuture(accessors.computeIfAbsent(spec, k -> new AsyncSessionAccessor()));
    }
}
