package unnamed;

/**
 * Stand-in for the maker's licence-key generator (the client activation key given to a new cloud
 * customer): keys are issued by the maker only, so none is made here and encode() always refuses.
 */
public final class LicenseKeyGenerator
{
	private LicenseKeyGenerator()
	{
	}

	public static LicenseKeyGenerator create()
	{
		return new LicenseKeyGenerator();
	}

	public LicenseKeyGenerator withExpiryDate(long expiryDate)
	{
		return this;
	}

	public LicenseKeyGenerator withClients(int clients)
	{
		return this;
	}

	public LicenseKeyGenerator withProxies(int proxies)
	{
		return this;
	}

	public LicenseKeyGenerator withSerial(String serial)
	{
		return this;
	}

	/** @throws UnsupportedOperationException always: no licence key is made */
	public String encode()
	{
		throw new UnsupportedOperationException("Licence keys are issued by the maker; none is made here.");
	}
}
