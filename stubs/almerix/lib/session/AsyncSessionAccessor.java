// Stand-in for the shared session storage's key access (outside code, not available here): an
// in-memory key space whose keys expire ttlS seconds after they were last written.
package almerix.lib.session;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

public class AsyncSessionAccessor {
    /** Expiry time in milliseconds of each key. Values are not kept: no caller reads them. */
    private final Map<String, Long> expiries = new ConcurrentHashMap<>();

    public CompletionStage<Boolean> write(String key, String value, int ttlS) {
        expiries.put(key, System.currentTimeMillis() + ttlS * 1000L);
        return CompletableFuture.completedFuture(true);
    }

    /** True when a live key was removed. */
    public CompletionStage<Boolean> remove(String key) {
        final Long expiry = expiries.remove(key);
        return CompletableFuture.completedFuture(expiry != null && expiry > System.currentTimeMillis());
    }

    public CompletionStage<List<String>> getKeys(String regex) {
        final long now = System.currentTimeMillis();
        expiries.values().removeIf(expiry -> expiry <= now);
        return CompletableFuture.completedFuture(expiries.keySet().stream()
                .filter(key -> key.matches(regex))
                .collect(Collectors.toList()));
    }
}
