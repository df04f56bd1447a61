// Stand-in for the maker's Kiron library: marks an object passed to other peers by reference.
package com.zenvalia.kiron.rmi;

public interface RemoteObject {
}
