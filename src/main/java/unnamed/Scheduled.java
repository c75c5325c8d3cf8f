package unnamed;

/**
 * Pairs a schedule handler with a label.
 */
public interface Scheduled {

	InstanceCertificateHandler getSchedule();

	String getLabel();

}
