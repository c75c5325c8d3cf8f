/*
 * Maps a Microsoft module's configuration for Jackson: a module name plus a nested Defender ATP
 * section whose fields bind to the dotted var.oauth2 keys. The tenant id is not stored.
 * getTenantId extracts it from the token URL, and the static getTokenUrl builds a URL from a
 * tenant id, so the two reverse each other. @JsonIgnore keeps the derived tenant id out of the
 * serialized properties.
 */
package wc.utils.filebeat.modules;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MicrosoftModule {
    private String module;
    public static class MicrosoftModuleDefenderatp {
        /**
         * The section stays disabled unless the input sets enabled.
         */
        private boolean enabled = false;

        @JsonProperty("var.oauth2.client.id")
        private String clientId;
        @JsonProperty("var.oauth2.client.secret")
        private String clientSecret;
        @JsonProperty("var.oauth2.token_url")
        private String tokenUrl;

        /**
         * For tenant "abc", the tenant id is inserted as the path segment just before
         * /oauth2/token.
         */
        public static String getTokenUrl(final String tenantId) {
            return String.format("https://login.microsoftonline.com/%s/oauth2/token", tenantId);
        }

        @JsonIgnore
        public String getTenantId() {
            // Without a token URL there is no tenant id to derive.
            if(tokenUrl == null) return null;

            // matches requires the whole URL to fit the pattern, so any extra text such as a query
            // string yields null. A URL built by getTokenUrl("abc") gives back "abc" as group 1.
            final Pattern tokenPattern = Pattern.compile("https://login.microsoftonline.com/(.*)/oauth2/token");
            Matcher matcher = tokenPattern.matcher(tokenUrl);
            if (matcher.matches()) {
                return matcher.group(1);
            } else {
                return null;
            }
        }

        public boolean isEnabled() {
            return enabled;
        }

        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }

        public String getClientId() {
            return clientId;
        }

        public void setClientId(String clientId) {
            this.clientId = clientId;
        }

        public String getClientSecret() {
            return clientSecret;
        }

        public void setClientSecret(String clientSecret) {
            this.clientSecret = clientSecret;
        }

        public String getTokenUrl() {
            return tokenUrl;
        }

        public void setTokenUrl(String tokenUrl) {
            this.tokenUrl = tokenUrl;
        }

        @Override
        public String toString() {
            // the client secret is masked so it does not end up in logs
            return "MicrosoftModuleDefenderatp{" +
                    "enabled=" + enabled +
                    ", clientId=" + clientId +
                    ", clientSecret=" + (clientSecret == null ? null : "****") +
                    ", tenantId=" + getTenantId() +
                    '}';
        }
    }

    @JsonProperty("defender_atp")
    private MicrosoftModuleDefenderatp defender = new MicrosoftModuleDefenderatp();

    public String getModule() {
        return module;
    }

    public void setModule(String module) {
        this.module = module;
    }

    public MicrosoftModuleDefenderatp getDefender() {
        return defender;
    }

    public void setDefender(MicrosoftModuleDefenderatp defender) {
        this.defender = defender;
    }

    @Override
    public String toString() {
        // The nested section's toString masks the client secret.
        return "MicrosoftModule{" +
                "module=" + module +
                ", defender=" + defender +
                '}';
    }
}
