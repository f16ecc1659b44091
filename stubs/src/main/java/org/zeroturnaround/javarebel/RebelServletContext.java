/* Stand-in for the class-reloading agent's SDK (not the agent): only what the plug-in calls. */
package org.zeroturnaround.javarebel;

/** Added by the stand-in to the servlet container's context class as it loads. */
public interface RebelServletContext {
}
