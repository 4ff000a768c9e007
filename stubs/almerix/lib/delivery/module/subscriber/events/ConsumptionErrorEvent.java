// Stand-in for the delivery service's consumption error event (outside code, not available here).
package almerix.lib.delivery.module.subscriber.events;

import java.util.List;

import almerix.lib.delivery.api.events.EPEvent;
import almerix.lib.delivery.module.subscriber.StreamId;

public class ConsumptionErrorEvent implements EPEvent {
    private final List<StreamId> streams;

    public ConsumptionErrorEvent(List<StreamId> streams) {
        this.streams = streams;
    }

    public List<StreamId> getStreams() {
        return streams;
    }
}
