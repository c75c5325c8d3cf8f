/*
 * Exposes one instance certificate handler, built from a settings name, under fixed keys as both
 * key store and trust store, and also as the scheduled item, with the given name as its label.
 */
package unnamed;

import java.util.HashMap;
import java.util.Map;

public class InstanceCertConfig implements CertificateProvider, Scheduled {
  public static final String INSTANCE_CERT_KEY = "InstanceCertKey";
  public static final String INSTANCE_CERT_TRUST = "InstanceCertTrust";

  // Private state
  private final String name;
  private final InstanceCertificateHandler certificate;

  /**
   * Constructor sets the name and creates the certificate handler.
   */
  public InstanceCertConfig(final String name, final String settingsName) {
    this.name = name;
    this.certificate = new InstanceCertificateHandler(settingsName);
  }

  public String getName() {
    return name;
  }

  public Map<String, KeyEntry> getKeyStores() {
    // Each call builds a new one-entry map, an anonymous HashMap subclass, so changes a caller
    // makes do not carry over to later calls.
    return new HashMap<String, KeyEntry>() {{
      put(INSTANCE_CERT_KEY, certificate);
    }};
  }

  public Map<String, TrustEntry> getTrustStores() {
    return new HashMap<String, TrustEntry>() {{
      put(INSTANCE_CERT_TRUST, certificate);
    }};
  }

  @Override
  public InstanceCertificateHandler getSchedule() {
    return certificate;
  }

  @Override
  public String getLabel() {
    return name;
  }
}
