package unnamed;

import java.util.ArrayList;
import java.util.List;

/**
 * Hands out builders but tracks none of them. detach does nothing, and listHandles always returns
 * a new empty list.
 */
public class NoOpHandleProvider implements ProxyRegistry {

    @Override
    public ConfigBuilder createHandle() {
        return new TaskBuilderImpl(this);
    }

    @Override
    public void detach(final ConfigBuilder handle) {

    }

    @Override
    public List<ConfigBuilder> listHandles() {
        return new ArrayList<>();
    }
}
