// Stand-in for the delivery service's endpoint event listener (outside code, not available here).
package almerix.lib.delivery.api;

import almerix.lib.delivery.api.events.EPEvent;

public interface IEndPointListener {
    void onEvent(EPEvent event);
}
