/*
 * Walks a log directory tree, gzips each accepted file into a sibling ".gz", deletes the original,
 * then rewrites the "source" field of matching documents in a metric index from the old path to
 * the new one. walkDirectory recurses and passes files to compressFile. compressFile calls
 * updateMetricSource only after the archive is fully written, and updateMetricSource blocks for up
 * to five minutes on an asynchronous update. currentFileName records the file being worked on and
 * is appended to the job description.
 */
package unnamed;

import com.wc.reporter.metric.client.CancellableActionInterface;
import com.wc.reporter.metric.client.ReportClient;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.Optional;
import java.util.zip.GZIPOutputStream;

import org.elasticsearch.index.query.TermQueryBuilder;
import org.elasticsearch.index.reindex.BulkByScrollResponse;
import org.elasticsearch.index.reindex.UpdateByQueryRequest;
import org.elasticsearch.script.Script;
import org.elasticsearch.script.ScriptType;

public class LogCompressionJob extends AbstractJob {

	private final String logComponent = "JobQueueDataProxyLogCompression";

	private final String metricFilter;
    private final String logDirectory;

    private volatile String currentFileName;

    /**
     * Used by the first constructor, so already-compressed files still reach compressFile, whose
     * own check is then the only thing skipping them.
     */
    private final DirectoryStream.Filter<Path> acceptAllFilter = p -> true;;
    private final DirectoryStream.Filter<Path> fileFilter;

	public LogCompressionJob(String metricFilter, String logDirectory){
		super(JobDefaults.getCompressDataType(), 1);

        this.metricFilter = metricFilter;
        this.logDirectory = logDirectory;
        this.fileFilter = acceptAllFilter;
	}

	public LogCompressionJob(String metricFilter, String logDirectory, DirectoryStream.Filter<Path> fileFilter){
		super(JobDefaults.getCompressDataType(), 1);

		this.metricFilter = metricFilter;
        this.logDirectory = logDirectory;
        // Names that look compressed are rejected before the caller's filter is consulted; the
        // filter also applies to directories, so a rejected directory is never descended into.
        this.fileFilter = (p) -> !CompressedFileHelper.isFileCompressed(p.toString()) && fileFilter.accept(p);
	}

    @Override
    public String getDescriptionWithDependencies(){
        // Appends e.g. "...access.log"; the field is never cleared, so after the run it shows the
        // last file handled.
        return JobDefaults.getCompressProxyDataType() + ( currentFileName != null ?  "..." + currentFileName : "");
    }

	@Override
	public boolean performJob() {
		final String mName = "performJob";

		if(AppLogger.getInstance().isDebugEnabled())
            AppLogger.getInstance().debug(logComponent, mName, 
                String.format("Looking for proxy logs to compress in %s.", logDirectory));

		// Walk and compression errors are logged where they occur, so performJob returns true even
		// when files failed.
		walkDirectory(Paths.get(logDirectory));

		return true;
	}

	private void compressFile(Path path) {
		final String mName = "compressFile";

		if(CompressedFileHelper.isFileCompressed(path.toString())) {
			if(AppLogger.getInstance().isDebugEnabled()) {
				AppLogger.getInstance().debug(logComponent, mName, String.format("File %s is a compressed file.", path));
			}
			return;
		}

		// Example: /logs/a.log is written to /logs/a.log.gz in the same directory.
		Path compressedFilePath = path.resolveSibling(path.getFileName().toString() + ".gz");

		// An existing archive means the file is skipped and the original is left in place.
		if(Files.exists(compressedFilePath)) {
			if(AppLogger.getInstance().isDebugEnabled()) {
				AppLogger.getInstance().debug(logComponent, mName, String.format("File %s is already compressed.", path));
			}
			return;
		}

		currentFileName = path.getFileName().toString();
        
		if(AppLogger.getInstance().isDebugEnabled()){
			AppLogger.getInstance().debug(logComponent, mName, "Compressing: " + currentFileName + " to " + compressedFilePath);
		}

        // Resources close in reverse order, so the input closes first and the gzip stream then
        // writes its trailer; an IOException while closing also lands in the catch below.
        try(
            GZIPOutputStream zipStream = new GZIPOutputStream(new FileOutputStream(compressedFilePath.toFile()));
            FileInputStream originalFileStream = new FileInputStream(path.toFile());
        ){

            int len;
            byte[] buff = new byte[1024];

            // read returns -1 at end of stream, ending the loop; data is copied in 1024-byte
            // chunks.
            while ((len = originalFileStream.read(buff)) > 0) {
                zipStream.write(buff, 0, len);
            }


        } catch (IOException e) {
            if(AppLogger.getInstance().isErrorEnabled()){
                AppLogger.getInstance().error(logComponent, mName, String.format("ERROR: Exception when compressing file %s. %s", currentFileName, e));
                AppLogger.getInstance().error(logComponent, mName, e);
            }

            try {
                // The partial archive is removed so the next run does not see an existing .gz and
                // skip this file.
                Files.deleteIfExists(compressedFilePath);
            } catch (IOException ee) {
                if(AppLogger.getInstance().isErrorEnabled()){
                    AppLogger.getInstance().error(logComponent, mName, String.format("ERROR: Exception when reverting file %s. %s", compressedFilePath, ee));
                }
            }

            // On failure the original is kept and the metric index is left unchanged.
            return;

        }

        try {
            // A failed delete is only logged; the index is still pointed at the .gz path, and both
            // files remain.
            Files.deleteIfExists(path);
        } catch (IOException e) {
            if(AppLogger.getInstance().isErrorEnabled()){
                AppLogger.getInstance().error(logComponent, mName, String.format("ERROR: Exception when deleting original file %s. %s", path, e));
            }
        }

        updateMetricSource(path.toString(), compressedFilePath.toString());
    
	}

    private void updateMetricSource(String old, String replacement) {
        final String mName = "updateMetricData";

        // Without a matching configuration no update happens, though the file is already
        // compressed and deleted.
        Optional<MetricServerConfiguration> metricServer = ServiceLocator.createMetricReporter(metricFilter);

        if(!metricServer.isPresent()) {
            if(AppLogger.getInstance().isErrorEnabled()){
                AppLogger.getInstance().error(logComponent, mName, String.format("ERROR: No metric server configuration with filter %s.", metricFilter));
            }
            return;
        }

        // Drops the last character of the configured index name, e.g. "metrics_x" becomes
        // "metrics_".
        final String index = metricServer.get().getIndex().substring(0, metricServer.get().getIndex().length() - 1);

        // Request timeout in milliseconds comes from a system property, defaulting to 300000.
        final ReportClient client = ReportClient.builder()
                .addMasterMetric(metricServer.get().getServer(), metricServer.get().getPort(), "http")
                .setTimeout(Integer.parseInt(System.getProperty("wc.reporter.metric.timeout", "300000")))
                .build();

        final UpdateByQueryRequest flow = new UpdateByQueryRequest(index);
        // "proceed" makes version conflicts counted instead of aborting the update.
        flow.setConflicts("proceed");
        // Matches documents whose source field equals the exact old path string.
        flow.setQuery(new TermQueryBuilder("source", old));
        // The new path is passed as a script parameter, not spliced into the script source
        flow.setScript(new Script(ScriptType.INLINE, "painless", "ctx._source.source=params.source;", Collections.<String, Object>singletonMap("source", replacement)));

        // A one-element array gives the callbacks a mutable flag, since anonymous classes may
        // capture only effectively final locals.
        final Object lock = new Object();
        final boolean[] done = {false};

        client.performAsyncUpdate(flow, new CancellableActionInterface<BulkByScrollResponse>() {
            @Override
            public void onResponse(BulkByScrollResponse t) {
                if(AppLogger.getInstance().isDebugEnabled()){
                    AppLogger.getInstance().debug(logComponent, mName, String.format("Successfully updated %s to %s on index %s. %s", old, replacement, index, t));
                }

                synchronized (lock) {
                    // Setting the flag under the lock before notifying lets a callback that
                    // finishes before the wait starts be seen by the check at the wait.
                    done[0] = true;
                    lock.notifyAll();
                }
                
                try {
                    // Each call builds its own client, so closing it in the callback affects no
                    // other update.
                    client.close();
                } catch (IOException e) {
                    if(AppLogger.getInstance().isErrorEnabled()){
                        AppLogger.getInstance().error(logComponent, mName, String.format("ERROR: Unable to close report client (%s). %s", client.toString(), e));
                    }
                }
            
            }

            public void onFailure(Exception e) {
                if(AppLogger.getInstance().isErrorEnabled()){
                    AppLogger.getInstance().error(logComponent, mName, String.format("ERROR: Exception when updating metric server index %s source field from %s to %s. %s", index, old, replacement, e));
                    AppLogger.getInstance().error(logComponent, mName, e);
                }

                synchronized (lock) {
                    done[0] = true;
                    lock.notifyAll();
                }

                try {
                    client.close();
                } catch (IOException ee) {
                    if(AppLogger.getInstance().isErrorEnabled()){
                        AppLogger.getInstance().error(logComponent, mName, String.format("ERROR: Unable to close report client (%s). %s", client.toString(), ee));
                    }
                }
            }

        });

        try {
            synchronized (lock) {
                if(!done[0]) {
                    // A single wait of at most 300000 ms; after a timeout the method returns
                    // without knowing the outcome, and the debug message below does not tell the
                    // cases apart.
                    lock.wait(300000L);
                }
            }

            if(AppLogger.getInstance().isDebugEnabled()){
                AppLogger.getInstance().debug(logComponent, mName, String.format("Done updating or waiting for metric server."));
            } 

        } catch (InterruptedException e) {
            // An interrupt ends the wait; the update may still complete and close the client
            // afterwards.
            if(AppLogger.getInstance().isErrorEnabled()){
                AppLogger.getInstance().error(logComponent, mName, String.format("ERROR: Interrupted waiting for update metric server index %s source field from %s to %s. %s", index, old, replacement, e));
            }
        }
    }

	private void walkDirectory(Path path) {
        final String mName = "walk";
        
		// An IOException in a subdirectory is caught within that recursive call, so the walk of
		// its parent continues with the next entry.
		try (DirectoryStream<Path> directoryStream = Files.newDirectoryStream(path, fileFilter)) {
			for(Path p : directoryStream){
				if(Files.isDirectory(p)){
					walkDirectory(p);
				} else{
					compressFile(p);
				}
			}
			
		} catch (IOException e) {
            if(AppLogger.getInstance().isErrorEnabled()){
                AppLogger.getInstance().error(logComponent, mName, String.format("ERROR: Exception when traversing directory %s. %s", logDirectory, e));
                AppLogger.getInstance().error(logComponent, mName, e);
            }
		}
	}

}
