/*
 * Credentials whose username and password are fixed notices that IPTables is absent on Windows.
 */
package unnamed;

public class WindowsIptablesStub implements Credentials{

    @Override
    public String getPassword() {
        return "No IPTables on Windows\n";
    }

    @Override
    public String getUsername() {
        return "REM No IPTables on Windows\n";
    }
    
}
