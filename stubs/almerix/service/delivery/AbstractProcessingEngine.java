// Stand-in for the delivery service that loads a processing engine (a host program, not rebuilt
// here). It keeps the engine's listeners, advertisements and consumed streams in memory, and its
// public entry points call the engine's hooks as the service would.
package almerix.service.delivery;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import almerix.lib.delivery.api.IEndPoint;
import almerix.lib.delivery.api.IEndPointListener;
import almerix.lib.delivery.api.events.EPEvent;
import almerix.lib.delivery.api.messages.IMessageGroup;

public abstract class AbstractProcessingEngine {
    private final Subscriber subscriber = new Subscriber();
    private final Advertiser advertiser = new Advertiser();
    private final StreamRegistry streamRegistry = new StreamRegistry();

    public abstract void onStartUp();

    protected abstract boolean actOnStreamRegistrationRequest(IEndPoint ep, String stream);

    protected abstract boolean actOnStreamDeRegistrationRequest(IEndPoint ep, String stream);

    protected abstract void actOnEndPointAuthenticated(IEndPoint ep);

    protected abstract void actOnEndPointDiscontinued(IEndPoint ep);

    protected abstract void startPublishing(IEndPoint ep, String stream);

    public abstract IMessageGroup getMessageGroup();

    public abstract IInProcessor getInProcessor();

    public abstract IOutProcessor getOutProcessor();

    public Subscriber getSubscriber() {
        return subscriber;
    }

    public Advertiser getAdvertiser() {
        return advertiser;
    }

    public StreamRegistry getStreamRegistry() {
        return streamRegistry;
    }

    public void endPointAuthenticated(IEndPoint ep) {
        actOnEndPointAuthenticated(ep);
    }

    public boolean streamRegistrationRequest(IEndPoint ep, String stream) {
        final boolean accepted = actOnStreamRegistrationRequest(ep, stream);
        if (accepted) {
            streamRegistry.consuming.computeIfAbsent(streamRegistry.key(getMessageGroup().id(), ep), k -> new HashSet<>()).add(stream);
            startPublishing(ep, stream);
        }
        return accepted;
    }

    public boolean streamDeRegistrationRequest(IEndPoint ep, String stream) {
        final boolean accepted = actOnStreamDeRegistrationRequest(ep, stream);
        final Set<String> streams = streamRegistry.getConsumingStreams(getMessageGroup().id(), ep);
        if (accepted && streams != null) {
            streams.remove(stream);
        }
        return accepted;
    }

    public void endPointDiscontinued(IEndPoint ep) {
        actOnEndPointDiscontinued(ep);
        streamRegistry.consuming.remove(streamRegistry.key(getMessageGroup().id(), ep));
    }

    public static class Subscriber {
        private final List<IEndPointListener> listeners = new ArrayList<>();
        private final List<IInProcessor> processors = new ArrayList<>();

        public void attachListener(IEndPointListener listener) {
            listeners.add(listener);
        }

        public void attachMessageGroupProcessor(IInProcessor processor) {
            processors.add(processor);
        }

        /** Called by the host: hands the event to every attached listener. */
        public void deliver(EPEvent event) {
            for (IEndPointListener listener : listeners) {
                listener.onEvent(event);
            }
        }
    }

    public static class Advertiser {
        /** Level of each advertised stream, keyed "group/stream". */
        private final Map<String, Integer> advertisements = new HashMap<>();

        public void advertise(int group, String stream, int level) {
            advertisements.put(group + "/" + stream, level);
        }

        public void remove(int group, String stream) {
            advertisements.remove(group + "/" + stream);
        }

        public Map<String, Integer> getAdvertisements() {
            return advertisements;
        }
    }

    public static class StreamRegistry {
        private final Map<String, Set<String>> consuming = new HashMap<>();

        private String key(int group, IEndPoint ep) {
            return group + "/" + ep.getId();
        }

        public Set<String> getConsumingStreams(int group, IEndPoint ep) {
            return consuming.get(key(group, ep));
        }
    }
}
