/*
 * Accumulates byte counts and derives a kilobytes-per-second rate since startTime. addBytes
 * updates both totals, while addKilobytes updates only the kilobyte total, so calculateRate, which
 * reads bytes, ignores it. The second constructor leaves startTime null, so calculateRate returns
 * the given rate until reset sets a start time.
 */
package unnamed;

import java.util.Date;
import java.util.concurrent.atomic.AtomicLong;

public class ThroughputMeter {

	private double rate;
	private Date startTime;
	private Date endTime;
	private AtomicLong totalBytes;
	private AtomicLong totalKilobytes;
	private String name;
	
	public ThroughputMeter(String name){
		this.name = name;
		this.totalBytes = new AtomicLong();
		this.totalKilobytes = new AtomicLong();
		this.startTime = new Date();		
	}
	
	public ThroughputMeter(String name, double rate, Date endTime){
		this.name = name;
		this.rate = rate;
		this.endTime = endTime;
		this.totalBytes = new AtomicLong();
		this.totalKilobytes = new AtomicLong();
	}
	
	public void addBytes(long b){
		this.totalBytes.addAndGet(b);
		// Each call adds whole kilobytes only, e.g. 3000 bytes adds 2, and calls under 1024 bytes
		// add none.
		this.totalKilobytes.addAndGet((int)(b / 1024.0));
	}
	
	public void addKilobytes(double k){
		// Truncates the argument, e.g. 2048.0 adds 2048.
		this.totalKilobytes.addAndGet((long) k);
	}

	public double calculateRate(){

		this.endTime = new Date();
		if(null != this.startTime){
			long time = (this.endTime.getTime()-this.startTime.getTime());
			// Example: 5000 bytes over 2000 ms gives ceil(4.88) = 5 divided by 2.0 = 2.5; with no
			// elapsed milliseconds the double division yields infinity, or NaN when no bytes were
			// counted.
			this.rate = (Math.ceil(this.totalBytes.get() / 1024.0) / (time / 1000.0));
		}
		
		return rate;
	}

	/**
	 * @return the endTime
	 */
	public Date getEndTime() {
		// Returns a copy so callers cannot change the stored end time.
		return null == endTime ? null : new Date(endTime.getTime());
	}

	/**
	 * @return the rate
	 */
	public double getRate() {
		return rate;
	}

	public double getTotalKilobytes(){
		return totalKilobytes.get();
	}

	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 *  Resets the metric, starting the rate at 0.
	 */
	public void reset(){
		this.startTime = new Date();
		this.endTime = null;
		this.rate = 0;
		// totalKilobytes is not reset, so it keeps accumulating across resets while the byte total
		// starts over.
		this.totalBytes.set(0);
		return;
	}
	
	@Override
    public String toString(){
		return "user: " + rate + " out of " + totalKilobytes;			
	}
			
		
}
