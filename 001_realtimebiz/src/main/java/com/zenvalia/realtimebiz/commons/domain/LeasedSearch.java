/*
 * Declares the lease-backed search contract: invoker, id and page count.
 */
package com.zenvalia.realtimebiz.commons.domain;

import com.zenvalia.leasing.LeasedResource;

public abstract class LeasedSearch extends LeasedResource {

    public abstract String getInvoker();
    public abstract String getId();
    public abstract int getNumberOfPages();
}
