package com.zenvalia.realtimebiz.bousers;

import com.zenvalia.logging.VLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.naming.AuthenticationException;
import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

/**
 * Finds the users in an LDAP directory: under searchBase, by loginUserAttribute
 * and userObjectClass, searching with the admin credentials. The password is
 * checked by binding as the user. The attribute maps hold the requested
 * attributes (each a List of its values) and the user's DN under
 * "distinguishedName", which LDAPRoleMapper reads.
 */
public class LDAPUserSource extends BaseUserSource {
	static VLogger logger = VLogger.getVLogger(LDAPUserSource.class);

	private Properties properties;

	public void setProperties(Properties prop) {
		properties = prop;
	}

	public LoginResult login(String login, String password, List attributes) {
		return login(login, password, attributes, true);
	}

	/**
	 * @return the user's attributes on success, a failed result for an unknown
	 *         user or a wrong password, null when the directory can't be reached
	 */
	public LoginResult login(String login, String password, List attributes,
			boolean checkPassword) {
		try {
			Map userAttributes = findUser(login, attributes);
			if (userAttributes == null) {
				return new LoginResult(false, null);
			}
			if (checkPassword) {
				// an empty password would make an anonymous bind
				if (password == null || password.length() == 0) {
					return new LoginResult(false, null);
				}
				try {
					connect(properties, (String) userAttributes.get("distinguishedName"), password).close();
				} catch (AuthenticationException ae) {
					return new LoginResult(false, null);
				}
			}
			return new LoginResult(true, userAttributes);
		} catch (NamingException ne) {
			logger.error("Unable to check user " + login + " in the directory", ne);
			return null;
		}
	}

	/**
	 * @return the user's attributes, or null when the user is unknown or the
	 *         directory can't be reached
	 */
	public Map getUserAttributes(String username, List attributes) {
		try {
			return findUser(username, attributes);
		} catch (NamingException ne) {
			logger.error("Unable to read user " + username + " in the directory", ne);
			return null;
		}
	}

	private Map findUser(String login, List attributes) throws NamingException {
		DirContext ctx = connect(properties, properties.getProperty(Constants.adminNameParam, ""),
				properties.getProperty(Constants.adminPassParam, ""));
		try {
			SearchControls controls = new SearchControls();
			controls.setSearchScope(SearchControls.SUBTREE_SCOPE);
			controls.setReturningAttributes((String[]) attributes.toArray(new String[attributes.size()]));
			NamingEnumeration results = ctx.search(properties.getProperty(Constants.searchBaseParam),
					"(&(objectClass=" + properties.getProperty(Constants.userObjectClass) + ")("
							+ properties.getProperty(Constants.loginUserAttribute) + "={0}))",
					new Object[] { login }, controls);
			if (!results.hasMore()) {
				return null;
			}
			SearchResult result = (SearchResult) results.next();
			Map userAttributes = new HashMap();
			for (Iterator it = attributes.iterator(); it.hasNext();) {
				String name = (String) it.next();
				Attribute attribute = result.getAttributes().get(name);
				if (attribute != null) {
					List values = new ArrayList();
					for (NamingEnumeration all = attribute.getAll(); all.hasMore();) {
						values.add(all.next());
					}
					userAttributes.put(name, values);
				}
			}
			userAttributes.put("distinguishedName", result.getNameInNamespace());
			return userAttributes;
		} finally {
			ctx.close();
		}
	}

	static DirContext connect(Properties properties, String dn, String password) throws NamingException {
		Hashtable env = new Hashtable();
		env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
		env.put(Context.PROVIDER_URL, properties.getProperty(Constants.ldapURLParam));
		env.put(Context.SECURITY_AUTHENTICATION, "simple");
		env.put(Context.SECURITY_PRINCIPAL, dn);
		env.put(Context.SECURITY_CREDENTIALS, password);
		return new InitialDirContext(env);
	}
}
