/*
 * Groups record configurations under one name together with an optional defaults configuration.
 * Configurations are added one at a time. getConfigurations merges each with the defaults through
 * RecordConfiguration.mergeDefault and returns new merged objects, while the stored list stays
 * unmerged.
 */
package wc.reporter.parsers.configuration;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import unnamed.XmlCommandSerializer;

/**
 * A named set of record configurations with shared defaults.
 */
public class RecordConfigurations {
        
    private String name;
    private RecordConfiguration defaults;
    /**
     * Exposed only as an unmodifiable view, so configsAdd is the only way to add entries.
     */
    private final List<RecordConfiguration> configs = new ArrayList<>();

    /**
     * The name of these configurations.
     * @return String
     */
    public String nameGet() {
        return name;
    }

    public void nameSet(String name) {
        this.name = name;
    }

    /**
     * the defaults and the configs can be configured independently. So that is why there are getters and setters.
     */
    public RecordConfiguration defaultsGet() {
        return defaults;
    }

    public void defaultsSet(RecordConfiguration defaults) {
        this.defaults = defaults;
    }

    public List<RecordConfiguration> configsGet() {
        return Collections.unmodifiableList(this.configs);
    }

    public void configsAdd(RecordConfiguration config) {
        this.configs.add(config);
    }

    public String toXmlScript(String objectName) {
        return XmlCommandSerializer.buildObjectXml(this, objectName);
    }

    @Override
    public int hashCode() {
        int hash = 7;
        hash = 37 * hash + Objects.hashCode(this.name);
        hash = 37 * hash + Objects.hashCode(this.defaults);
        hash = 37 * hash + Objects.hashCode(this.configs);
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final RecordConfigurations other = (RecordConfigurations) obj;
        if (!Objects.equals(this.name, other.name)) {
            return false;
        }
        if (!Objects.equals(this.defaults, other.defaults)) {
            return false;
        }
        if (!Objects.equals(this.configs, other.configs)) {
            return false;
        }
        return true;
    }


    @Override
    public String toString() {
        StringBuilder sbuf = new StringBuilder(512);
        sbuf.append("RecordConfigurations[name=").append(this.name).append("]");
        if (null != this.defaults && null != this.defaults.configNameGet()) {
           sbuf.append("[Default=").append(this.defaults.configNameGet()).append("]");
        }
        // Appends each configuration's own toString in list order.
        this.configs.stream().forEachOrdered(c -> sbuf.append(c));
        return sbuf.toString();
    }

    public Collection<RecordConfiguration> getConfigurations() {
        // Without defaults a fresh blank configuration is used, so the merge then fills in only a
        // null configName.
        RecordConfiguration defaultConfig = null != this.defaults ? this.defaults : new RecordConfiguration();
        if (null == defaultConfig.configNameGet()) {
            // When the stored defaults have no name, this sets the group name on that stored
            // object itself, so later calls to defaultsGet see it.
            defaultConfig.configNameSet(this.name);
        }
        // Collecting into a set keeps only one of any merged configurations that are equal, and
        // the result has no defined order.
        return configs.stream().map(c -> c.mergeDefault(defaultConfig)).collect(Collectors.toSet());
    }
}
