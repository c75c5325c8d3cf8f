package wc.utils.filebeat.modules;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * Jackson-mapped settings of Filebeat's o365 module (modules.d/o365.yml), with the audit
 * fileset options nested under "audit".
 */
public class O365Module {
    private String module = "o365";

    public static class O365ModuleTenant {
        private String id;
        private String name;

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        @Override
        public String toString() {
            return "O365ModuleTenant{id=" + id + ", name=" + name + '}';
        }
    }

    public static class O365ModuleAudit {
        private boolean enabled = false;

        @JsonProperty("var.application_id")
        private String applicationId;
        @JsonProperty("var.tenants")
        private List<O365ModuleTenant> tenants;
        @JsonProperty("var.client_secret")
        private String clientSecret;
        @JsonProperty("var.certificate")
        private String certificate;
        @JsonProperty("var.key")
        private String key;
        @JsonProperty("var.key_passphrase")
        private String keyPassphrase;

        public boolean isEnabled() {
            return enabled;
        }

        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }

        public String getApplicationId() {
            return applicationId;
        }

        public void setApplicationId(String applicationId) {
            this.applicationId = applicationId;
        }

        public List<O365ModuleTenant> getTenants() {
            return tenants;
        }

        public void setTenants(List<O365ModuleTenant> tenants) {
            this.tenants = tenants;
        }

        public String getClientSecret() {
            return clientSecret;
        }

        public void setClientSecret(String clientSecret) {
            this.clientSecret = clientSecret;
        }

        public String getCertificate() {
            return certificate;
        }

        public void setCertificate(String certificate) {
            this.certificate = certificate;
        }

        public String getKey() {
            return key;
        }

        public void setKey(String key) {
            this.key = key;
        }

        public String getKeyPassphrase() {
            return keyPassphrase;
        }

        public void setKeyPassphrase(String keyPassphrase) {
            this.keyPassphrase = keyPassphrase;
        }

        @Override
        public String toString() {
            // the secret and the key passphrase are masked so they do not end up in logs
            return "O365ModuleAudit{" +
                    "enabled=" + enabled +
                    ", applicationId=" + applicationId +
                    ", tenants=" + tenants +
                    ", clientSecret=" + (clientSecret == null ? null : "****") +
                    ", certificate=" + certificate +
                    ", key=" + key +
                    '}';
        }
    }

    /**
     * Defaults to a disabled instance, so getAudit is non-null unless set to null.
     */
    private O365ModuleAudit audit = new O365ModuleAudit();

    public String getModule() {
        return module;
    }

    public void setModule(String module) {
        this.module = module;
    }

    public O365ModuleAudit getAudit() {
        return audit;
    }

    public void setAudit(O365ModuleAudit audit) {
        this.audit = audit;
    }

    @Override
    public String toString() {
        return "O365Module{module=" + module + ", audit=" + audit + '}';
    }
}
