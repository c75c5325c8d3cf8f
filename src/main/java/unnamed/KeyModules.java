package unnamed;

/**
 * The optional modules that a licence key enables, as bit flags: 1 for Office 365, 2 for Palo
 * Alto. Keys are issued by the vendor; this class only reads them, and its builder makes none.
 */
public class KeyModules
{
	private static final long OFFICE_365 = 1L;
	private static final long PALO_ALTO = 2L;

	private final long value;

	public KeyModules(long value)
	{
		this.value = value;
	}

	public boolean isOffice365()
	{
		return (value & OFFICE_365) != 0;
	}

	public boolean isPaloAlto()
	{
		return (value & PALO_ALTO) != 0;
	}

	public static Builder builder()
	{
		return new Builder();
	}

	/** Collects module flags; no key is made from them here. */
	public static class Builder
	{
		private long value;

		public Builder setOffice365(boolean on)
		{
			value = on ? value | OFFICE_365 : value & ~OFFICE_365;
			return this;
		}

		public Builder setPaloAlto(boolean on)
		{
			value = on ? value | PALO_ALTO : value & ~PALO_ALTO;
			return this;
		}

		public KeyModules build()
		{
			return new KeyModules(value);
		}
	}

	/**
	 * Module keys are issued by the vendor with the licence; none is made by the product.
	 * @throws UnsupportedOperationException always
	 */
	public String getHexKey()
	{
		throw new UnsupportedOperationException("Licence keys are issued by the vendor; none is made here.");
	}
}
