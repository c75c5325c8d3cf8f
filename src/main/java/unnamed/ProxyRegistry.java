package unnamed;

import java.util.List;

public interface ProxyRegistry
{

    /**
     * Returns a new builder; submit stores it and listRecords lists the stored ones.
     */
    ConfigBuilder newEntry();

    void submit(ConfigBuilder builder);

    List<ConfigBuilder> listRecords();

}
