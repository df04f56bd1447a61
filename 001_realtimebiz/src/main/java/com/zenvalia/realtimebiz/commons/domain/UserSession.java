/*
 * Holds the data of one visit as a mutable bean built on LeasedResource: start and end dates, the
 * associated user, and client details such as browser, operating system, screen and plugin
 * support. Both constructors need a non-null user and copy its id into userId. After that, setUser
 * keeps userId in step with the user, or sets it to -1 when the user is cleared. The session also
 * tracks the applications visited. setCurrentApplication appends to the applications list whenever
 * the current application changes, and containsApplication searches that list by name.
 */
package com.zenvalia.realtimebiz.commons.domain;

import com.zenvalia.leasing.LeasedResource;

import java.util.ArrayList;
import java.util.Date;

public class UserSession extends LeasedResource {

	/**
	 * Neither constructor sets this, so it stays 0 until setId is called.
	 */
	private int id;
	/**
	 * Copied from user.getId() and afterwards changed only through setUser, so it is -1 once the
	 * user has been cleared.
	 */
	private int userId;
	private String kip;
	private Date startDate;
	private Date endDate;
	private boolean newUser;
	private String referrer;
	private String startPageId;
	private String endPageId;
	private String locale;
	private String userAgent;
	private String userAgentVersion;
	private String os;
	private String osVersion;
	private boolean javaSupport;
	private boolean flashSupport;
	private String flashVersion;
	private String resolution;
	private String colorResolution;
	private String internetConnSpeed;
	private RtbLocation location;
	private User user;
	/**
	 * Raw list of Application objects in visiting order; the same application can appear in it
	 * more than once.
	 */
	private ArrayList applications = new ArrayList();
	private Application currentApplication;
	
	/**
	 * Calls user.getId(), so a null user throws NullPointerException here; newUser defaults to
	 * false.
	 */
	public UserSession(String kip, User user, Date startDate) {
		this.kip = kip;
		this.user = user;
		this.userId = user.getId();
		this.startDate = startDate;
		this.newUser = false;
	}	
	
	public UserSession(String kip, User user, Date startDate, boolean newUser) {
		this.kip = kip;
		this.user = user;
		this.userId = user.getId();
		this.startDate = startDate;
		this.newUser = newUser;
	}	
	

	public void setId(int id) {
		this.id = id;
	}

	public int getId() {
		return this.id;
	}

	public int getUserId() {
		return this.userId;
	}

	public String getKip() {
		return kip;
	}

	public void setKip(String kip) {
		this.kip = kip;
	}

	public Date getStartDate() {
		return startDate;
	}

	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}

	public Date getEndDate() {
		return endDate;
	}

	public void setEndDate(Date endDate) {
		this.endDate = endDate;
	}

	public boolean isNewUser() {
		return newUser;
	}

	public void setNewUser(boolean newUser) {
		this.newUser = newUser;
	}

	public String getReferrer() {
		return referrer;
	}

	public void setReferrer(String referrer) {
		this.referrer = referrer;
	}

	public String getStartPageId() {
		return startPageId;
	}

	public void setStartPageId(String startPageId) {
		this.startPageId = startPageId;
	}

	public String getEndPageId() {
		return endPageId;
	}

	public void setEndPageId(String endPageId) {
		this.endPageId = endPageId;
	}

	public String getLocale() {
		return locale;
	}

	public void setLocale(String locale) {
		this.locale = locale;
	}

	public String getUserAgent() {
		return userAgent;
	}

	public void setUserAgent(String userAgent) {
		this.userAgent = userAgent;
	}
	public String getUserAgentVersion() {
		return userAgentVersion;
	}
	
	public void setUserAgentVersion(String userAgentVersion) {
		this.userAgentVersion = userAgentVersion;
	}

	public String getOs() {
		return os;
	}

	public void setOs(String os) {
		this.os = os;
	}

	public String getOsVersion() {
		return osVersion;
	}

	public void setOsVersion(String osVersion) {
		this.osVersion = osVersion;
	}

	public boolean isJavaSupport() {
		return javaSupport;
	}

	public void setJavaSupport(boolean javaSupport) {
		this.javaSupport = javaSupport;
	}

	public boolean isFlashSupport() {
		return flashSupport;
	}

	public void setFlashSupport(boolean flashSupport) {
		this.flashSupport = flashSupport;
	}

	public String getFlashVersion() {
		return flashVersion;
	}

	public void setFlashVersion(String flashVersion) {
		this.flashVersion = flashVersion;
	}

	public String getResolution() {
		return resolution;
	}

	public void setResolution(String resolution) {
		this.resolution = resolution;
	}

	public String getColorResolution() {
		return colorResolution;
	}

	public void setColorResolution(String colorResolution) {
		this.colorResolution = colorResolution;
	}

	public String getInternetConnSpeed() {
		return internetConnSpeed;
	}

	public void setInternetConnSpeed(String internetConnSpeed) {
		this.internetConnSpeed = internetConnSpeed;
	}

	public RtbLocation getLocation() {
		return location;
	}

	public void setLocation(RtbLocation location) {
		this.location = location;
	}

	public User getUser() {
		return user;
	}

	public void setUser(User user) {
		this.user = user;
		if (user != null) {
			this.userId = user.getId();
		} else {
			this.userId = -1;
		}
	}

	/**
	 * Returns the internal list itself, so changes made by a caller change this session's history.
	 */
	public ArrayList getApplications() {
		return applications;
	}

	public void setApplications(ArrayList applications) {
		this.applications = applications;
	}
	
	public Application getCurrentApplication() {
		return currentApplication;
	}
	
	/**
	 * Linear scan that compares each application's getName() with the given name using equals; an
	 * empty list gives false.
	 */
	public boolean containsApplication(String applicationName) {
		for (int i = 0; i < applications.size(); i++) {
			if (((Application) applications.get(i)).getName().equals(applicationName)) {
				return true;
			}
		}
		return false;
	}
	
	public void setCurrentApplication(Application currentApplication) {
		// Only a change of application is recorded: A then A adds one entry, but A, B, A adds
		// three, so the list is a history rather than a set. A null argument throws
		// NullPointerException from equals.
		if (!currentApplication.equals(this.currentApplication)) {
			applications.add(currentApplication);
		}
		this.currentApplication = currentApplication;
	}
}
