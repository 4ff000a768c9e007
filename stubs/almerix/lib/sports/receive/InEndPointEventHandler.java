// Stand-in for the sports feed's handler of feed endpoint events (its real logic is not part of
// this project): it keeps only the excludeRateId flag.
package almerix.lib.sports.receive;

import almerix.lib.delivery.api.IEndPointListener;
import almerix.lib.delivery.api.events.EPEvent;

public class InEndPointEventHandler implements IEndPointListener {
    private boolean rateIdExcluded;

    public void excludeRateId() {
        rateIdExcluded = true;
    }

    public boolean isRateIdExcluded() {
        return rateIdExcluded;
    }

    @Override
    public void onEvent(EPEvent event) {
    }
}
