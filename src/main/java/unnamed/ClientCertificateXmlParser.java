/*
 * Collects the ClientCertificateData objects that XmlObjectReader reports through onObjectComplete
 * while parsing, ignoring other objects; load() calls parse() and then reads them with
 * getCertificates().
 */
package unnamed;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import wc.utils.cert.ClientCertificateData;

public class ClientCertificateXmlParser extends XmlObjectReader{

    private List<ClientCertificateData> entries = new ArrayList<>();

    public ClientCertificateXmlParser(String path) {
        super(path);
    }

    @Override
    public void onObjectComplete(Object o) {
        if(o instanceof ClientCertificateData)
            entries.add((ClientCertificateData) o);
    }

    /**
     * A read-only view of the same list, so it reflects objects added later.
     */
    public List<ClientCertificateData> getCertificates(){
        return  Collections.unmodifiableList(entries);
    }

}
