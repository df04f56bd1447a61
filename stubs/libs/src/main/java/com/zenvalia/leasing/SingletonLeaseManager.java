// Stand-in for the maker's leasing library: a daemon timer disposes the leases that expired.
package com.zenvalia.leasing;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

public class SingletonLeaseManager {
  private static SingletonLeaseManager instance = new SingletonLeaseManager();

  private ArrayList resources = new ArrayList();

  private SingletonLeaseManager() {
    new Timer("lease-manager", true).schedule(new TimerTask() {
      public void run() {
        disposeExpired();
      }
    }, 200, 200);
  }

  public static SingletonLeaseManager getInstance() {
    return instance;
  }

  public void register(LeasedResource resource) {
    synchronized (resources) {
      resources.add(resource);
    }
  }

  public void dispose(LeasedResource resource) {
    boolean registered;
    synchronized (resources) {
      registered = resources.remove(resource);
    }
    if (registered) {
      resource.dispose();
    }
  }

  private void disposeExpired() {
    long now = System.currentTimeMillis();
    ArrayList expired = new ArrayList();
    synchronized (resources) {
      for (Iterator it = resources.iterator(); it.hasNext(); ) {
        LeasedResource resource = (LeasedResource) it.next();
        if (resource.expired(now)) {
          expired.add(resource);
        }
      }
    }
    for (Iterator it = expired.iterator(); it.hasNext(); ) {
      try {
        dispose((LeasedResource) it.next());
      }
      catch (RuntimeException e) {
        e.printStackTrace();
      }
    }
  }
}
