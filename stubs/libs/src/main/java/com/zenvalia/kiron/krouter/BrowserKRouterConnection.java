// Stand-in for the maker's Kiron library: the connection of a browser peer, made on an HTTP request.
package com.zenvalia.kiron.krouter;

import java.util.Timer;
import java.util.TimerTask;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import com.zenvalia.kiron.kvn.KRouterConnection;
import com.zenvalia.leasing.LeasedResource;

public class BrowserKRouterConnection extends KRouterConnection {
  private static Timer renewer = new Timer("browser-lease-renewer", true);

  private HttpServletRequest request;
  private HttpServletResponse response;
  private boolean open = true;

  public BrowserKRouterConnection(String kip, HttpServletRequest request, HttpServletResponse response) {
    super(kip);
    this.request = request;
    this.response = response;
  }

  public Cookie[] getCookies() {
    return request.getCookies();
  }

  public HttpServletRequest getCurrentHttpServletRequest() {
    return request;
  }

  public HttpServletResponse getCurrentHttpServletResponse() {
    return response;
  }

  /** Renews the lease of the resource for as long as this connection is open. */
  public void bindRenewLeaseObject(final LeasedResource resource) {
    renewer.schedule(new TimerTask() {
      public void run() {
        if (open) {
          resource.renewLease();
        }
        else {
          cancel();
        }
      }
    }, 0, 100);
  }

  public void close() {
    open = false;
    super.close();
  }
}
