/*
 * BoUser tied to the KIP of the client session that signed in; AuthenticationWrapper stores it
 * under that KIP.
 */
package com.zenvalia.realtimebiz.bousers;

import java.util.List;

public class BoKipUser extends BoUser {

	private String kip;

	public BoKipUser(String userName, String kip, List roles) {
		super(userName, roles);
		this.kip = kip;
	}

	public BoKipUser(String username, String kip, List roles, String email) {
		super(username, roles, email);
		this.kip = kip;
	}

	public String getKip() {
		// Reading the KIP renews the lease, as the BoUser getters do.
		this.renewLease();
		return kip;
	}
}
