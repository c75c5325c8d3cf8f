package unnamed;

import java.util.ArrayList;
import java.util.List;

/**
 * Hands out builders but tracks none of them. submit does nothing, and listRecords always returns
 * a new empty list.
 */
public class NoOpHandleProvider implements ProxyRegistry {

    @Override
    public ConfigBuilder newEntry() {
        return new TaskBuilderImpl(this);
    }

    @Override
    public void submit(final ConfigBuilder handle) {

    }

    @Override
    public List<ConfigBuilder> listRecords() {
        return new ArrayList<>();
    }
}
