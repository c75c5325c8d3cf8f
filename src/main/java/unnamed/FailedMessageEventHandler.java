/*
 * Rate-limits e-mail alerts for failed messages. Each event is passed to an e-mail handler built
 * around the nested generator only when more than an hour has passed since the last send;
 * otherwise the event is only logged, if logging allows. The generator receives the event through
 * setEvent and builds the body from that event's response, so setEvent must come before getBody.
 */
package unnamed;

import wc.utils.event.WCEmailEventGeneratorInterface;
import wc.utils.event.WCEmailEventHandler;
import wc.utils.event.WCEvent;
import wc.utils.event.WCEventHandler;
import wc.utils.logging.logging;

public class FailedMessageEventHandler
	implements WCEventHandler<FailedMessageEvent>
{
	private WCEmailEventHandler emailHandler;
	private long intervalMillis = 1000 * 60 * 60;
	
	/**
	 * Starts at zero, so the first event after construction is always e-mailed.
	 */
	private long lastSentMillis;

	public FailedMessageEventHandler() 
	{
		
		emailHandler = new WCEmailEventHandler<>(FailedMessageEvent.class,
				new FailedMessageEmailGenerator());
	}
	
	@Override
	public void handleEvent(FailedMessageEvent event) 
	{
		// The test is strictly greater: with intervalMillis at 3,600,000, an event exactly
		// 3,600,000 ms after the last send is skipped, and one at 3,600,001 ms is sent.
		if (System.currentTimeMillis() - lastSentMillis > intervalMillis) 
		{
			emailHandler.handleEvent(event);
			// The time is stamped only after the handler returns, so if the send throws, the stamp
			// is unchanged and the next event tries again.
			lastSentMillis = System.currentTimeMillis();			
		} 
		else if (logging.getInstance().pmedReady()) 
		{
			logging.getInstance().pmed(
					"FailedMessageEventHandler", "handleEvent", 
					"Skip sending e-mail within hour for failed message: " + event);
		}
	}

	public Class<? extends WCEvent> getEventClass() 
	{
		return FailedMessageEvent.class;
	}

	public Class<? extends WCEvent> getInterestedEventClass() 
	{
		return FailedMessageEvent.class;
	}
	
	public static class FailedMessageEmailGenerator
		implements WCEmailEventGeneratorInterface<FailedMessageEvent>
	{
		
		private static String NAME = "FailedMessageEmailGenerator";
		private FailedMessageEvent event;
		
		public FailedMessageEmailGenerator()
		{
			
		}

		@Override
		public void setEvent(FailedMessageEvent event)
		{
			this.event = event;
		}
		
		@Override
		public String getDisplayName()
		{
			return "Communication Message Fail";
		}

		@Override
		public String getSubject() 
		{
			return "CyBlock Hybrid Account Syncing Error";
		}

		@Override
		public String getBody() 
		{
			StringBuilder buff = new StringBuilder();
			buff.append("This is to inform you that your CyBlock Hybrid account is no longer ");
			buff.append("synced with your on-premises CyBlock installation. ");
			buff.append("The following error occurred: \n\n\t");
			// Falls back to "N/A" when the response has no error field.
			buff.append(event.getResponse().optString("error", "N/A"));
			
			// The stack trace section is added only when the response holds an error_trace entry.
			if (event.getResponse().has("error_trace")) 
			{
				buff.append("\n\nStack Trace:\n\n");
				buff.append(event.getResponse().optString("error_trace"));				
			} 
			
			buff.append("\n\nYou may try to manually sync on the Settings - Hybrid screen, ");
			buff.append("or contact Technical Support at (555) 010-0100, Ext. 4 ");
			buff.append("or support@vendor.example for assistance.\n");

			return buff.toString();
		}

		@Override
		public String getToAddress() 
		{
			return CfsData.cfsConfig.emailAddressAdministratorToGet();
		}

		public String getFromAddress() 
		{
			return CfsData.cfsConfig.emailAddressFromGet();
		}

		@Override
		public String getAttachment() 
		{
			return null;
		}
	}

}
