package unnamed;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import wc.browser.accounts.browserUserAccountData;

/**
 * Xml reader for a browser account file.
 */
public final class BrowserAccountReader extends XmlObjectReader {
    private static final String logName = "browserUserAccountXmlReader";
    private final ArrayList<browserUserAccountData> accounts = new ArrayList<>();
    private final CipherKey passwordCodec;

    /**
     * Create the reader with a browser account file to read.
     */
    public BrowserAccountReader(String accountFile) {
        super(accountFile);
        // Readers built from a file use the default key, so their passwords are not re-encrypted.
        this.passwordCodec = CipherKey.getDefault();
    }

    public BrowserAccountReader(InputStream inputStream, CipherKey passwordCodec) {
        super(inputStream);
        this.passwordCodec = passwordCodec;
    }

    @Override
    public void onObjectComplete(Object obj) {
        if (obj instanceof browserUserAccountData) {
            browserUserAccountData data = (browserUserAccountData)obj;
            // Re-encrypt passwords that were read with a non-default cipher
            if (!passwordCodec.equals(CipherKey.getDefault())) {
                // The password is decrypted with the given key, turned into a String as ISO-8859-1
                // (one char per byte), and re-encrypted with encryptPassword.
                data.passwordSet(browserUserAccountData.encryptPassword(new String(passwordCodec.decrypt(data.passwordGet()), StandardCharsets.ISO_8859_1)));
            }
            // An account with an empty allowed set gets group "1".
            if (data.allowedGaiGet().isEmpty()) {
                // if empty allowed gai allow 1
                data.allowedGaiGet().groupAdd("1");
            }
            accounts.add(data);
        }
    }

    public ArrayList<browserUserAccountData> getAccounts() {
        // Returns the internal list, not a copy.
        return accounts;
    }
}
