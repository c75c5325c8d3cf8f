package unnamed;

import java.util.List;

public interface ProxyRegistry
{

    /**
     * Returns a single builder; getAll lists every registered one.
     */
    ConfigBuilder getCurrent();

    void register(ConfigBuilder builder);

    List<ConfigBuilder> getAll();

}
