/*
 * Builds a lookup from subscription id to Subscription out of a parsed auth XML document. Each
 * subscription element supplies its id attribute and the text of its first title, derived_key and
 * search_service_enabled elements. search_core is optional. A later element with the same id
 * replaces an earlier one.
 */
package com.valdelin.search;

import java.util.HashMap;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class SubscriptionCollection {
	private HashMap<String,Subscription> collection;
	
	public SubscriptionCollection (Document authXmlDoc){
		NodeList clients = authXmlDoc.getElementsByTagName("subscription");
		collection = new HashMap<String,Subscription>();
		
		for (int i = 0; i < clients.getLength(); i++){
			Element subscriptionNode = (Element)clients.item(i);
			
			Subscription s = new Subscription();
			
			// getAttribute returns "" when there is no id, so such an entry is stored under "".
			String subscriptionId = subscriptionNode.getAttribute("id");
			s.setSubscriptionId(subscriptionId);
			
			// item(0) is null when the child element is missing, and the call on it then throws,
			// which stops the whole build.
			s.setName(subscriptionNode.getElementsByTagName("title").item(0).getTextContent());
			
			s.setSecretKey(subscriptionNode.getElementsByTagName("derived_key").item(0).getTextContent());

			s.setServiceEnabled(subscriptionNode.getElementsByTagName("search_service_enabled").item(0).getTextContent());
			
			NodeList cores = subscriptionNode.getElementsByTagName("search_core");
			if (cores.getLength() > 0) {
				// Only set the core if there is one to set.
				s.setSearchCore(cores.item(0).getTextContent());
			}
			
			put(subscriptionId, s);
		}
	}
	
	public void put(String key, Subscription value) {
		collection.put(key, value);
	}

	public Subscription get(String key) {
		return collection.get(key);
	}
}
