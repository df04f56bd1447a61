/*
 * Lease-managed record of a user's name, roles and optional e-mail, registered with the shared
 * lease manager as soon as it is constructed.
 */
package com.zenvalia.realtimebiz.bousers;

import com.zenvalia.kiron.rmi.Serializable;
import com.zenvalia.leasing.LeasedResource;
import com.zenvalia.leasing.SingletonLeaseManager;

import java.util.Collections;
import java.util.List;

/**
 * This class wraps a user name, a role list and an e-mail address
 */
public class BoUser extends LeasedResource implements Serializable {

	private List roles;
	private String userName;
	private String email;
	
	public BoUser(String userName, List roles) {
		super();
		// The lease lasts 30 * 60 * 1000 = 1,800,000 ms, i.e. 30 minutes; each getter renews it,
		// setRoles does not.
		super.setDuration(30 * 60 * 1000);

		SingletonLeaseManager.getInstance().register(this);

		this.userName = userName;
		this.roles = roles;
	}

	public BoUser(String userName, List roles, String email) {
		this(userName, roles);
		this.email = email;
	}
	
	public String getUserName() {
		this.renewLease();
		return userName;
	}

	/** 
	 * @return the roles in an pessimistic unmodifiable list                                                  
	 */
	public List getRoles() {
		this.renewLease();
		// The result is a read-only view of the current list: a later setRoles swaps in a new
		// list, so views already handed out keep showing the old one.
		return Collections.unmodifiableList(this.roles);
	}

	public void setRoles(List roles) {
		this.roles = roles;
	}

	public String getEmail() {
		this.renewLease();
		return this.email;
	}
}
