/*
 * Builds one iptables adapter when the provider is created and hands that same instance to every
 * caller that asks for it.
 */
package unnamed;

/**
 * Provides the Linux iptables adapter.
 *
 */
public class IptablesAdapterProvider implements ConfigurationProvider
{
    private IptablesSystemLinuxAdapter adapter = new IptablesSystemLinuxAdapter();

    @Override
    public Credentials getConfigurationInterface() {
        return this.adapter;
    }

}
