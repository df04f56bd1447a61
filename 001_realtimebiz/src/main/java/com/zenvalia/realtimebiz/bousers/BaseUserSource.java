/*
 * Partial UserSource whose default domain list is empty; subclasses supply the rest.
 */
package com.zenvalia.realtimebiz.bousers;

import java.util.Collections;
import java.util.List;

public abstract class BaseUserSource implements UserSource {
	public List getDomains() {
		return Collections.EMPTY_LIST;
	}
}
