function FindProxyForURL(url, host) {
	var bypassLocal = {2};
	var directSites = [{1}];
	if (bypassLocal && (isPlainHostName(host) || host == "127.0.0.1" || host == "localhost")) {
		return "DIRECT";
	}
	for (var i = 0; i < directSites.length; i++) {
		if (host == directSites[i] || dnsDomainIs(host, "." + directSites[i])) {
			return "DIRECT";
		}
	}
	return "{0}";
}
