/*
 * Feeds each request timing it receives straight into a HealthDataEngine. The end of a stream
 * needs no action.
 */
package unnamed;

/**
 * Adapts a {@link HealthDataEngine} to
 * an {@link EventSink}
 */
public class EngineSink implements EventSink<RequestTiming> {
  private final HealthDataEngine engine;

  public EngineSink(final HealthDataEngine engine) {
    this.engine = engine;
  }

  @Override
  public void onResult(final RequestTiming result) {
    engine.record(result);
  }

  @Override
  public void onDone() {
    // Nothing to do
  }
}
