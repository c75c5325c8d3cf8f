/*
 * Holds the status of one background transfer: the worker thread writes it and a poller reads it,
 * which is why the fields are volatile. The first startTracking or addWritten call starts a timer.
 * stopTracking fixes the elapsed time, so getElapsedTime stays 0 until tracking stops. The
 * finished, failed and cancelled flags are set separately and are never cleared.
 */
package unnamed;

public final class ProxiedConnectionProgress {
	private static final String dataName = "proxiedConnectionProgressData";
	
	private volatile int bytesWritten, totalSize;
	private volatile long elapsedTime;
	private volatile boolean active, finished, failed, cancelled;
	private ElapsedTimer timer;
	
	public ProxiedConnectionProgress(){
		bytesWritten = 0;
		totalSize = 0;
		elapsedTime = 0;
		cancelled = false;
	}
	
	public void startTracking(){
		String methodName = "start";
		if(!active){
			active = true;
			// getTimer returns null until this first runs, and repeat calls while active keep the
			// same timer.
			timer = new ElapsedTimer();
		}
	}
	
	public void stopTracking(){
		String methodName = "stop";
		if(active){
			active = false;
			// Calling this when tracking never started does nothing, and elapsedTime keeps its
			// value of 0.
			elapsedTime = timer.elapsed();
		}
	}
	
	public void addWritten(int bytesWritten){
		String methodName = "writtenUpdate";
		// The first chunk written starts the clock, so callers need not call startTracking
		// themselves.
		if(!active) startTracking();
		this.bytesWritten += bytesWritten;
	}

	public int getBytesWritten(){
		return bytesWritten;
	}

	public int getTotalSize(){
		return totalSize;
	}

	public ElapsedTimer getTimer(){
		return timer;
	}

	public long getElapsedTime(){
		return elapsedTime;
	}

	public boolean isActive(){
		return active;
	}

	public boolean isFinished(){
		return finished;
	}

	public boolean isFailed(){
		return failed;
	}

	public boolean isCancelled(){
		return cancelled;
	}

	public void setTotalSize(int totalSize){
		this.totalSize = totalSize;
	}

	public void markFailed() { failed = true; }
	public void markFinished() { finished = true; }
	public void markCancelled() { cancelled = true; }
}
