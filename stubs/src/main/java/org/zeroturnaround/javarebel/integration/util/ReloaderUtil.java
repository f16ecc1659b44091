/* Stand-in for the class-reloading agent's SDK (not the agent): only what the plug-in calls. */
package org.zeroturnaround.javarebel.integration.util;

import java.util.Collection;

import org.zeroturnaround.javarebel.ReloaderFactory;

public class ReloaderUtil {
  public static void checkAndReload(Collection<Class<?>> classes) {
    for (Class<?> c : classes) {
      ReloaderFactory.getInstance().checkAndReload(c);
    }
  }
}
