/* Stand-in for the class-reloading agent's SDK (not the agent): only what the plug-in calls. */
package org.zeroturnaround.javarebel;

public interface ClassResourceSource {
  /** The URL of the named class's bytes, or null. */
  java.net.URL getClassResource(String className);
}
