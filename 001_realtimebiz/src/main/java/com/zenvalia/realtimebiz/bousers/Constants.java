/*
 * Names of configuration properties and form fields used by authentication, LDAP lookup and role
 * mapping.
 */
package com.zenvalia.realtimebiz.bousers;

/**
 * Simple Constants class
 *
 */
public final class Constants {

    /**
     * Setting this authentication property to "1" makes AuthenticationWrapper accept every sign-in
     * and pass every role check.
     */
    public static final String debugMode = "authDisable";
    /**
     * Fully qualified class names, loaded by reflection, of the UserSource and RoleMapper
     * implementations.
     */
    public static final String authenticator = "authenticatorClass";
    public static final String rolemapper = "rolemapperClass";
    
    // for the LDAP authentication
    public static final String ldapURLParam = "ldapurl";
    public static final String adminNameParam = "adminName";
    /**
     * Decoded from Base64 by AuthenticationWrapper unless the plainTextPassword property is true.
     */
    public static final String adminPassParam = "adminPassword";
    public static final String searchBaseParam = "searchBase";
    public static final String searchDomainParam = "searchDomains";

    // form values
    public static final String userNameParam = "username";
    public static final String passwordParam = "password";
    public static final String domainName = "selectedDomain";

    // Error stuff
    public static final String requestURI = "originalURI";
    public static final String errorIndicative = "errorLogin";
    
    public static final String domainNamesParam = "domains";
    
    //for the LDAPUserResolver
    public static final String userResolver = "userResolver";
    public static final String userObjectClass = "userObjectClass";
    public static final String willSearchDomains = "willSearchDomains";
    public static final String loginUserAttribute = "loginUserAttribute";
	/**
	 * Names the user attribute whose value becomes the signed-in user's e-mail; leaving it unset
	 * skips the e-mail lookup.
	 */
	public static final String emailField = "emailField";
    public static final String attributeNames = "attributeNames";
    public static final String applicationRoles = "applicationRoles";
    
    //for the LDAPRoleMapper
    public static final String groupObjectClass = "groupObjectClass";
    public static final String groupSearchMember = "groupSearchMember";
    public static final String groupSearchBaseParam= "groupSearchBase";    
}
