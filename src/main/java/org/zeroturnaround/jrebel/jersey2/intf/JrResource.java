/*
 * Implemented by the resource model once ResourceCBP has patched it.
 */
package org.zeroturnaround.jrebel.jersey2.intf;

public interface JrResource {

  public void reload(Class<?> cls);

}
