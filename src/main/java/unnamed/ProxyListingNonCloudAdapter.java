package unnamed;

import java.util.Collections;
import java.util.List;

/**
 * The proxy listing of a stand-alone installation: the cloud's proxy hosts and the customers they
 * serve exist only in the cloud, so nothing is listed and every lookup finds none (the PAC file
 * then names this server). Changes are not supported here.
 */
public class ProxyListingNonCloudAdapter implements ProfileRepository {

	@Override
	public void add(NamedValueList list) {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public void removeById(String id) {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public void replace(NamedValueList list) {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public List<NamedValueList> getEntries() {
		return Collections.emptyList();
	}

	@Override
	public void removeRule(String value) {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public NamedValueList updateEntry(String id, String value) {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public NamedValueList findById(String id) {
		return null;
	}

	@Override
	public NamedValueList findByName(String name) {
		return null;
	}

	@Override
	public NamedValueList findByHost(String host) {
		return null;
	}

	@Override
	public NamedValueList findDefault() {
		return null;
	}
}
