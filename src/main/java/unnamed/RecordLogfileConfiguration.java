/*
 * Adapts a RecordConfigurations object to the LogfileConfiguration base: its name serves as both
 * the config name and the single entry of the name list, and the getter returns the configurations
 * as stored.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

import wc.reporter.parser.LogfileConfiguration;
import wc.reporter.parsers.configuration.RecordConfigurations;

/**
 * Base {@link LogfileConfiguration} using {@link RecordConfigurations} to parse log lines.
 */
public class RecordLogfileConfiguration extends LogfileConfiguration {

  private final RecordConfigurations configurations;

  public RecordLogfileConfiguration(final RecordConfigurations configurations) {
    // Null configurations throw a NullPointerException here, before any field is set.
    super(configurations.nameGet());

    this.configurations = configurations;
  }

  @Override
  public String configNameGet() {
    return this.configurations.nameGet();
  }


  @Override
  public List<String> getAllConfigurationNames() {

    // A new list is built on each call, so callers may change it freely.
    final List<String> result = new ArrayList<>();
    result.add(this.configurations.nameGet());
    return result;
  }

  /**
   * Gets the configurations instance.
   *
   * @return Current configurations instance.
   */
  public RecordConfigurations getConfigurations() {
    return this.configurations;
  }


}
