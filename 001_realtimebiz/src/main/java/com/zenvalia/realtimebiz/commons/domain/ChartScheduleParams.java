/*
 * Holds a chart request together with what is needed to run it on a schedule: a start date,
 * comments, an email address and a result format, each a plain string with a getter and setter.
 */
package com.zenvalia.realtimebiz.commons.domain;

import com.zenvalia.kiron.rmi.Serializable;

public class ChartScheduleParams implements Serializable {

	private String startDate;
	private String comments;
	private String email;
	private String resultFormat;
	

	/**
	 * The chart to produce, stored by reference as passed to setCparams.
	 */
	private ChartParams cparams;

	public String getComments() {
		return comments;
	}

	public void setComments(String comments) {
		this.comments = comments;
	}

	public ChartParams getCparams() {
		return cparams;
	}

	public void setCparams(ChartParams cparams) {
		this.cparams = cparams;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getResultFormat() {
		return resultFormat;
	}

	public void setResultFormat(String resultFormat) {
		this.resultFormat = resultFormat;
	}

	public String getStartDate() {
		return startDate;
	}

	public void setStartDate(String startDate) {
		this.startDate = startDate;
	}

}
