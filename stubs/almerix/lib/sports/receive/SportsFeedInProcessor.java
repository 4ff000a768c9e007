// Stand-in for the sports feed's ingestion (its real logic is not part of this project): keeps the
// recycle bin's TTL and schedules its periodic check, which has no ingested messages to expire.
package almerix.lib.sports.receive;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import almerix.service.delivery.IInProcessor;

public class SportsFeedInProcessor implements IInProcessor {
    private final RecycleBin recycleBin = new RecycleBin();

    public RecycleBin getRecycleBin() {
        return recycleBin;
    }

    public void startTTlVerification(ScheduledExecutorService executor) {
        executor.scheduleAtFixedRate(recycleBin::verifyTtl, 1, 1, TimeUnit.SECONDS);
    }

    public static class RecycleBin {
        private int ttlConfig;

        public void setTtlConfig(int ttlConfig) {
            this.ttlConfig = ttlConfig;
        }

        public int getTtlConfig() {
            return ttlConfig;
        }

        void verifyTtl() {
        }
    }
}
