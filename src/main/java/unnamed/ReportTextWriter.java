/*
 * Writes a key/value table as plain text lines to a string consumer. The title becomes "#title"
 * and each row becomes "#key: value", each ending in a newline.
 */
package unnamed;

import java.util.function.Consumer;

/**
 * Uses the format #key: value to output a single row of lines.
 *
 *
 */
public class ReportTextWriter implements KeyValueTableBuilder {


    private final Consumer<String> consumer;

    /**
     * Creates a builder that uses text formatting.
     *
     * @param consumer the writer.
     */
    public ReportTextWriter(final Consumer<String> consumer) {
        this.consumer = consumer;
    }

    /**
     * Always reports success; for example, key Version and value 5 produce "#Version: 5" plus a
     * newline.
     */
    @Override
    public boolean addRow(final String key, final String value) {
        consumer.accept(String.format("#%s: %s\n", key, value));
        return true;
    }

    /**
     * Both header setters ignore their argument and only return this for chaining; start and
     * finish write nothing.
     */
    @Override
    public KeyValueTableBuilder setFirstHeader(final String firstHeader) {
        return this;
    }

    @Override
    public KeyValueTableBuilder setSecondHeader(final String secondHeader) {
        return this;
    }

    @Override
    public KeyValueTableBuilder setTitle(final String tableTitle) {
        consumer.accept(String.format("#%s\n", tableTitle));
        return this;
    }

    @Override
    public void start() {
    }

    @Override
    public void finish() {
    }

}
