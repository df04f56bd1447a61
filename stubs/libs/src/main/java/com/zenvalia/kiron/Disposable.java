// Stand-in for the maker's Kiron library: an object whose life ends with a dispose.
package com.zenvalia.kiron;

public interface Disposable {
}
