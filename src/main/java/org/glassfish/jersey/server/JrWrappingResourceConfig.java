/*
 * Declares the hook through which newly reported classes reach a wrapping configuration.
 */
package org.glassfish.jersey.server;

import java.util.Set;

/**
 * Helper interface.
 */
public interface JrWrappingResourceConfig {

  public void addClasses(Set<Class<?>> classes);

}
