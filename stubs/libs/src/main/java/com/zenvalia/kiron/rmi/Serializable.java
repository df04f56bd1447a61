// Stand-in for the maker's Kiron library: marks an object passed to other peers by value.
package com.zenvalia.kiron.rmi;

public interface Serializable extends java.io.Serializable {
}
