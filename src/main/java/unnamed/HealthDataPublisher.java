/*
 * Queues request timings and posts a job that drains the queue into an event sink, so timings
 * reach the sink on whatever thread runs the job. Each publish posts its own job. Any job empties
 * all pending timings, so a later job may find nothing left. If the put is interrupted, that
 * timing is dropped and no job is posted.
 */
package unnamed;

import java.util.concurrent.BlockingDeque;
import java.util.concurrent.LinkedBlockingDeque;

/**
 * Job sender that passes request timings on to an event sink
 */
public class HealthDataPublisher extends AbstractJobSender {
  public static final JobName EVENT_TYPE = new JobName() {
    @Override
    public String getName() {
      return "HEALTH_DATA_EVENT";
    }
  };
  private final EventSink<RequestTiming> sink;
  private final BlockingDeque<RequestTiming> pending = new LinkedBlockingDeque<>();

  public HealthDataPublisher(final EventSink<RequestTiming> sink) {
    this.sink = sink;
  }

  @Override
  public JobName getTask() {
    return EVENT_TYPE;
  }

  public void publish(final RequestTiming timing) {
    try {
      pending.putLast(timing);
      post(new JobTask() {
        @Override
        public void run() {
          RequestTiming next = null;
          while ((next = pending.poll()) != null) {
            sink.onResult(next);
          }
        }
      });
    } catch(InterruptedException e) {
      // Interrupted while queueing; the timing is dropped
    }
  }
}
