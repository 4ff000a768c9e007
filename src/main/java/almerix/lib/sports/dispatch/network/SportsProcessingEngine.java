/*
 * Runs the sports feed delivery engine. On startup it attaches the inbound handler and processor
 * to the subscriber and advertises streams. It also decides whether a client endpoint may register
 * for a stream: the endpoint must have authenticated (tracked in connectedSockets), have a stream
 * config and pass the access check. An accepted registration is recorded in SocketCounter under
 * the endpoint's scope and username and in FeedSubscriptions. When an endpoint is discontinued it
 * is deregistered from every stream it consumed and its socket is removed from the counter; the
 * handlers are synchronized and share connectedSockets.
 */
package almerix.lib.sports.dispatch.network;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ScheduledExecutorService;

import almerix.lib.delivery.api.IEndPoint;
import almerix.lib.delivery.api.IEndPointListener;
import almerix.lib.delivery.api.events.EPEvent;
import almerix.lib.delivery.api.messages.IMessageGroup;
import almerix.lib.delivery.core.server.ServerEndPoint;
import almerix.lib.delivery.module.subscriber.StreamId;
import almerix.lib.delivery.module.subscriber.events.ConsumptionErrorEvent;
import almerix.lib.delivery.module.subscriber.events.ConsumptionStartEvent;
import almerix.lib.sports.core.SportsFeedMessageGroup;
import almerix.lib.sports.dispatch.EPDispatcherException;
import almerix.lib.sports.receive.InEndPointEventHandler;
import almerix.lib.sports.receive.SportsFeedInConfig;
import almerix.lib.sports.receive.SportsFeedInProcessor;
import almerix.lib.sports.util.InjectLogger;
import almerix.service.delivery.AbstractProcessingEngine;
import almerix.service.delivery.IInProcessor;
import almerix.service.delivery.IOutProcessor;

import org.slf4j.Logger;

@Singleton
public class SportsProcessingEngine extends AbstractProcessingEngine {

    @InjectLogger
    Logger log ;

    final SportsFeedMessageGroup msgGroup;
    final ClientMsgHandler outProcessor;
    final SportsFeedInProcessor inProcessor;
    final ConfigLoader configLoader;
    final FeedAccessChecker accessChecker;
    final SocketCounter userSockets;
    final FeedSubscriptions subscriptions;
    final InEndPointEventHandler inEventHandler;
    final SportsConfig sportsConfig;
    /**
     * Endpoints that have authenticated and not yet been discontinued; a plain HashSet guarded by
     * the synchronized handlers.
     */
    final Set<SocketIdentity> connectedSockets;

    @Inject
    public SportsProcessingEngine(SportsFeedMessageGroup msgGroup,
                                  ClientMsgHandler outProcessor,
                                  SportsFeedInProcessor inProcessor,
                                  ConfigLoader configLoader,
                                  FeedAccessChecker accessChecker,
                                  SocketCounter userSockets,
                                  FeedSubscriptions subscriptions,
                                  InEndPointEventHandler inEventHandler,
                                  SportsConfig sportsConfig,
                                  ScheduledExecutorService executor) {
        this.msgGroup = msgGroup;
        this.outProcessor = outProcessor;
        this.inProcessor = inProcessor;
        this.configLoader = configLoader;
        this.accessChecker = accessChecker;
        this.userSockets = userSockets;
        this.subscriptions = subscriptions;
        this.inEventHandler = inEventHandler;
        this.sportsConfig = sportsConfig;
        // The recycle bin's TTL settings are applied before startTTL begins TTL verification on
        // the in-processor.
        this.inProcessor.getRecycleBin().setTtlConfig(sportsConfig.getInConfig().getTtlConfig());
        this.connectedSockets = new HashSet<>();
        startTTL(executor);
    }

    @Override
    public void onStartUp() {
        getSubscriber().attachListener(inEventHandler);
        getSubscriber().attachMessageGroupProcessor(inProcessor);
        doAdvertisement();
    }

    /**
     * Applies the exclude-rate-id option to the inbound handler when the in-config asks for it (a
     * null in-config skips this), then starts the in-processor's TTL verification on the shared
     * executor.
     */
    private void startTTL(ScheduledExecutorService ses) {
        SportsFeedInConfig inConf = sportsConfig.getInConfig();
        if (inConf != null && inConf.isExcludeRateId()){
            inEventHandler.excludeRateId();
        }
        inProcessor.startTTlVerification(ses);
    }

    /**
     * Three modes: a non-empty aggregated name is advertised alone at the configured level;
     * otherwise each configured stream is advertised at that level; with neither, the engine
     * relays, advertising streams as it begins consuming them.
     */
    private void doAdvertisement(){
        if (sportsConfig.getAggregatedStreamName() != null && !sportsConfig.getAggregatedStreamName().isEmpty()){
            log.info("Advertising aggregated stream {} level {}", sportsConfig.getAggregatedStreamName(), sportsConfig.getLevel());
            getAdvertiser().advertise(getMessageGroup().id(), sportsConfig.getAggregatedStreamName(), sportsConfig.getLevel());
        } else if(!sportsConfig.getStreams().isEmpty()){
            for (String stream: sportsConfig.getStreams()) {
                log.info("Advertising stream {} level {}", stream, sportsConfig.getLevel());
                getAdvertiser().advertise(getMessageGroup().id(), stream, sportsConfig.getLevel());
            }
        }else {
            log.info("No Aggregated Stream name or publishing stream names found. Stream based relayer setting is enabled." +
                    "Readvertising received streams with increased level");
            // Registered only in relay mode; it passes every subscriber event to reAdvertise.
            getSubscriber().attachListener(new IEndPointListener() {
                @Override
                public void onEvent(EPEvent event) {
                    reAdvertise(event);
                }
            });
        }
    }


    /**
     * Acts only on streams of this engine's message group: a consumption start advertises each of
     * them at level 2, and a consumption error withdraws the advertisement; other event types are
     * ignored.
     */
    private void reAdvertise(EPEvent event){
        if (event instanceof ConsumptionStartEvent) {
            for (StreamId streamId: ((ConsumptionStartEvent)event).getStreams()) {
                if (streamId.group == msgGroup.id()) {
                    log.info("Adding advertisement {} {} {}", streamId.group, streamId.stream, 2);
                    getAdvertiser().advertise(streamId.group, streamId.stream, 2);
                }
            }
        } else if (event instanceof ConsumptionErrorEvent) {
            for (StreamId streamId: ((ConsumptionErrorEvent)event).getStreams()) {
                if (streamId.group == msgGroup.id()) {
                    log.info("Removing advertisement {} {}", streamId.group, streamId.stream);
                    getAdvertiser().remove(streamId.group, streamId.stream);
                }
            }
        }
    }

    @Override
    synchronized protected boolean actOnStreamRegistrationRequest(IEndPoint ep, String stream) {
        try {
            // The returned config is unused; the lookup acts as a gate, and an IOException from it
            // rejects the registration.
            configLoader.findConfigFor((ServerEndPoint) ep, msgGroup.id(), stream);
        } catch (IOException e) {
            log.debug(e.getMessage() + " | " + Arrays.asList(e.getStackTrace()));
            return false;
        }

        // Registration also needs the access check and a prior authentication event; the
        // connectedSockets check keeps out sockets that never authenticated or were already
        // discontinued.
        if (!accessChecker.canConnect((ServerEndPoint) ep) || !connectedSockets.contains(new SocketIdentity(ep))) {
            return false;
        }
        ServerEndPoint socket = (ServerEndPoint) ep;
        // Scope and username are read from data stored on the endpoint; together they select the
        // user's entry in SocketCounter and its session key.
        final String scope = (String) socket.getData("scope");
        final String username = (String) socket.getData("username");
        // Called for each accepted stream, but SocketCounter stores a set per user, so a socket
        // registering several streams is counted once.
        userSockets.add(scope, username, socket);
        subscriptions.add(ep, stream);
        return true;
    }

    @Override
    synchronized protected boolean actOnStreamDeRegistrationRequest(IEndPoint ep, String stream) {
        try {
            // Deregistration always reports success; a dispatcher error is only logged.
            subscriptions.remove(ep, stream);
        } catch (EPDispatcherException e) {
            log.error("", e);
        }
        return true;
    }

    @Override
    synchronized protected void actOnEndPointAuthenticated(IEndPoint ep) {
        connectedSockets.add(new SocketIdentity(ep));
    }

    @Override
    synchronized protected void actOnEndPointDiscontinued(IEndPoint ep) {
        // Removed first, so no later registration for this endpoint can pass the connectedSockets
        // check.
        connectedSockets.remove(new SocketIdentity(ep));
        // Null means no streams are recorded for this endpoint in the group; then only the socket
        // removal below happens.
        final Set<String> consumingStreams = getStreamRegistry().getConsumingStreams(getMessageGroup().id(), ep);
        if (consumingStreams != null) {
            for (String stream : consumingStreams) {
                actOnStreamDeRegistrationRequest(ep, stream);
            }
        }
        // Runs even when the endpoint never registered a stream, in which case
        // SocketCounter.remove just queues and issues a delete for a key that may not exist.
        removeSocket(ep);
    }

    /**
     * Requires a ServerEndPoint carrying "scope" and "username" data, the same values used when
     * the socket was added.
     */
    protected void removeSocket(IEndPoint ep) {
        final ServerEndPoint socket = (ServerEndPoint) ep;
        final String scope = (String) socket.getData("scope");
        final String username = (String) socket.getData("username");
        userSockets.remove(scope, username, socket);
    }

    @Override
    protected void startPublishing(IEndPoint ep, String stream) {
    }

    @Override
    public IMessageGroup getMessageGroup() {
        return msgGroup;
    }

    @Override
    public IInProcessor getInProcessor() {
        return inProcessor;
    }

    @Override
    public IOutProcessor getOutProcessor() {
        return outProcessor;
    }
}
