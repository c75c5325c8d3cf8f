package wc.jetty.jal.cloud;

import unnamed.ServerSerial;

public class AbstractCloudBase {
    private ServerSerial ident;

    public AbstractCloudBase(final String ident) {
        // Parses the serial once at construction; subclasses read it only through getIdent().
        this.ident = ServerSerial.ofSerial(ident);
    }

    public ServerSerial getIdent() {
        return this.ident;
    }
}
