/*
 * Receives email events and sends each one through either the cloud or the non-cloud sender,
 * chosen per event from the product info.
 */
package unnamed;

import wc.cf.server.cfsCfgMaster;
import wc.utils.event.WCEvent;
import wc.utils.event.WCEventHandler;

public class EmailEventHandler implements WCEventHandler<PasswordEmailEvent>
{

	@Override
	public void handleEvent(PasswordEmailEvent event)
	{
		// A new injector is built on every event, so no injector or sender instance carries over
		// from one event to the next.
		Injector adminEmailInjector = InjectorFactory.createInjector(new EmailProviderModule());
		if (cfsCfgMaster.productInfo.isCloud())
		{
			adminEmailInjector.getInstance(CloudEmailSender.class).sendEmailFromEvent(event);
		}
		else
		{
			adminEmailInjector.getInstance(NonCloudEmailSender.class).sendEmailFromEvent(event);
		}
	}

	public Class<? extends WCEvent> getEventClass()
	{
		return PasswordEmailEvent.class;
	}

	public Class<? extends WCEvent> getInterestedEventClass()
	{
		return PasswordEmailEvent.class;
	}
	
	/**
	 * Any two instances compare equal and share hash 1, so a hash-based set holds at most one
	 * handler of this class.
	 */
	@Override
	public int hashCode()
	{
		return 1;
	}

	@Override
	public boolean equals(Object o)
	{
		if (o == null)
		{
			return false;
		}

		if (getClass() != o.getClass())
		{
			return false;
		}

		return true;
	}

}
