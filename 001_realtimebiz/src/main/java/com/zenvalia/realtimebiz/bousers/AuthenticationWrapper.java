/*
 * Authenticates remote clients identified by a KIP string and answers role checks for them. A
 * lazily built singleton reads the authentication and rolemapper properties, then instantiates the
 * configured UserSource and RoleMapper by class name. signIn passes credentials to the UserSource,
 * maps the returned attributes to roles, and admits the user only if some role name matches an
 * active perspective; the admitted BoKipUser is stored by KIP in authenticatedKips. Static helpers
 * read the caller's KIP and language from the browser connection's cookies and look up role names
 * by KIP or by username. Stored users have this instance as listener, so objectDisposed removes
 * them again.
 */
package com.zenvalia.realtimebiz.bousers;

import com.zenvalia.kiron.Base64Coder;
import com.zenvalia.kiron.Disposable;
import com.zenvalia.kiron.DisposableObjectListener;
import com.zenvalia.kiron.PeerProperties;
import com.zenvalia.kiron.krouter.BrowserKRouterConnection;
import com.zenvalia.kiron.krouter.KRouter;
import com.zenvalia.kiron.kvn.KRouterConnection;
import com.zenvalia.kiron.rmi.RMIServer;
import com.zenvalia.kiron.rmi.RemoteObject;
import com.zenvalia.logging.VLogger;
import com.zenvalia.realtimebiz.ConfigurationManager;
import com.zenvalia.realtimebiz.Translator;
import com.zenvalia.realtimebiz.commons.domain.Perspective;
import com.zenvalia.realtimebiz.commons.domain.persistence.factory.CommonEntityManagerFactory;

import java.security.Principal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import jcifs.smb.NtlmPasswordAuthentication;

public class AuthenticationWrapper implements RemoteObject,
		DisposableObjectListener {
	static VLogger logger = VLogger.getVLogger(AuthenticationWrapper.class);

	/**
	 * Created by the first getInstance call and kept for the life of the class.
	 */
	private static AuthenticationWrapper instance;

	/**
	 * When true, sign-in accepts any credentials and every role check passes.
	 */
	private boolean debugMode = false;

	private UserSource userSource;

	private RoleMapper roleMapper;

	// Contains mapping from KIP to BoUser
	private Hashtable authenticatedKips = new Hashtable();

	/**
	 * Cache from user name to BoUser, filled by getUsernameRoleNames and emptied entry by entry in
	 * objectDisposed.
	 */
	private Hashtable usernameRoles = new Hashtable();

	/**
	 * Name of the user attribute holding the e-mail address; null when not configured, in which
	 * case no e-mail is requested or stored.
	 */
	private String emailField;

	private AuthenticationWrapper() {
		super();
		try {

			// Get properties file
			Properties authProps = ConfigurationManager.get().getProperties(
					"authentication");
			Properties roleProps = ConfigurationManager.get().getProperties(
					"rolemapper");

			// Unless plainTextPassword is true (the default, compared case-insensitively), the
			// configured admin password is Base64-encoded and is replaced by its decoded form
			// before the properties reach the UserSource.
			if (! "true".equals(authProps.getProperty("plainTextPassword", "true").toLowerCase())) {
				if(authProps.getProperty(Constants.adminPassParam) == null)
					logger.info("adminPassword is missing in configuration, using blank password");
				else
					authProps.setProperty(Constants.adminPassParam, Base64Coder.decodeString(authProps
							.getProperty(Constants.adminPassParam)));
			}

			emailField = authProps.getProperty(Constants.emailField, null); // no
																			// default
																			// value

			// Debug
			debugMode = "1".equals(authProps.getProperty(Constants.debugMode));
			String authenticatorClassName;

			authenticatorClassName = authProps.getProperty(Constants.authenticator);
			String roleMapperClassName = roleProps.getProperty(Constants.rolemapper);
			// Both classes are loaded by name and need public no-argument constructors; a missing
			// or empty authenticator name stops construction.
			if ((authenticatorClassName == null)
					|| ("".equals(authenticatorClassName))) {
				throw new RuntimeException(
						"No authenticator set for Authentication Wrapper");
			} else {
				userSource = (UserSource) Class.forName(authenticatorClassName)
						.newInstance();
				userSource.setProperties(authProps);
				roleMapper = (RoleMapper) Class.forName(roleMapperClassName)
						.newInstance();
				roleMapper.setProperties(roleProps);
			}
		} catch (InstantiationException ie) {
			throw new RuntimeException(ie);
		} catch (ClassNotFoundException cnfe) {
			throw new RuntimeException(cnfe);
		} catch (IllegalAccessException iae) {
			throw new RuntimeException(iae);
		}
	}

	/**
	 * Returns the literal "success" on admission, otherwise a translated denial for the first
	 * failing check: no result from the user source, rejected credentials, no roles, or no role
	 * named like an active perspective. Login and password arrive Base64-encoded. On success the
	 * user is registered under the given KIP, replacing any earlier user for that KIP.
	 */
	public String signIn(String kip, String login, String password) {

		// Decode strings
		login = Base64Coder.decodeString(login);
		password = Base64Coder.decodeString(password);
		// With authentication disabled, any credentials are accepted and the user gets two fixed
		// debug roles.
		if (debugMode) {
			List debugRoles = new ArrayList();
			debugRoles.add(new Role("Debug Role1"));
			debugRoles.add(new Role("Debug Role2"));
			BoKipUser boUser = new BoKipUser(login, kip, debugRoles);
			boUser.addListener(this);
			registerUser(boUser);
			logger.info("Authentication is disabled, returning success on signIn");
			return "success";
		}

		// First get user attributes from authentication source
		List userAttributes = roleMapper.getAttributes();

		// ugly mix
		if (emailField != null)
			userAttributes.add(emailField);

		// The attribute list tells the user source which attributes to return, so the role mapper
		// and the e-mail lookup can read them.
		LoginResult loginResult = userSource.login(login, password,
				userAttributes);
		
		if (loginResult == null) {
			return Translator.translate("Access denied: unable to check your privileges");
		} else if (! loginResult.isLoginSucess()) {
			return Translator.translate("Access denied: invalid username or password");
		} else {
			logger.debug("User: " + login + " attributes: "
					+ new Hashtable(loginResult.getUserAttributes()).toString());

			List operatorRoles = roleMapper.getRoles(loginResult
					.getUserAttributes());
			// A null and an empty role list are treated alike: insufficient privileges.
			if ((operatorRoles != null) && !(operatorRoles.size() == 0)) {

				// get all active perspectives
				Collection perspectives = CommonEntityManagerFactory
						.getCommonEntityManager().getPerspectives();

				logger.debug("RTB active perspectives: "
						+ new ArrayList(perspectives).toString());
				logger.debug("User active roles: "
						+ new ArrayList(operatorRoles).toString());

				// if the user is part of at least one perspective, then he can
				// log in
				Iterator perspecs = perspectives.iterator();
				Perspective perspec;
				Iterator roles;
				Role role;
				boolean canSeePerspective = false;
				// Perspective names are compared with role names ignoring case, so perspective
				// "Sales" matches role "SALES". One match is enough; the inner break only ends the
				// scan of roles for the current perspective.
				while (perspecs.hasNext()) {
					perspec = (Perspective) perspecs.next();
					roles = operatorRoles.iterator();
					while (roles.hasNext()) {
						role = (Role) roles.next();
						if (perspec.getName().equalsIgnoreCase(
								role.getRoleName())) {
							canSeePerspective = true;
							break;
						}
					}
				}

				if (!canSeePerspective) {
					logger.debug("User: " + login
							+ " does not have access for at least one perspective");
					return Translator.translate("Access denied: insufficient privileges");
				}
				
				String userEmail = null;
				// The e-mail attribute may come back as a list, whose first entry is used, or as a
				// plain string; any other type leaves the e-mail null.
				if (emailField != null) {
					Object o = loginResult.getUserAttributes().get(emailField);
					if (o != null) {
						if (o instanceof List) {
							if (((List) o).size() > 0)
								userEmail = (String) ((List) o).get(0);
						} else
							if (o instanceof String) {
							userEmail = (String) o;
						}
					}
				}

				BoKipUser loggedInUser = new BoKipUser(login, kip,
						operatorRoles, userEmail);
				// The listener lets objectDisposed drop this KIP entry once the user object is
				// disposed.
				loggedInUser.addListener(this);
				registerUser(loggedInUser);
				return "success";
			} else {
				// Log in user has no roles
				logger.debug("User: " + login + " has no roles");
				return Translator.translate("Access denied: insufficient privileges");
			}
		}
	}

	// Helper method for automatic sign in
	private boolean signIn(String kip, String login) {
		// Repeats the role and perspective checks of the public signIn for a user already
		// identified by NTLM in isAuthenticated, calling the four-argument login with false as its
		// last argument and reporting only success or failure; nothing is logged or translated
		// here.
		List userAttributes = roleMapper.getAttributes();

		// ugly mix
		if (emailField != null)
			userAttributes.add(emailField);

		LoginResult loginResult = userSource
				.login(login, "", userAttributes, false);

		if (loginResult != null && loginResult.isLoginSucess()) {
			List operatorRoles = roleMapper.getRoles(loginResult
					.getUserAttributes());
			if ((operatorRoles != null) && !(operatorRoles.size() == 0)) {

				// get all active perspectives
				Collection perspectives = CommonEntityManagerFactory
						.getCommonEntityManager().getPerspectives();

				// if the user is part of at least one perspective, then he can
				// log in
				Iterator perspecs = perspectives.iterator();
				Perspective perspec;
				Iterator roles;
				Role role;
				boolean canSeePerspective = false;
				while (perspecs.hasNext()) {
					perspec = (Perspective) perspecs.next();
					roles = operatorRoles.iterator();
					while (roles.hasNext()) {
						role = (Role) roles.next();
						if (perspec.getName().equalsIgnoreCase(
								role.getRoleName())) {
							canSeePerspective = true;
							break;
						}
					}
				}

				if (!canSeePerspective) {
					return false;
				}

				String userEmail = null;
				if (emailField != null) {
					Object o = loginResult.getUserAttributes().get(emailField);
					if (o != null) {
						if (o instanceof List) {
							if (((List) o).size() > 0)
								userEmail = (String) ((List) o).get(0);
						} else
							if (o instanceof String) {
							userEmail = (String) o;
						}
					}
				}

				BoKipUser loggedInUser = new BoKipUser(login, kip,
						operatorRoles, userEmail);
				loggedInUser.addListener(this);
				registerUser(loggedInUser);
				return true;
			} else {
				// Log in user has no roles
				return false;
			}
		} else {
			return false;
		}

	}

	/**
	 * Signs the caller off under its cookie KIP, then, for a browser connection, expires the KIP
	 * cookie in the response, and finally closes the caller's connection. The cookie name comes
	 * from the cookieName peer property, defaulting to KIP.
	 */
	public static void logout() {
		String kip = getInvokerKIP();
		AuthenticationWrapper.getInstance().signOff(kip);
		KRouterConnection kRouterConnection = KRouter.getInstance()
				.getConnection(RMIServer.getInvokerHost());
		if (kRouterConnection != null) {
			if (kRouterConnection instanceof BrowserKRouterConnection) {
				Cookie[] cookies;
				cookies = ((BrowserKRouterConnection) kRouterConnection)
						.getCookies();
				if (cookies != null) {
					for (int i = 0; i < cookies.length; i++) {
						if (cookies[i].getName().equals(
								PeerProperties.getProperty("cookieName",
										"KIP"))) {
							cookies[i].setMaxAge(0);

							// ! IMPORTANT
							// Add this cookie to the HTTP servlet response,
							// to inform the browser to remove the KIP cookie
							((BrowserKRouterConnection) kRouterConnection)
									.getCurrentHttpServletResponse().addCookie(
											cookies[i]);

							break;
						}
					}
				}
			}

			// Closing happens for every connection type, not only for browser connections.
			kRouterConnection.close();
		}
	}

	public void signOff(String kip) {
		this.deregisterUser(kip);
	}

	/**
	 * Stores the user under its KIP; a later sign-in with the same KIP overwrites the entry. The
	 * connection looked up is the current invoker's, not one found by the KIP.
	 */
	private void registerUser(BoKipUser boUser) {
		authenticatedKips.put(boUser.getKip(), boUser);

		KRouterConnection kRouterConnection = KRouter.getInstance()
				.getConnection(RMIServer.getInvokerHost());
		if (kRouterConnection != null) {
			if (kRouterConnection instanceof BrowserKRouterConnection) {

				// Make sure this BoUserKIP object is renewed as long as this
				// connection is open
				((BrowserKRouterConnection) kRouterConnection)
						.bindRenewLeaseObject(boUser);

			}
		}
	}

	private void deregisterUser(String kip) {
		authenticatedKips.remove(kip);
	}

	public List getDomains() {
		// In debug mode a single fixed domain is returned instead of asking the user source.
		if (debugMode) {
			List debugList = new ArrayList();
			debugList.add("DebugDomain");
			return debugList;
		}

		return userSource.getDomains();
	}

	public List getGroups(String userName) {
		if (debugMode) {
			List debugList = new ArrayList();
			debugList.add("Debug Group 1");
			debugList.add("Debug Group 2");
			return debugList;
		}

		// TODO: change method
		return userSource.getDomains();
	}

	public BoKipUser getUser(String kip) {
		// Null when the KIP has no registered user; unlike isAuthenticated, no NTLM sign-in is
		// attempted.
		return (BoKipUser) authenticatedKips.get(kip);
	}

	public boolean isDebugMode() {
		return debugMode;
	}

	/**
	 * Reads the KIP from the KIP cookie of the given request.
	 * 
	 * @param request
	 * @return the KIP, or null if the request has no KIP cookie
	 */
	public static String getKipFromRequest(HttpServletRequest request) {
		String kIP = null;
		Cookie[] cookies;
		cookies = request.getCookies();
		if (cookies != null) {
			for (int i = 0; i < cookies.length; i++) {
				// Only the first cookie with the configured name counts.
				if (cookies[i].getName().equals(
						PeerProperties.getProperty("cookieName", "KIP"))) {
					kIP = cookies[i].getValue();
					break;
				}
			}
		}
		return kIP;
	}

	/**
	 * Returns the KIP of the invoking client, read from its KIP cookie. Falls
	 * back to the invoker host if no KIP cookie is found.
	 * 
	 * @return KIP for Authentication Wrapper
	 */
	private static String getInvokerKIP() {
		// The connection is found by the invoker host, and that same host string is the fallback
		// result when no KIP cookie is present.
		KRouterConnection kRouterConnection = KRouter.getInstance()
				.getConnection(RMIServer.getInvokerHost());

		// Returns an invalid KIP by default
		String kIP = RMIServer.getInvokerHost();

		if (kRouterConnection != null) {
			if (kRouterConnection instanceof BrowserKRouterConnection) {
				Cookie[] cookies;
				cookies = ((BrowserKRouterConnection) kRouterConnection)
						.getCookies();
				if (cookies != null) {
					for (int i = 0; i < cookies.length; i++) {
						if (cookies[i].getName().equals(
								PeerProperties.getProperty("cookieName",
										"KIP"))) {
							kIP = cookies[i].getValue();
							break;
						}
					}
				}
			}
		}
		return kIP;
	}

	/**
	 * Returns the language of the invoking client, read from its
	 * rtb_language cookie, or "en" by default.
	 * 
	 * @return the invoker language
	 */
	public static String getInvokerLanguage() {
		String lang = "en";

		KRouterConnection kRouterConnection = KRouter.getInstance()
				.getConnection(RMIServer.getInvokerHost());
		if (kRouterConnection != null) {
			if (kRouterConnection instanceof BrowserKRouterConnection) {
				Cookie[] cookies;
				cookies = ((BrowserKRouterConnection) kRouterConnection)
						.getCookies();
				if (cookies != null) {
					for (int i = 0; i < cookies.length; i++) {
						if (cookies[i].getName().equals("rtb_language")) {
							lang = cookies[i].getValue();
							break;
						}
					}
				}
			}
		}
		return lang;
	}

	/**
	 * Determines the user that has invoked the current method, by the KIP of
	 * the client that invoked it through Kiron.
	 * 
	 * @return the authenticated user, or null if the caller is not signed in
	 */
	public static BoKipUser getInvokerUser() {
		return AuthenticationWrapper.getInstance().getUser(getInvokerKIP());
	}

	public static String getInvokerUsername() {
		try {
			// A missing user for the caller's KIP surfaces as a NullPointerException from
			// getUserName, which is turned into null.
			return AuthenticationWrapper.getInstance().getUser(getInvokerKIP())
					.getUserName();
		} catch (NullPointerException npe) {
			// The invoker is not signed in
			return null;
		}
	}

	/**
	 * Looks the user up in the usernameRoles cache; on a miss it fetches the user's attributes
	 * with an empty attribute request, maps them to roles and caches the result, with a listener
	 * that evicts it on disposal. No perspective check or KIP is involved. Returns a fresh list of
	 * role names, so callers cannot alter the cached roles.
	 */
	public static Collection getUsernameRoleNames(String username) {
		BoUser user = (BoUser) getInstance().usernameRoles.get(username);
		if (user == null) {
			Map attributes = getInstance().userSource.getUserAttributes(
					username, Collections.EMPTY_LIST);
			user = new BoUser(username, AuthenticationWrapper.getInstance().roleMapper.getRoles(attributes));
			user.addListener(AuthenticationWrapper.getInstance());
			getInstance().usernameRoles.put(username, user);
		}

		Collection roles = user.getRoles();
		ArrayList roleNames = new ArrayList();
		Iterator it = roles.iterator();
		while (it.hasNext()) {
			Role role = (Role) it.next();
			roleNames.add(role.getRoleName());
		}
		return roleNames;
	}

	public static Collection getInvokerRoleNames() {
		return getRoleNames(getInvokerKIP());
	}

	/**
	 * Copies the role names of the user registered under the KIP; an unknown KIP yields the shared
	 * immutable empty list rather than null.
	 */
	public static Collection getRoleNames(String kip) {
		BoKipUser boUser = AuthenticationWrapper.getInstance().getUser(kip);
		if (boUser != null) {
			Collection roles = boUser.getRoles();
			ArrayList roleNames = new ArrayList();
			Iterator it = roles.iterator();
			while (it.hasNext()) {
				Role role = (Role) it.next();
				roleNames.add(role.getRoleName());
			}
			return roleNames;
		} else {
			return Collections.EMPTY_LIST;
		}

	}

	/**
	 * Synchronized so that concurrent first calls construct only one instance.
	 */
	public static synchronized AuthenticationWrapper getInstance() {
		if (instance == null) {
			instance = new AuthenticationWrapper();
		}
		return instance;
	}

	/**
	 * A KIP that is not registered can still authenticate if its browser connection's current
	 * request carries an NTLM principal; that user name goes through the automatic signIn, which
	 * registers the KIP on success, so later calls hit the map directly.
	 */
	public boolean isAuthenticated(String kip) {
		boolean result = this.authenticatedKips.containsKey(kip);

		if (!result) {
			// Try to determine if the user has a Windows Login (NTLM)

			KRouterConnection kRouterConnection = KRouter.getInstance()
					.getConnection(kip);
			if (kRouterConnection != null) {
				if (kRouterConnection instanceof BrowserKRouterConnection) {
					Principal userPrincipal = ((BrowserKRouterConnection) kRouterConnection)
							.getCurrentHttpServletRequest().getUserPrincipal();
					if (userPrincipal != null
							&& userPrincipal instanceof NtlmPasswordAuthentication) {
						result = this.signIn(kip,
								((NtlmPasswordAuthentication) userPrincipal)
										.getUsername());
					}
				}
			}
		}

		return result;
	}

	/**
	 * Same as the one-argument form, but the principal is read from the given request; the
	 * connection for the KIP must still exist and be a browser connection.
	 */
	public boolean isAuthenticated(String kip, HttpServletRequest request) {
		boolean result = this.authenticatedKips.containsKey(kip);

		if (!result) {
			// Try to determine if the user has a Windows Login (NTLM)

			KRouterConnection kRouterConnection = KRouter.getInstance()
					.getConnection(kip);
			if (kRouterConnection != null) {
				if (kRouterConnection instanceof BrowserKRouterConnection) {
					Principal userPrincipal = request.getUserPrincipal();
					if (userPrincipal != null
							&& userPrincipal instanceof NtlmPasswordAuthentication) {
						result = this.signIn(kip,
								((NtlmPasswordAuthentication) userPrincipal)
										.getUsername());
					}
				}
			}
		}

		return result;
	}

	/**
	 * True when the user holds at least one of the given role names; a null username checks the
	 * current caller instead. Matching is exact and case-sensitive, unlike the perspective check
	 * in signIn: for roles {"Admin"} and a user with role "admin" the result is false. An empty
	 * array gives false, and debug mode gives true for any input.
	 */
	public static boolean checkUsernameRoles(String username, String[] roles) {
		if (username == null) {
			return checkInvokerRoles(roles);
		} else {
			if (AuthenticationWrapper.getInstance().isDebugMode()) {
				return true;
			} else {
				Collection userRoles = getUsernameRoleNames(username);
				for (int i = 0; i < roles.length; i++) {
					if (userRoles.contains(roles[i])) {
						return true;
					}
				}
				return false;
			}
		}
	}

	/**
	 * Same rule for the caller's KIP; a caller that is not signed in has no role names and fails
	 * unless debug mode is on.
	 */
	public static boolean checkInvokerRoles(String[] roles) {
		if (AuthenticationWrapper.getInstance().isDebugMode()) {
			return true;
		} else {
			Collection userRoles = getInvokerRoleNames();
			for (int i = 0; i < roles.length; i++) {
				if (userRoles.contains(roles[i])) {
					return true;
				}
			}
			return false;
		}
	}

	/**
	 * A disposed BoKipUser leaves authenticatedKips by its KIP, and a plain BoUser leaves the
	 * username cache; the BoKipUser test must come first because a BoKipUser is also a BoUser.
	 */
	public void objectDisposed(Disposable object) {
		if (object instanceof BoKipUser) {
			BoKipUser user = (BoKipUser) object;
			AuthenticationWrapper.getInstance().deregisterUser(user.getKip());
		} else if (object instanceof BoUser) {
			AuthenticationWrapper.getInstance().usernameRoles.remove(((BoUser) object).getUserName());
		}
	}

}
