/*
 * Converts a License2 into a flat JSONObject with user limit, serial number, registered company,
 * product name, a type label and a formatted expiration date; office365Enabled is not written.
 */
package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

public class LicenseJsonConverter implements JsonSerializer2<License2>
{
	/** {@inheritDoc} */
	@Override
	public License2 fromJson(final JSONObject o) throws JSONException
	{
		throw new UnsupportedOperationException("Not supported yet.");
	}

	/** {@inheritDoc} */
	@Override
	public JSONObject toJson(final License2 l) throws JSONException
	{
		final JSONObject o = new JSONObject();

		o.put("userLimit", l.getUserLimit());
		o.put("serialNumber", l.getSerialNumber());
		o.put("registeredCompany", l.getRegisteredCompany());
		o.put("productName", l.getProductName());
		// The evaluation flag becomes a text label, so true is written as "Evaluation" and false
		// as "Licensed".
		o.put("type", l.isEvaluation() ? "Evaluation" : "Licensed");
		// The expiration date must be set, since a null date throws NullPointerException when
		// format is called.
		o.put("expirationDate", l.getExpirationDate().format(LogRecordJsonSerializer.ISO_TIMESTAMP_FORMAT));

		return o;
	}

	/** {@inheritDoc} */
	@Override
	public License2 fromJsonAt(final JSONObject o, final long offset) throws JSONException
	{
		throw new UnsupportedOperationException("Not supported yet.");
	}

	/** {@inheritDoc} */
	@Override
	public JSONObject toJsonAt(final License2 t, final long offset) throws JSONException
	{
		throw new UnsupportedOperationException("Not supported yet.");
	}

}
