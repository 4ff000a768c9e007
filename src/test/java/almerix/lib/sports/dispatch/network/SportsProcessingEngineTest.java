/*
 * Drives SportsProcessingEngine through a Guice injector built by SportsModule over a settings
 * file written to a temp folder. start() writes that file and the stream configs and runs
 * onStartUp, and socket() builds endpoints in scope "sc". The tests cover advertising at start-up
 * and in relay mode, when a registration is accepted, de-registration, disconnection, and how
 * SocketCounter.update() repairs its storage.
 */
package almerix.lib.sports.dispatch.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.inject.Guice;
import com.google.inject.Injector;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ScheduledExecutorService;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import almerix.lib.delivery.core.server.ServerEndPoint;
import almerix.lib.delivery.module.subscriber.StreamId;
import almerix.lib.delivery.module.subscriber.events.ConsumptionErrorEvent;
import almerix.lib.delivery.module.subscriber.events.ConsumptionStartEvent;
import almerix.lib.session.AsyncSessionAccessor;

import static almerix.lib.sports.core.SportsFeedMessageGroup.ID;

class SportsProcessingEngineTest {
    /**
     * JUnit gives each test a fresh folder; it holds settings.json and the stream configs, and
     * streamConfigDir points at it.
     */
    @TempDir
    Path dir;
    /**
     * Every injector a test builds, so that stop() can shut down each one's executor; the start-up
     * test builds three.
     */
    final List<Injector> injectors = new ArrayList<>();
    Injector injector;

    /** Starts the engine on a settings file holding the given keys, with configs for "scores" and "fixtures". */
    SportsProcessingEngine start(String settings) throws IOException {
        // Only scores and fixtures get a config file, so registering any other stream, such as
        // odds, is expected to fail.
        Files.writeString(dir.resolve("scores.json"), "{}");
        Files.writeString(dir.resolve("fixtures.json"), "{}");
        final Path file = dir.resolve("settings.json");
        // The fixed keys come first and the caller's keys follow a comma, so settings must be one
        // or more JSON members; level 3 is the level later expected in the advertisements.
        Files.writeString(file, "{\"sessionName\":\"test\",\"socketMemoTtlS\":60,\"level\":3,\"streamConfigDir\":\""
                + dir + "\"," + settings + "}");
        injector = Guice.createInjector(new SportsModule(file.toFile()));
        injectors.add(injector);
        final SportsProcessingEngine engine = injector.getInstance(SportsProcessingEngine.class);
        engine.onStartUp();
        return engine;
    }

    /**
     * Builds an endpoint in scope sc that has not been authenticated; a null username makes
     * getData return null, which FeedAccessChecker's instanceof test rejects.
     */
    static ServerEndPoint socket(String id, String username) {
        final ServerEndPoint socket = new ServerEndPoint(id);
        socket.setData("scope", "sc");
        socket.setData("username", username);
        return socket;
    }

    static ServerEndPoint authenticated(SportsProcessingEngine engine, String id, String username) {
        final ServerEndPoint socket = socket(id, username);
        engine.endPointAuthenticated(socket);
        return socket;
    }

    int count(String username) {
        return injector.getInstance(SocketCounter.class).count("sc", username).toCompletableFuture().join();
    }

    @AfterEach
    void stop() {
        // Shuts down each injector's scheduled executor so that tasks scheduled during start-up do
        // not outlive the test.
        injectors.forEach(i -> i.getInstance(ScheduledExecutorService.class).shutdownNow());
    }

    /**
     * With ID 12, the aggregated name wins: only 12/all is advertised at level 3, though streams
     * lists scores. Without that name, each listed stream is advertised, odds included, though it
     * has no config file. With neither, nothing is advertised.
     */
    @Test
    void startUpAdvertisesAggregatedNameElseStreamsElseRelays() throws IOException {
        SportsProcessingEngine engine = start("\"inConfig\":{\"ttlConfig\":30,\"excludeRateId\":true},"
                + "\"aggregatedStreamName\":\"all\",\"streams\":[\"scores\"]");
        assertEquals(Map.of(ID + "/all", 3), engine.getAdvertiser().getAdvertisements());
        assertEquals(30, engine.inProcessor.getRecycleBin().getTtlConfig());
        assertTrue(engine.inEventHandler.isRateIdExcluded());

        engine = start("\"inConfig\":{},\"streams\":[\"scores\",\"odds\"]");
        assertEquals(Map.of(ID + "/scores", 3, ID + "/odds", 3), engine.getAdvertiser().getAdvertisements());
        assertFalse(engine.inEventHandler.isRateIdExcluded());

        assertTrue(start("\"inConfig\":{}").getAdvertiser().getAdvertisements().isEmpty());
    }

    /**
     * Consumption of 12/live and 13/other re-advertises only this group's stream, at level 2
     * rather than the configured 3; an error event for the same list withdraws it.
     */
    @Test
    void relayModeReAdvertisesThisGroupsConsumedStreams() throws IOException {
        final SportsProcessingEngine engine = start("\"inConfig\":{}");
        final List<StreamId> streams = List.of(new StreamId(ID, "live"), new StreamId(ID + 1, "other"));
        engine.getSubscriber().deliver(new ConsumptionStartEvent(streams));
        assertEquals(Map.of(ID + "/live", 2), engine.getAdvertiser().getAdvertisements());
        engine.getSubscriber().deliver(new ConsumptionErrorEvent(streams));
        assertTrue(engine.getAdvertiser().getAdvertisements().isEmpty());
    }

    /**
     * s1 passes every check and is counted and subscribed once. odds lacks a config file, s2 has a
     * null username, s3 was never authenticated and s4 was discontinued, so each is refused; only
     * s1 ends up subscribed.
     */
    @Test
    void registrationIsAcceptedOnlyFromAuthenticatedConnectedSocketsWithAccessAndStreamConfig() throws IOException {
        final SportsProcessingEngine engine = start("\"inConfig\":{}");
        final SocketCounter counter = injector.getInstance(SocketCounter.class);
        final ServerEndPoint socket = authenticated(engine, "s1", "u");
        assertTrue(engine.streamRegistrationRequest(socket, "scores"));
        assertEquals(1, count("u"));
        assertTrue(counter.hasSocket("sc", "u", socket));
        assertEquals(Set.of("scores"), engine.subscriptions.streams.get(new SocketIdentity(socket)));

        assertFalse(engine.streamRegistrationRequest(socket, "odds"));
        assertFalse(engine.streamRegistrationRequest(authenticated(engine, "s2", null), "scores"));
        assertFalse(engine.streamRegistrationRequest(socket("s3", "never"), "scores"));
        final ServerEndPoint gone = authenticated(engine, "s4", "gone");
        engine.endPointDiscontinued(gone);
        assertFalse(engine.streamRegistrationRequest(gone, "scores"));

        assertEquals(1, engine.subscriptions.streams.size());
        assertEquals(0, count("never") + count("gone"));
        assertFalse(counter.hasSocket("sc", "gone", gone));
    }

    /**
     * Answers true even for fixtures, which the socket never registered and for which
     * FeedSubscriptions.remove throws.
     */
    @Test
    void deRegistrationRemovesTheSubscriptionAndAlwaysAnswersTrue() throws IOException {
        final SportsProcessingEngine engine = start("\"inConfig\":{}");
        final ServerEndPoint socket = authenticated(engine, "s1", "u");
        engine.streamRegistrationRequest(socket, "scores");
        assertTrue(engine.streamDeRegistrationRequest(socket, "scores"));
        assertTrue(engine.subscriptions.streams.isEmpty());
        assertTrue(engine.streamDeRegistrationRequest(socket, "fixtures"));
    }

    /**
     * With two streams on one socket, disconnection must drop the whole entry and the socket's
     * count.
     */
    @Test
    void discontinuedSocketLosesItsStreamsAndIsNoLongerCounted() throws IOException {
        final SportsProcessingEngine engine = start("\"inConfig\":{}");
        final ServerEndPoint socket = authenticated(engine, "s1", "u");
        engine.streamRegistrationRequest(socket, "scores");
        engine.streamRegistrationRequest(socket, "fixtures");
        engine.endPointDiscontinued(socket);
        assertTrue(engine.subscriptions.streams.isEmpty());
        assertFalse(injector.getInstance(SocketCounter.class).hasSocket("sc", "u", socket));
        assertEquals(0, count("u"));
    }

    @Test
    void socketCounterUpdateRewritesLiveKeysAndResendsDeletes() throws IOException {
        start("\"inConfig\":{}");
        final SocketCounter counter = injector.getInstance(SocketCounter.class);
        final ServerEndPoint socket = socket("s1", "u");
        // This is the storage SocketCounter uses for sc/u, so the test can change keys behind the
        // counter's back.
        final AsyncSessionAccessor storage = counter.getSessionFor("sc", "u").toCompletableFuture().join();
        counter.add("sc", "u", socket);
        // Deletes key s1 directly; update() is expected to write it again because the counter
        // still holds the socket.
        storage.remove("s1");
        counter.update().toCompletableFuture().join();
        assertEquals(1, count("u"));

        counter.remove("sc", "u", socket);
        // Puts s1 back with a 60 s TTL after the counter dropped the socket; update() is expected
        // to delete it again.
        storage.write("s1", "", 60);
        counter.update().toCompletableFuture().join();
        assertEquals(0, count("u"));

        // Sockets come and go on another thread while update() runs.
        final Thread churn = new Thread(() -> {
            // 20000 add/remove pairs spread over usernames u0 to u19 (i % 20), each with a new
            // socket id, c0 to c19999.
            for (int i = 0; i < 20000; i++) {
                counter.add("sc", "u" + i % 20, socket("c" + i, "u"));
                counter.remove("sc", "u" + i % 20, socket("c" + i, "u"));
            }
        });
        churn.start();
        // update() runs again and again while the other thread changes the counter. Its stages are
        // never joined, so only an exception thrown by update() itself, or a hang, fails the test.
        while (churn.isAlive()) {
            counter.update();
        }
    }
}
