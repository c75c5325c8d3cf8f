package unnamed;

/**
 * Report configurations, scheduled reports and report history of the non-cloud installation: the
 * same tables as a cloud customer, in the local database, under the installation's own address.
 */
public class ReportsNonCloudAdapter extends ReportsCloudAdapter {

	public ReportsNonCloudAdapter() {
		super(DeviceAddress.fourSerial);
		registerStatements();
	}
}
