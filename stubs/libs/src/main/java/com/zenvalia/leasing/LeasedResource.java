// Stand-in for the maker's leasing library: a resource that lives while its lease is renewed.
package com.zenvalia.leasing;

import java.util.ArrayList;
import java.util.Iterator;

import com.zenvalia.kiron.Disposable;
import com.zenvalia.kiron.DisposableObjectListener;

public class LeasedResource implements Disposable {
  private long duration = 60 * 1000;
  private long expiry = System.currentTimeMillis() + duration;
  private ArrayList listeners = new ArrayList();

  public void setDuration(long duration) {
    this.duration = duration;
    renewLease();
  }

  public void renewLease() {
    expiry = System.currentTimeMillis() + duration;
  }

  public void addListener(DisposableObjectListener listener) {
    synchronized (listeners) {
      listeners.add(listener);
    }
  }

  /** Hook called when the lease ends. */
  public void disposed() {
  }

  boolean expired(long now) {
    return now > expiry;
  }

  void dispose() {
    disposed();
    ArrayList copy;
    synchronized (listeners) {
      copy = new ArrayList(listeners);
    }
    for (Iterator it = copy.iterator(); it.hasNext(); ) {
      ((DisposableObjectListener) it.next()).objectDisposed(this);
    }
  }
}
