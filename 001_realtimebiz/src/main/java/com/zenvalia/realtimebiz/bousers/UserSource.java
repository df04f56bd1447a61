/*
 * Contract for a source of users: configured by properties, it checks logins, optionally skipping
 * the password, and reads named user attributes.
 */
package com.zenvalia.realtimebiz.bousers;

import java.util.List;
import java.util.Map;
import java.util.Properties;

public interface UserSource {
	public void setProperties(Properties prop);

	public LoginResult login(String username, String password, List attributes);

	public LoginResult login(String username, String password, List attributes, boolean checkPassword);

	public List getDomains();

	public Map getUserAttributes(String username, List attributes);
}
