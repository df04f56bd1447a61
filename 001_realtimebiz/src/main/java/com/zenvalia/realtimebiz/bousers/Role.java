/*
 * Holds a role name; LDAPRoleMapper makes one per directory group, named by its cn.
 */
package com.zenvalia.realtimebiz.bousers;

import com.zenvalia.kiron.rmi.Serializable;

public class Role implements Serializable {
	private String roleName;

	public Role(String roleName) {
		this.roleName = roleName;
	}

	public String getRoleName() {
		return roleName;
	}
}
