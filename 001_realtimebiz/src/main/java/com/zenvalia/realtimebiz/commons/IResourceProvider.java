/*
 * Lets a provider supply property-group file mappings, a global property file name and a property
 * path.
 */
package com.zenvalia.realtimebiz.commons;

import java.util.HashMap;

/**
 * Allows to generalize property initialization.
 *
 */
public interface IResourceProvider {

    public HashMap getPropertyGoupsFileMapping();

    public String getGlobalPropertyFileName();

    public String getPropertyPath();
}
