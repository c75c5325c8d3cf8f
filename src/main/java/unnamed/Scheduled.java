package unnamed;

/**
 * Pairs a schedule handler with a label.
 */
public interface Scheduled {

	InstanceCertificateHandler getSchedule();

	String getLabel();

	// The callers name the certificate handler in other forms.
	default InstanceCertificateHandler getKeyStore() { return getSchedule(); }

	default InstanceCertificateHandler getKeystoreManager() { return getSchedule(); }

	default InstanceCertificateHandler getCertificateHandler() { return getSchedule(); }

}
