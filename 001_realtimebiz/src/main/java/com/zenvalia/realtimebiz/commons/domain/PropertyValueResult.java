/*
 * Implements Serializable but declares no fields or methods of its own.
 */
package com.zenvalia.realtimebiz.commons.domain;

import com.zenvalia.kiron.rmi.Serializable;

public class PropertyValueResult implements Serializable {
}
