package unnamed;

import java.util.NoSuchElementException;
import java.io.IOException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import jpcap.JpcapCaptor;
import jpcap.NetworkInterface;

import wc.utils.logging.logging;
import wc.utils.logging.loggingEvent;

/**
 * This class hosts a listener for new packets from {@code Jpcap}. The class
 * construct the calling class with the calling class' interface class. This 
 * provides a callback method to notify new arrival of packets.   
 */
public class PacketListener2 implements StoppableTask {

	/**
	 * Lets the first packet-loop thread run capture while stop is called from another, joined
	 * through the stopped condition.
	 */
	private static final String NAME = "PacketListener";
	
	private final String device;
	private final String filter;
	private final PacketListener<ClientData> processor;
	
	private JpcapCaptor captor;
	private volatile boolean running = false;
	
	private final ReentrantLock lock = new ReentrantLock();
	private final Condition stopped = lock.newCondition();

	public PacketListener2(String device, String filter, PacketListener<ClientData> processor) {
		this.device = device;
		this.filter = filter;
		this.processor = processor;
		
		if (AppLogger.instance().isDebugEnabled()) 
			 AppLogger.instance().debug(
					 NAME,
					 "constructor",
					 String.format("New packet listener on %s with filter %s.", device, filter));
	}

	@Override
	public void run() {
		String methodName = "run";
		if (AppLogger.instance().isDebugEnabled()) 
			AppLogger.instance().debug(NAME, methodName, String.format("%s starting.", NAME));
				 
		try {
			// Set before the device is opened, so it is true even while findDevice or openDevice
			// is still running.
			running = true;
			
			// Open the network device.
			captor = JpcapCaptor.openDevice(findDevice(device), 65535, true, 3000);
			if (filter != null && filter.isEmpty() == false)
				captor.setFilter(filter, true);

			if (AppLogger.instance().isDebugEnabled()) 
				AppLogger.instance().debug(NAME, 
						methodName, String.format("%s waiting for packets.", NAME));
			loggingEvent.system(String.format("%s::%s:Waiting for packets on device (%s) with filter (%s)", 
						NAME, ErrorReporter.level.value, device, filter));
			
			// Wait for packet until stopped by calling breakLoop().
			captor.loopPacket(-1, packet -> {
				// Packets with an empty payload are skipped without conversion.
				if (packet.data.length > 0) {
					// Break the incoming packet into an instance that the current threads
					// can widely use to reference packet data.
					try {
						ClientData cData = ClientDataFactory.create(packet);
						// Provide the packet data up the chain for processing.
						processor.accept(cData);
					} catch (Throwable t) {
						if (AppLogger.instance().isErrorEnabled()) 
							AppLogger.instance().error(NAME, methodName, 
										 String.format("ERROR: Unable to convert Packet to snifferCyBlockClientData. %s", t));
						ErrorReporter.instance().report(NAME, ErrorReporter.level.value, String.format("ERROR: Unable to convert Packet to snifferCyBlockClientData. %s", t));
						logging.getInstance().catStackTrace(NAME, methodName, t);
					}
				}
			});
			
		} catch (IOException ex) {
			if (AppLogger.instance().isErrorEnabled()) {
				AppLogger.instance().error(
					NAME, methodName, String.format("ERROR: While initializing packet listener. %s", ex));
				AppLogger.instance().errorWithStack(NAME, methodName, ex);
			}
			ErrorReporter.instance().report(NAME, ErrorReporter.level.value, String.format("ERROR: While initializing packet listener. %s", ex));
			
		} finally {
			loggingEvent.system(String.format("%s::%s:Stopped waiting for packets on device (%s)", NAME, ErrorReporter.level.value, device));
			// Runs on every exit, including a NoSuchElementException from findDevice. That
			// exception is not an IOException, so it still leaves run after this block.
			if (captor != null)
				captor.close();
			running = false;
			// Wakes a stop call waiting in await, letting it return before its three-second limit.
			signalStopped();
			
		}
		
		if (AppLogger.instance().isDebugEnabled()) 
			AppLogger.instance().debug(NAME, methodName, String.format("%s stopped.", NAME));
	}

	private void signalStopped() {
		final Lock l = lock;
		l.lock();
		try {
			stopped.signalAll();
		} finally {
			l.unlock();
		}
	}
	   
   /**
    * Finds the local network interface with the given name.
    * 
    * @see 				jpcap.NetworkInterface NetworkInterface
    * @return           A NetworkInterface object.
    */
   private static NetworkInterface findDevice(String ifDeviceName)
   {
      String methodName = "getNetworkInterface";
      NetworkInterface[] devices = null;

      try
      {
         // Get a list of all the network devices.
         devices = JpcapCaptor.getDeviceList();
         
         // Find the target device.
         for (NetworkInterface device : devices)
         {
            if (device.name.equals(ifDeviceName))
               return device;
         }

         // This is caught by the block below and rethrown as NoSuchElementException, the only
         // exception this method throws.
         throw new IllegalArgumentException(String.format("Network Device %s not found.", ifDeviceName));
      }
      catch (Throwable tp)
      {
         if (AppLogger.instance().isErrorEnabled()) 
        	 AppLogger.instance().error(
        			 NAME, methodName, 
        			 String.format("Exception: Unable to find NICs. %s", tp));
         ErrorReporter.instance().report(NAME, ErrorReporter.level.value, String.format("Exception: Unable to find NICs. %s", tp));
         
         throw new NoSuchElementException(String.format("Exception: Unable to find NICs. %s", tp));
      }
   }
   
   /**
    * Stops the sniffer by breaking the Jpcap packet loop and waits up to three
    * seconds for the cleanup in the finally block of run.
    */
   @Override
   public void stop() {
		String methodName = "stopListening";
		// Does nothing until run has opened the device.
		if (captor != null) {
			if (AppLogger.instance().isDebugEnabled()) 
				AppLogger.instance().debug(NAME, methodName, String.format("%s calling break loop.", NAME));
			captor.breakLoop();
			final Lock l = lock;
			l.lock();
			try {
		            // Returns on the signal from run's finally block or after three seconds,
		            // whichever comes first. The lock is released while waiting so signalStopped
		            // can take it.
		            stopped.await(3, TimeUnit.SECONDS);
	            } catch (InterruptedException e) {
		            if (AppLogger.instance().isErrorEnabled()) {
		            	AppLogger.instance().errorWithStack(NAME, methodName, e);
		            }
	            } finally {
	            	l.unlock();
	            }
			if (AppLogger.instance().isDebugEnabled()) 
				AppLogger.instance().debug(NAME, methodName, String.format("%s stopListening complete.", NAME));
		}
	}

	@Override
	public boolean isStopped() {
		return !this.running;
	}

}
