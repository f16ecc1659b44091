/* Stand-in for the class-reloading agent's SDK (not the agent): only what the plug-in calls. */
package org.zeroturnaround.javarebel;

import java.util.Set;

public interface RebelServletContainerInitializer {
  void onReload(Set c, RebelServletContext ctx);
}
