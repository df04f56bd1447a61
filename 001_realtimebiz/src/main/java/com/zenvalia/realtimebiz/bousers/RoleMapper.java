/*
 * Turns user attributes into role lists; getAttributes names the attributes a login must fetch for
 * getRoles.
 */
package com.zenvalia.realtimebiz.bousers;

import java.util.List;
import java.util.Map;
import java.util.Properties;

public interface RoleMapper {
	public void setProperties(Properties prop);
	
	public List getRoles(Map attributes);
	
	public List getAttributes();

}
