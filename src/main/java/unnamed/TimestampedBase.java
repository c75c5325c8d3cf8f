/*
 * Records, for each BrokerTask subclass instance, the instant it was constructed.
 */
package unnamed;

import java.time.Instant;

public abstract class TimestampedBase implements BrokerTask {

    private final Instant createdAt = Instant.now();

    public Instant getCreatedAt() {
        return createdAt;
    }
}
