// Stand-in for the maker's Kiron library: the result of a remote call, waited for.
package com.zenvalia.kiron.rmi;

public class FutureObject {
  private Class type;
  private boolean done = false;
  private Object result;
  private Throwable error;

  public FutureObject() {
    this(Object.class);
  }

  public FutureObject(Class type) {
    this.type = type;
  }

  Class getType() {
    return type;
  }

  synchronized void set(Object result, Throwable error) {
    this.result = result;
    this.error = error;
    done = true;
    notifyAll();
  }

  /** Waits for the result; throws a RuntimeException carrying the callee's exception. */
  public synchronized Object getResult() {
    while (!done) {
      try {
        wait();
      }
      catch (InterruptedException e) {
        throw new RuntimeException(e);
      }
    }
    if (error != null) {
      throw new RuntimeException(error);
    }
    return result;
  }
}
