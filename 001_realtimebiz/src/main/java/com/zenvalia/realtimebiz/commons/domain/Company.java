/*
 * Domain type for a company, declaring no fields or methods.
 */
package com.zenvalia.realtimebiz.commons.domain;

public class Company {
}
