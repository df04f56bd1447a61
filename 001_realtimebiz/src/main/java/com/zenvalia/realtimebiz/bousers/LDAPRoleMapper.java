package com.zenvalia.realtimebiz.bousers;

import com.zenvalia.logging.VLogger;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

/**
 * Maps a user of LDAPUserSource to the groups under groupSearchBase, of
 * groupObjectClass, whose groupSearchMember is the user's DN: each group is a
 * Role named by its cn. The directory is read with the ldapurl, adminName and
 * adminPassword settings of the rolemapper group.
 */
public class LDAPRoleMapper implements RoleMapper {
	static VLogger logger = VLogger.getVLogger(LDAPRoleMapper.class);

	private Properties properties;

	public void setProperties(Properties prop) {
		properties = prop;
	}

	/**
	 * @return the Roles of the user whose DN is the "distinguishedName"
	 *         attribute; none when the directory can't be reached
	 */
	public List getRoles(Map attributes) {
		List roles = new ArrayList();
		Object dn = (attributes == null) ? null : attributes.get("distinguishedName");
		if (dn == null) {
			return roles;
		}
		try {
			DirContext ctx = LDAPUserSource.connect(properties, properties.getProperty(Constants.adminNameParam, ""),
					properties.getProperty(Constants.adminPassParam, ""));
			try {
				SearchControls controls = new SearchControls();
				controls.setSearchScope(SearchControls.SUBTREE_SCOPE);
				controls.setReturningAttributes(new String[] { "cn" });
				NamingEnumeration results = ctx.search(properties.getProperty(Constants.groupSearchBaseParam),
						"(&(objectClass=" + properties.getProperty(Constants.groupObjectClass) + ")("
								+ properties.getProperty(Constants.groupSearchMember) + "={0}))",
						new Object[] { dn }, controls);
				while (results.hasMore()) {
					Attribute cn = ((SearchResult) results.next()).getAttributes().get("cn");
					if (cn != null) {
						roles.add(new Role((String) cn.get()));
					}
				}
			} finally {
				ctx.close();
			}
		} catch (NamingException ne) {
			logger.error("Unable to read the groups of " + dn + " in the directory", ne);
		}
		return roles;
	}

	/**
	 * @return a new list, the caller may add to it: the user's DN, which is all
	 *         this mapper needs, comes with every attribute map of LDAPUserSource
	 */
	public List getAttributes() {
		return new ArrayList();
	}
}
