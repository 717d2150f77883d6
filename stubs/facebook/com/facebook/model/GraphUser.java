/*
 * Stand-in for the Facebook SDK (a sign-in service, not rebuilt here): only the members that the
 * app calls. The device's Facebook account comes from the system properties facebook.id,
 * facebook.name and facebook.email; with no facebook.id, opening a session fails.
 */
package com.facebook.model;

import java.util.HashMap;
import java.util.Map;

public class GraphUser {
	private final Map<String, Object> properties = new HashMap<String, Object>();

	public GraphUser(String id, String name, String email) {
		properties.put("id", id);
		properties.put("name", name);
		properties.put("email", email);
	}

	public String getId() {
		return (String) properties.get("id");
	}

	public String getName() {
		return (String) properties.get("name");
	}

	public Object getProperty(String name) {
		return properties.get(name);
	}

	public Map<String, Object> asMap() {
		return properties;
	}
}
