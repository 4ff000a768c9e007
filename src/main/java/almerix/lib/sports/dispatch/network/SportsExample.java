/*
 * Starts the engine from the settings file named by args[0]. It then takes one socket, demo/alice,
 * through authentication, two registrations and disconnection, printing the advertisements, each
 * registration's answer and the socket count before and after disconnection.
 */
package almerix.lib.sports.dispatch.network;

import com.google.inject.Guice;
import com.google.inject.Injector;

import java.io.File;
import java.util.concurrent.ScheduledExecutorService;

import almerix.lib.delivery.core.server.ServerEndPoint;

/**
 * Plays the delivery service's part for one client socket. Argument: the settings file.
 */
public class SportsExample {
    public static void main(String[] args) throws Exception {
        final Injector injector = Guice.createInjector(new SportsModule(new File(args[0])));
        final SportsProcessingEngine engine = injector.getInstance(SportsProcessingEngine.class);
        final SocketCounter counter = injector.getInstance(SocketCounter.class);
        engine.onStartUp();
        System.out.println("advertisements: " + engine.getAdvertiser().getAdvertisements());

        final ServerEndPoint socket = new ServerEndPoint("socket-1");
        socket.setData("scope", "demo");
        socket.setData("username", "alice");
        engine.endPointAuthenticated(socket);
        System.out.println("register scores: " + engine.streamRegistrationRequest(socket, "scores"));
        // Expected false unless the stream config folder holds odds.json.
        System.out.println("register odds (no config): " + engine.streamRegistrationRequest(socket, "odds"));
        System.out.println("sockets of demo/alice: " + counter.count("demo", "alice").toCompletableFuture().get());

        engine.endPointDiscontinued(socket);
        System.out.println("after discontinue: " + counter.count("demo", "alice").toCompletableFuture().get());
        // Stops the single-thread executor, whose non-daemon thread would otherwise keep the JVM
        // running once a task has been scheduled on it.
        injector.getInstance(ScheduledExecutorService.class).shutdownNow();
    }
}
