/*
 * Contract for a two-column table, written as start, any number of addRow calls, then finish.
 */
package unnamed;

public interface KeyValueTableBuilder {

    boolean addRow(String first, String second);


    KeyValueTableBuilder setFirstHeader(String val);

    KeyValueTableBuilder setSecondHeader(String val);

    KeyValueTableBuilder setTitle(String val);


    void start();

    void finish();

}
