/*
 * A report field template with four fields (id, key, label and render type), filled either through
 * setters or a fluent builder. newBuilder returns a builder that writes into one FieldTemplate in
 * place and hands back that same object from build. Equality and hashing cover all four fields,
 * including the id. A template with a null id therefore differs from an otherwise identical one
 * that carries an id.
 */
package wc.config.adapter.common.reporttemplates.entity;

import java.util.Objects;

public class FieldTemplate {

    private Long id;
    private String key;
    private String label;
    private String renderType;

    public FieldTemplate() {
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getRenderType() {
        return renderType;
    }

    public void setRenderType(String renderType) {
        this.renderType = renderType;
    }

    @Override
    public int hashCode() {
        // All four fields feed the hash, the same set that equals compares, so equal templates
        // always hash alike.
        int hash = 3;
        hash = 41 * hash + Objects.hashCode(this.id);
        hash = 41 * hash + Objects.hashCode(this.key);
        hash = 41 * hash + Objects.hashCode(this.label);
        hash = 41 * hash + Objects.hashCode(this.renderType);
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
        final FieldTemplate other = (FieldTemplate) obj;
        if (!Objects.equals(this.key, other.key)) {
            return false;
        }
        if (!Objects.equals(this.label, other.label)) {
            return false;
        }
        if (!Objects.equals(this.renderType, other.renderType)) {
            return false;
        }
        if (!Objects.equals(this.id, other.id)) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return "Field{" + "id=" + id + ", key=" + key + ", label=" + label + ", renderType=" + renderType + '}';
    }
    
    public static FieldTemplateBuilder newBuilder()
    {
        return new FieldTemplateBuilder();
    }
    
    /**
     * Assigns the outer class's private fields directly, which a nested class may do, bypassing
     * the public setters.
     */
    public static class FieldTemplateBuilder {
        
        /**
         * Created once per builder; every setter mutates it and build returns it. Setter calls
         * after build change the template already returned, and calling build twice yields the
         * same object.
         */
        private final FieldTemplate instance;
        
        /**
         * Private, so a builder can only be obtained through newBuilder.
         */
        private FieldTemplateBuilder()
        {
            instance = new FieldTemplate();
        }
        
        public FieldTemplateBuilder setId(Long id)
        {
            instance.id = id;
            return this;
        }

        public FieldTemplateBuilder setKey(String key)
        {
            instance.key = key;
            return this;
        }

        public FieldTemplateBuilder setLabel(String label)
        {
            instance.label = label;
            return this;
        }

        public FieldTemplateBuilder setRenderType(String renderType)
        {
            instance.renderType = renderType;
            return this;
        }
        
        public FieldTemplate build() 
        {
            return instance;
        }
    }
}
