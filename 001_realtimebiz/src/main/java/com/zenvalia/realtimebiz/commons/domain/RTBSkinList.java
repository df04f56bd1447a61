/*
 * An ArrayList that also implements Serializable, adding no members.
 */
package com.zenvalia.realtimebiz.commons.domain;

import com.zenvalia.kiron.rmi.Serializable;

import java.util.ArrayList;

public class RTBSkinList extends ArrayList implements Serializable {
}
