/*
 * Implemented by ResourceConfig once ResourceConfigCBP has patched it.
 */
package org.zeroturnaround.jrebel.jersey2.intf;

import java.util.Set;

public interface JrResourceConfig {

  public void setApplicationHandler(JrApplicationHandler jrHandler);

  public JrApplicationHandler getApplicationHandler();

  public Set rescan();

}
