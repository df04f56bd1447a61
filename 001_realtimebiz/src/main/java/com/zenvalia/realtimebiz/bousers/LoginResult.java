/*
 * Outcome of a UserSource login: whether the credentials were accepted, and the attributes
 * returned for the user, which AuthenticationWrapper passes to the role mapper.
 */
package com.zenvalia.realtimebiz.bousers;

import java.util.Map;

public class LoginResult {
	private boolean loginSucess;

	/**
	 * Read by attribute name; the e-mail entry may hold a list or a string.
	 */
	private Map userAttributes;

	public LoginResult(boolean success, Map attributes) {
		loginSucess = success;
		userAttributes = attributes;
	}

	public boolean isLoginSucess() {
		return loginSucess;
	}

	public void setLoginSucess(boolean loginSucess) {
		this.loginSucess = loginSucess;
	}

	public Map getUserAttributes() {
		return userAttributes;
	}

	public void setUserAttributes(Map userAttributes) {
		this.userAttributes = userAttributes;
	}

	public String toString() {
		return "Login Sucess = " + loginSucess + " userAttributes = " + userAttributes;
	}
}
