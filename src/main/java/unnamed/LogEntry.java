package unnamed;

/**
 * Base interface implemented by all POJOs that can be derived from line by line parsers like {@link TextParser}.
 */
public interface LogEntry {

  /**
   * The source of the entry. E.g. the name of a file or application instance whatever is defined
   * within the specific config.
   *
   * @return The source of the entry.
   */
  String getSource();

  /**
   * The config id used to create this record from. If there is mapping between the {@link #getRecordName()} value and
   * the ID it is up to the specific implementation to decide this.
   *
   * @return The config id.
   */
  String getConfigId();

  /**
   * The name of the current entry. May be null e.g. if the name not required by implementation.
   * 
   * @return The record name, may be null.
   */
  String getRecordName();
  
  /**
   * The device log type of the entry. see {@link BaseToken.TokenKey#DEVICELOGTYPE}
   * 
   * @return The device log type.
   */
  String getDeviceLogType();


  /**
   * The ID of the current entry. Optional - not all implementations / types may require an id.
   *
   * @return The ID, null by default.
   */
  default String getId() {
    // Default implementation returns null
    return null;
  }

}
