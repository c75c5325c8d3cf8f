/*
 * Visualizer job that changes the profiling log level by sending a GET with no payload to a path
 * carrying the level.
 */
package unnamed;

import wc.browser.accounts.JobQueueDataVisualizerLogonsJob;

public class ProfilerLevelJob extends JobQueueDataVisualizerLogonsJob {

    private static final String profilerName = "JobQueueDataVisualizerProfiler";

    private final String logLevel;

    public ProfilerLevelJob(String logLevel) {
        this.logLevel = logLevel;

        this.setDescription("Updating visualizer profiling to: " + logLevel);
    }

    @Override
    public String getPayload() {
        return null;
    }

    @Override
    public String getPath() {
        // The level is appended verbatim; for example, DEBUG gives
        // /users/changeloglevel?loglevel=DEBUG.
        return "/users/changeloglevel?loglevel=" + logLevel;
    }

    @Override
    public HttpMethod getMethod() {
        return HttpMethod.GET;
    }

}
