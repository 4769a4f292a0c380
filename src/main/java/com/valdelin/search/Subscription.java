package com.valdelin.search;

// One client of the search service, as read from the client list
public class Subscription {
	private String subscriptionId;
	private String name;
	private String secretKey;
	private boolean serviceEnabled = false;
	private String searchCore;

	public void setSubscriptionId(String subscriptionId) {
		this.subscriptionId = subscriptionId;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getSecretKey() {
		return secretKey;
	}

	public void setSecretKey(String secretKey) {
		this.secretKey = secretKey;
	}

	// The text of search_service_enabled: 1 or true turns the service on
	public void setServiceEnabled(String serviceEnabled) {
		// Only exactly "1" or "true" after trimming turn the service on; "TRUE" or "yes" leave it
		// off. A null argument throws NullPointerException.
		String value = serviceEnabled.trim();
		this.serviceEnabled = value.equals("1") || value.equals("true");
	}

	public void setSearchCore(String searchCore) {
		// Trimmed so whitespace around the element text does not stop the match in coreAllowed.
		this.searchCore = searchCore.trim();
	}

	// A core is allowed when the service is on and it is the subscription's
	// search core, or its id where it has no search core
	public boolean coreAllowed(String core) {
		String allowed = (searchCore != null) ? searchCore : subscriptionId;
		// The match is exact and case-sensitive, and a null core is never allowed.
		return serviceEnabled && allowed.equals(core);
	}
}
