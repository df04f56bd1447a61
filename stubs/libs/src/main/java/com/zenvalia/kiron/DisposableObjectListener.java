// Stand-in for the maker's Kiron library: told when a Disposable is disposed.
package com.zenvalia.kiron;

public interface DisposableObjectListener {
  public void objectDisposed(Disposable object);
}
