// Stand-in for the delivery service's consumption start event (outside code, not available here).
package almerix.lib.delivery.module.subscriber.events;

import java.util.List;

import almerix.lib.delivery.api.events.EPEvent;
import almerix.lib.delivery.module.subscriber.StreamId;

public class ConsumptionStartEvent implements EPEvent {
    private final List<StreamId> streams;

    public ConsumptionStartEvent(List<StreamId> streams) {
        this.streams = streams;
    }

    public List<StreamId> getStreams() {
        return streams;
    }
}
