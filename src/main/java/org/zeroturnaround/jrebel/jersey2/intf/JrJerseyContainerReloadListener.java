/*
 * A service that the servlet container's reload tells before and after it runs.
 */
package org.zeroturnaround.jrebel.jersey2.intf;

import org.glassfish.hk2.api.ServiceLocator;

public interface JrJerseyContainerReloadListener {

  public void onContainerReloading(ServiceLocator locator);

  public void onContainerReloaded(ServiceLocator locator);

}
