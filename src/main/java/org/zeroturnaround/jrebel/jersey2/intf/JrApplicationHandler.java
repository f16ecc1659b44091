/*
 * Implemented by ApplicationHandler once ApplicationHandlerCBP has patched it.
 */
package org.zeroturnaround.jrebel.jersey2.intf;

public interface JrApplicationHandler {

  public void reset();

}
