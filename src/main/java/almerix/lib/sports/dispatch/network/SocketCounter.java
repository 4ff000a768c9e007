/*
 * Tracks which sockets each scoped user holds on this process and mirrors them into a session
 * store as one key per socket, so that count can report how many socket keys a user has. add and
 * remove change the in-memory sets at once and issue a single write or delete, each failed after
 * seven seconds if still pending. update is started by the constructor and rescheduled after each
 * pass. Each pass rewrites every local socket key to renew its TTL and repeats the deletions
 * queued in removedSockets. The synchronized methods share localSockets and the removal queue.
 */
package almerix.lib.sports.dispatch.network;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Function;
import java.util.stream.Collectors;

import almerix.lib.delivery.api.IEndPoint;
import almerix.lib.session.AsyncSessionAccessor;
import almerix.lib.session.SessionModel;
import almerix.lib.session.SessionModelFactory;
import almerix.lib.session.datastructure.AccessorSpecification;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class SocketCounter {
    final SessionModel storage;
    /**
     * Lifetime in seconds given to each socket key on every write; it also sets the refresh period
     * used by scheduleNextUpdate.
     */
    final int ttlS;
    /**
     * Sockets known on this process per user; a plain HashMap, so it is only touched inside
     * synchronized methods, and a user is dropped once their last socket is removed.
     */
    final Map<ScopedUser, Set<SocketIdentity>> localSockets;
    /**
     * Sockets removed since the last update pass; update deletes their keys again and then clears
     * the map, while add takes a socket back out so a reconnect is not deleted.
     */
    final Map<ScopedUser, Set<SocketIdentity>> removedSockets;
    final ScheduledExecutorService executor;

    /**
     * Seconds allowed for a single write or delete, and for a whole update pass, before its future
     * is failed with TimeoutException.
     */
    static final int UPDATE_TIMEOUT_S = 7;

    static final Logger log = LoggerFactory.getLogger(SocketCounter.class);

    @Inject
    public SocketCounter(SessionModelFactory modelFactory,
                         SportsConfig config,
                         ScheduledExecutorService executor) {
        this.storage = modelFactory.getSessionModel(config.getSessionName());
        this.ttlS = config.getSocketMemoTtlS();
        this.localSockets = new HashMap<>();
        this.removedSockets = new ConcurrentHashMap<>();
        this.executor = executor;
        // Starts the refresh loop; every pass schedules the next, so this one submit keeps it
        // running.
        executor.submit(this::update);
    }

    public synchronized boolean hasSocket(String scope, String username, IEndPoint socket) {
        final ScopedUser user = new ScopedUser(scope, username);
        if (localSockets.containsKey(user)) {
            final SocketIdentity id = new SocketIdentity(socket);
            return localSockets.get(user).contains(id);
        }
        return false;
    }

    public synchronized void add(String scope, String username, IEndPoint socket) {
        final ScopedUser user = new ScopedUser(scope, username);
        final SocketIdentity id = new SocketIdentity(socket);
        localSockets.computeIfAbsent(user, k -> new HashSet<>()).add(id);
        // Cancels any pending deletion of this socket so the next update pass does not remove the
        // key just written.
        final Set<SocketIdentity> exSockets = removedSockets.get(user);
        if (exSockets != null) {
            exSockets.remove(id);
        }
        final CompletionStage<AsyncSessionAccessor> session = getSessionFor(scope, username);
        final CompletableFuture<Boolean> writeFuture = upsertUserSocket(session, id);
        // Failures are only logged; the socket stays in localSockets, so the next update pass
        // writes its key again.
        writeFuture.exceptionally( exp -> {
            log.error("Error while adding user {} {} ", scope, user, exp);
            return false;
        });
        // Fails the write if it is still pending after seven seconds; completeExceptionally has no
        // effect once the future has already completed.
        executor.schedule(() -> writeFuture.completeExceptionally(new TimeoutException()), UPDATE_TIMEOUT_S, TimeUnit.SECONDS);
    }

    public synchronized void remove(String scope, String username, IEndPoint socket) {
        final ScopedUser user = new ScopedUser(scope, username);
        final SocketIdentity id = new SocketIdentity(socket);
        // Returning null drops the user entry when its set becomes empty, so update never iterates
        // users without sockets.
        localSockets.computeIfPresent(user, (u, sockets) -> {
            sockets.remove(id);
            if (sockets.isEmpty()) {
                return null;
            }
            return sockets;
        });

        // Queues the socket so the next update pass repeats this delete, covering a delete that
        // fails or times out here.
        removedSockets.computeIfAbsent(user, k -> new HashSet<>()).add(id);

        final CompletionStage<AsyncSessionAccessor> session = getSessionFor(scope, username);
        final CompletableFuture<Boolean> removeFuture = removeUserSocket(session, id);
        removeFuture.exceptionally( exp -> {
            log.error("Error while removing user {} {} ", scope, user, exp);
            return false;
        });
        executor.schedule(() -> removeFuture.completeExceptionally(new TimeoutException()), UPDATE_TIMEOUT_S, TimeUnit.SECONDS);
    }

    /**
     * Reads the store rather than localSockets: every key in the user's accessor is counted, that
     * is each socket key written and not yet removed or expired.
     */
    public CompletionStage<Integer> count(String scope, String username) {
        return getSessionFor(scope, username)
                .thenCompose(session -> session.getKeys(".*"))
                .thenApply(List::size);
    }

    synchronized CompletionStage<Void> update() {
        final List<CompletableFuture<Void>> upsertActions = localSockets.entrySet().stream()
                .map(entry -> upsertUser(entry.getKey().getScope(), entry.getKey().getUsername(), entry.getValue()))
                .collect(Collectors.toList());
        final List<CompletableFuture<Void>> deleteActions = removedSockets.entrySet().stream()
                .map(entry -> removeUser(entry.getKey().getScope(), entry.getKey().getUsername(), entry.getValue()))
                .collect(Collectors.toList());
        // Cleared right after the deletes are issued, so each queued socket gets exactly one
        // repeated delete whatever its outcome.
        removedSockets.clear();

        final List<CompletableFuture<Void>> writeActions = new ArrayList<>(upsertActions);
        writeActions.addAll(deleteActions);

        final CompletionStage<Void> whenWritten = within(waitForAll(writeActions),
                Duration.ofSeconds(UPDATE_TIMEOUT_S));
        // Any failure or the timeout is mapped to null so scheduleNextUpdate still runs and the
        // loop never stops.
        return whenWritten
                .exceptionally((e) -> null)
                .thenApply(this::scheduleNextUpdate);
    }

    <T> CompletionStage<T> within(CompletionStage<T> future, Duration duration) {
        final CompletionStage<T> timeout = failAfter(duration);
        // Whichever stage finishes first settles the result; if the timer wins, the stage fails
        // with TimeoutException while the original future keeps running.
        return future.applyToEither(timeout, Function.identity());
    }

    <T> CompletionStage<T> failAfter(Duration duration) {
        final CompletableFuture<T> promise = new CompletableFuture<>();
        // The lambda returns a value, so schedule takes it as a Callable; the promise can only
        // ever complete exceptionally.
        executor.schedule(() -> {
            final TimeoutException ex = new TimeoutException("Timeout after " + duration);
            return promise.completeExceptionally(ex);
        }, duration.toMillis(), TimeUnit.MILLISECONDS);
        return promise;
    }

    /**
     * All writes share one accessor stage for the user; the result completes when every socket
     * write has finished and fails if any write failed.
     */
    CompletableFuture<Void> upsertUser(String scope, String username, Set<SocketIdentity> sockets) {
        final CompletionStage<AsyncSessionAccessor> session = getSessionFor(scope, username);
        final List<CompletableFuture<Boolean>> socketFutures = sockets.stream()
                .map(sock -> upsertUserSocket(session, sock))
                .collect(Collectors.toList());
        return waitForAll(socketFutures);
    }

    CompletableFuture<Boolean> upsertUserSocket(CompletionStage<AsyncSessionAccessor> sessionStage, SocketIdentity socket) {
        // The socket identity string is the key and the value is empty, so only the key's presence
        // and its TTL carry information.
        return sessionStage.thenCompose(session -> session.write(socket.toString(), "", ttlS))
                .toCompletableFuture();
    }

    CompletableFuture<Void> removeUser(String scope, String username, Set<SocketIdentity> sockets) {
        final CompletionStage<AsyncSessionAccessor> session = getSessionFor(scope, username);
        final List<CompletableFuture<Boolean>> socketFutures = sockets.stream()
                .map(sock -> removeUserSocket(session, sock))
                .collect(Collectors.toList());
        return waitForAll(socketFutures);
    }

    CompletableFuture<Boolean> removeUserSocket(CompletionStage<AsyncSessionAccessor> sessionStage, SocketIdentity socket) {
        return sessionStage.thenCompose(session -> session.remove(socket.toString()))
                .toCompletableFuture();
    }

    <T> CompletableFuture<Void> waitForAll(List<CompletableFuture<T>> futures) {
        // allOf with an empty array completes at once, so a user with no sockets yields an already
        // finished future.
        final CompletableFuture<?>[] futureArray = futures.toArray(new CompletableFuture[0]);
        return CompletableFuture.allOf(futureArray);
    }

    CompletionStage<AsyncSessionAccessor> getSessionFor(String scope, String username) {
        // The accessor key is built from scope and username, e.g. scope "eu" and username "bob"
        // give "_sc_eu_bob".
        return storage.getAccessor(
                new AccessorSpecification("sports_feed_pe",
                        String.format("_sc_%s_%s", scope, username)));
    }

    private Void scheduleNextUpdate(Void result) {
        // Integer division: ttlS 60 runs the next pass 30 seconds after this one ends, refreshing
        // keys halfway through their lifetime, while ttlS 1 gives 0 and reruns at once.
        executor.schedule(this::update, ttlS/2, TimeUnit.SECONDS);
        return null;
    }
}
