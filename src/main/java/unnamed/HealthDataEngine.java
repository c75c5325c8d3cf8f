/*
 * Turns request timings into rolling averages of the lowest 95 percent of recent samples and keeps
 * a history of snapshots for charting. The Metric extractors split each recorded RequestTiming
 * into five durations. Each duration goes to one aggregator per metric in both a 100-sample and a
 * 1000-sample window. The aggregator map and a background sampler thread are created on the first
 * call to record, toJson, toSeriesJson or averageCompleteRequest. From then on the sampler stores
 * a toJson snapshot every four seconds and keeps the last 225. toSeriesJson reads one metric back
 * out of those snapshots as x/y points.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HealthDataEngine implements MetricSource {
  private static final String ENGINE_NAME = "HealthDataEngine";

  public enum Window {
    /**
     * Window sizes are sample counts, not time spans; jsonKey names the window's object in toJson
     * output and in the snapshots.
     */
    SHORT_TERM(100, "shortTerm", "company"),
    LONG_TERM(1000, "longTerm", "average");
    private final int windowSize;
    private final String jsonKey;
    private final String averageKey;

    Window(final int windowSize, final String jsonKey, final String averageKey) {
      this.windowSize = windowSize;
      this.jsonKey = jsonKey;
      this.averageKey = averageKey;
    }

    public String getJsonKey() {
      return jsonKey;
    }

    public String getAverageKey() {
      return averageKey;
    }
  }

  /**
   * Holds one (time, value) pair pulled from a snapshot and orders by timestamp only.
   */
  private static class Sample<K extends Comparable, V> implements Comparable<Sample<K, V>> {
    private final K timestamp;
    private final V value;

    private Sample(K timestamp, final V value) {
      this.timestamp = timestamp;
      this.value = value;
    }

    @Override
    public int compareTo(Sample<K, V> o) {
      return timestamp.compareTo(o.timestamp);
    }
  }

  /**
   * Number of the lowest sorted samples that make up the given percentile
   */
  private static int percentileIndex(final int percentile, final int count) {
    // Adding a half before rounding effectively rounds up. For percentile 95 and 100 samples, 95.0
    // + 0.5 = 95.5 gives 96; for 10 samples, 9.5 + 0.5 = 10.0 gives 10; for 1 sample, 0.95 + 0.5 =
    // 1.45 gives 1. For percentile 95 the result never exceeds count.
    return (int)Math.round((percentile / 100.0) * count + 0.5);
  }

  /**
   * Periodically stores snapshots of the engine's JSON, keeping at most a fixed number of them
   */
  private class Sampler implements Runnable {
    /**
     * Snapshot history, oldest first; 225 snapshots taken 4000 ms apart cover about fifteen
     * minutes.
     */
    private final Queue<JSONObject> samples = new LinkedBlockingQueue<>();
    private final int maxSamples;
    private final long intervalMillis;
    private volatile boolean stopped = false;
    /**
     * Guards the queue so that a trim and a collectSeries read do not interleave.
     */
    private final ReentrantLock lock = new ReentrantLock();

    public Sampler(final int maxSamples, final long intervalMillis) {
      this.maxSamples = maxSamples;
      this.intervalMillis = intervalMillis;
    }

    @Override
    public void run() {
      // Loops until stop sets the flag, which is volatile so this thread sees the change.
      while (stopped == false) {
        lock.lock();
        try {
          // The first pass can run before initialize has set its flag. In that case toJson waits
          // on the engine lock until initialization finishes and then finds the flag set.
          samples.offer(toJson());
          // Removes the oldest snapshot whenever the queue goes over the limit. Only one snapshot
          // is added per pass, so the size stays at maxSamples.
          if (samples.size() > maxSamples) {
            samples.remove();
          }
        } catch (JSONException e) {
          // The sample is dropped
        } finally {
          lock.unlock();
        }
        try {
          // Sleeps outside the lock so series reads are not blocked during the interval. An
          // interrupt only ends the sleep early.
          Thread.sleep(intervalMillis);
        } catch (InterruptedException e) {
          // Ignore
        }
      }
    }

    private void start() {
      final Thread thread = new Thread(this);
      // Names the thread after the engine and its thread id.
      thread.setName(ENGINE_NAME + "Thread-" + thread.getId());
      thread.start();
    }

    private void stop() {
      this.stopped = true;
    }

    /**
     * Collects the (time, value) pairs of one metric in one window from the stored samples.
     */
    private List<Sample<Long, Double>> collectSeries(final String metric, final String window) throws JSONException {
      // Builds a fresh list under the lock, so callers can reorder it without affecting the stored
      // snapshots.
      final List<Sample<Long, Double>> series = new ArrayList<>();
      lock.lock();
      try {
        for (final JSONObject sample : samples) {
          // Snapshots missing the time, the window or the metric key are skipped instead of
          // failing the whole series.
          if (sample.has("currentTime") && sample.has(window)) {
            final JSONObject windowJson = sample.getJSONObject(window);
            if (windowJson.has(metric)) {
              series.add(new Sample(sample.getLong("currentTime"), windowJson.getDouble(metric)));
            }
          }
        }
      } finally {
        lock.unlock();
      }
      return series;
    }
  }

  /**
   * Running window of some measurable feature
   */
  private interface Aggregator {
    void record(final long millis);

    double average();
  }

  /**
   * Rolling percentile for a list of measurable features
   */
  private static final class RollingPercentileAverage implements Aggregator {
    private final int percentile;
    private final int windowSize;
    /**
     * Oldest first; record keeps it at no more than windowSize entries.
     */
    private final Queue<Long> samples = new LinkedBlockingQueue<>();
    private final ReentrantLock lock = new ReentrantLock();

    private RollingPercentileAverage(final int percentile, final int windowSize) {
      this.windowSize = windowSize;
      this.percentile = percentile;
    }

    /**
     * Record a new measurement for the rolling window (throwing the oldest measurement out if over the window)
     */
    @Override
    public void record(final long millis) {
      lock.lock();
      try {
        samples.offer(millis);
        if (samples.size() > windowSize) {
          samples.remove();
        }
      } finally {
        lock.unlock();
      }
    }

    /**
     * Average of the lowest percentile share of the current samples
     */
    @Override
    public double average() {
      // An empty window reports 0.0, which also keeps the division below from dividing by zero.
      if (samples.isEmpty()) {
        return 0.0;
      }

      // Copies under the lock and sorts the copy, so sorting and summing do not block record.
      final List<Long> sorted = new ArrayList<>();
      lock.lock();
      try {
        sorted.addAll(samples);
      } finally {
        lock.unlock();
      }
      Collections.sort(sorted);

      long total = 0;
      // Only the lowest samples up to the percentile count are averaged, so the largest values are
      // dropped. With 100 samples, the 96 smallest are summed and divided by 96.
      final int samplesCount = percentileIndex(percentile, sorted.size());

      for (int count = 0; count < samplesCount; count++) {
        total += sorted.get(count);
      }
      return ((double) total) / samplesCount;
    }
  }

  /**
   * Each metric pairs a check that both of its timestamps are set with the subtraction that gives
   * its duration.
   */
  private interface Extractor {
    boolean isMeasurable(final RequestTiming timing);
    long measure(final RequestTiming timing);
  }

  /**
   * Figure out what to acquire on a measurement for the given metric
   */
  public enum Metric {
    /**
     * Whole request from start to completion; e.g. start 1000 and complete 1250 record 250.
     */
    COMPLETE_REQUEST("completeRequestCalc", "Complete Proxy Request", new Extractor() {
      @Override
      public long measure(final RequestTiming timing) {
        return timing.getCompleteTime() - timing.getStartTime();
      }

      @Override
      public boolean isMeasurable(final RequestTiming timing) {
        // -1 is the value RequestTiming gives an unset timestamp, so a timing missing either end
        // is skipped rather than recorded.
        return timing.getCompleteTime() != -1 && timing.getStartTime() != -1;
      }
    }),
    DNS_LOOKUP("dnsLookup", "DNS Lookup", new Extractor() {
      @Override
      public long measure(final RequestTiming timing) {
        return timing.getDnsEnd() - timing.getDnsStart();
      }

      @Override
      public boolean isMeasurable(final RequestTiming timing) {
        return timing.getDnsEnd() != -1 && timing.getDnsStart() != -1;
      }
    }),
    ESTABLISH_CONNECTION("establishConnection", "Establish Connection", new Extractor() {
      @Override
      public long measure(final RequestTiming timing) {
        return timing.getConnectEnd() - timing.getConnectStart();
      }

      @Override
      public boolean isMeasurable(final RequestTiming timing) {
        return timing.getConnectEnd() != -1 && timing.getConnectStart() != -1;
      }
    }),
    PROCESS_REQUEST("processRequest", "Process Request", new Extractor() {
      @Override
      public long measure(final RequestTiming timing) {
        // Starts at startTime, like COMPLETE_REQUEST. When all three timestamps are set,
        // PROCESS_REQUEST plus PROCESS_RESPONSE equals COMPLETE_REQUEST.
        return timing.getProcessEnd() - timing.getStartTime();
      }

      @Override
      public boolean isMeasurable(final RequestTiming timing) {
        return timing.getProcessEnd() != -1 && timing.getStartTime() != -1;
      }
    }),
    PROCESS_RESPONSE("processResponse", "Process Response", new Extractor() {
      @Override
      public long measure(final RequestTiming timing) {
        return timing.getCompleteTime() - timing.getProcessEnd();
      }

      @Override
      public boolean isMeasurable(final RequestTiming timing) {
        return timing.getCompleteTime() != -1 && timing.getProcessEnd() != -1;
      }
    });

    private final String label;
    /**
     * key names the metric in toJson output and snapshots, and it is the string toSeriesJson
     * matches against.
     */
    private final String key;
    private final Extractor extractor;

    Metric(final String key, final String label, final Extractor extractor) {
      this.label = label;
      this.key = key;
      this.extractor = extractor;
    }

    public String getLabel() {
      return label;
    }

    public String getKey() {
      return key;
    }
  }

  /**
   * Main aggregators by window and metric
   */
  private final Map<Window, Map<Metric, Aggregator>> aggregators = new HashMap<>();
  /**
   * Used only to make initialization run once.
   */
  private final ReentrantLock lock = new ReentrantLock();
  /**
   * Volatile so that a thread seeing true also sees the filled aggregator map.
   */
  private volatile boolean initialized = false;
  /**
   * Keeps 225 snapshots, one every 4000 ms.
   */
  private final Sampler sampler = new Sampler(225, 4000);

  public HealthDataEngine() {
  }

  private void initialize() {
    // Double-checked: the unlocked test skips the lock once initialization is done. The locked
    // test stops two first callers from both building the map and starting two sampler threads.
    if (initialized == false) {
      lock.lock();
      try {
        if (initialized == false) {
          for (final HealthDataEngine.Window window : HealthDataEngine.Window.values()) {
            final Map<Metric, Aggregator> metrics = new HashMap<>();
            for (final HealthDataEngine.Metric metric : HealthDataEngine.Metric.values()) {
              metrics.put(metric,
                      new HealthDataEngine.RollingPercentileAverage(95, window.windowSize));
            }
            aggregators.put(window, metrics);
          }
          // The sampler starts before the flag is set, and its first snapshot waits on this lock
          // until initialization completes.
          sampler.start();
          // Set last, after the map is filled, so a caller that sees true never looks up a missing
          // window.
          initialized = true;
        }
      } finally {
        lock.unlock();
      }
    }
  }

  /**
   * Every measurable duration goes to both windows, so the short window reflects the last 100
   * values of each metric and the long window the last 1000.
   */
  public void record(final RequestTiming timing) {
    if (initialized == false) {
      initialize();
    }
    // Iterate through each feature field captured on the overall timing object
    for (final HealthDataEngine.Window window : HealthDataEngine.Window.values()) {
      final Map<Metric, Aggregator> aggregators = this.aggregators.get(window);
      for (HealthDataEngine.Metric metric : HealthDataEngine.Metric.values()) {
        // If the metric is actually measurable, add a timing to it, otherwise we don't
        if (metric.extractor.isMeasurable(timing)) {
          // A metric whose timestamps are not both set gets nothing from this timing, so the
          // windows of different metrics can hold samples from different requests.
          aggregators.get(metric).record(metric.extractor.measure(timing));
        }
      }
    }
  }

  public JSONObject toJson() throws JSONException {
    if (initialized == false) {
      initialize();
    }
    final JSONObject json = new JSONObject();
    for (final HealthDataEngine.Window window : HealthDataEngine.Window.values()) {
      final JSONObject windowJson = new JSONObject();
      for (final HealthDataEngine.Metric metric : HealthDataEngine.Metric.values()) {
        windowJson.put(metric.key, aggregators.get(window).get(metric).average());
      }
      json.put(window.jsonKey, windowJson);
    }
    // collectSeries accepts a snapshot only if it has this wall-clock key.
    json.put("currentTime", System.currentTimeMillis());
    return json;
  }

  /**
   * Returns one array per window of points, with x as the snapshot time and y as the named
   * metric's value. A key that no snapshot holds yields empty arrays.
   */
  public JSONObject toSeriesJson(final String metric, final int maxSize) throws JSONException {
    if (initialized == false) {
      initialize();
    }
    final JSONObject seriesJson = new JSONObject();
    for (final HealthDataEngine.Window window : HealthDataEngine.Window.values()) {
      final JSONArray timeSeries = new JSONArray();
      // Pull the stored values of this metric for the window from the sampler
      final List<Sample<Long, Double>> samples = sampler.collectSeries(metric, window.jsonKey);
      // Reversing puts the newest snapshot at index 0. The loop then walks down from index
      // min(maxSize, size) - 1, so it emits the newest maxSize points with the oldest of them
      // first. For example, 225 snapshots and maxSize 10 give the 10 newest. A maxSize of zero or
      // less gives an empty array.
      Collections.reverse(samples);
      int count = 0;

      // Write at most maxSize points
      for (int j = Math.min(maxSize, samples.size()) - 1; j >= 0; j--) {
        Sample<Long, Double> sample = samples.get(j);
        if (++count > maxSize) {
          break;
        }
        final JSONObject entry = new JSONObject();
        entry.put("x", sample.timestamp);
        entry.put("y", sample.value);
        timeSeries.put(entry);
      }

      seriesJson.put(window.jsonKey, timeSeries);
    }
    return seriesJson;
  }

  public double averageCompleteRequest() {
    if (initialized == false) {
      initialize();
    }
    // Average of the lowest 96 of the last 100 complete-request durations once the short window is
    // full.
    return this.aggregators.get(HealthDataEngine.Window.SHORT_TERM).get(HealthDataEngine.Metric.COMPLETE_REQUEST).average();
  }
}
