/*
 * Supplies one WindowsIptablesStub, created at construction, as the credentials for every
 * getConfigurationInterface call.
 */
package unnamed;

public class WindowsIptablesProvider implements ConfigurationProvider{

    private WindowsIptablesStub stub;

    public WindowsIptablesProvider() {
        stub = new WindowsIptablesStub();
    }

    @Override
    public Credentials getConfigurationInterface() {
        return stub;
    }
    
}
