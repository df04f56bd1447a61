// Stand-in for the maker's Kiron library: the peer's clock.
package com.zenvalia.kiron;

import java.util.Date;

public class KironClock {
  private static KironClock instance = new KironClock();

  public static KironClock getInstance() {
    return instance;
  }

  public Date currentDate() {
    return new Date();
  }
}
