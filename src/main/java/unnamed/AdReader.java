/*
 * Reads configuration objects from an XML source and collects every adConfigurationData it
 * completes, in document order, for getConfigs. A password beginning with "0x" is treated as hex,
 * decrypted with the given CipherKey and turned into a String with the platform default charset;
 * any other password is kept as is.
 */
package unnamed;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import wc.utils.ad.adConfigurationData;

public final class AdReader extends XmlObjectReader
{
	private static final String LOG_SOURCE = "adReader";
	private final List<adConfigurationData> configs;
	private final CipherKey decoder;
	
	public AdReader(String path, CipherKey decoder)
	{
		super(path);
		configs = new ArrayList<>();
		this.decoder = decoder;
	}
	
	public AdReader(InputStream in, CipherKey decoder)
	{
		super(in);
		configs = new ArrayList<>();
		this.decoder = decoder;
	}
	
	@Override
	public void onObjectComplete(Object object)
	{
		String methodName = "foundObject";
		if ( object instanceof adConfigurationData )
		{
			adConfigurationData cd = (adConfigurationData)object;
			String pwd = cd.passwordGet();
			cd.passwordSet(pwd.startsWith("0x") ? new String(decoder.decrypt(NtlmUtils.hexStringToBytes(pwd))) : pwd);
			configs.add( (adConfigurationData)object );
		}
	}
	
	public List<adConfigurationData> getConfigs()
	{
		return configs;
	}
}
