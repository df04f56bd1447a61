/*
 * Callbacks fired on the status worker thread when database availability changes.
 */
package com.zenvalia.realtimebiz;

public interface RtbStatusListener {
   public void databaseIsUp();
   public void databaseIsDown();
}
