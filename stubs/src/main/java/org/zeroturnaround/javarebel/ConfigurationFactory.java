/* Stand-in for the class-reloading agent's SDK (not the agent): only what the plug-in calls. */
package org.zeroturnaround.javarebel;

public class ConfigurationFactory {
  private static final ConfigurationFactory instance = new ConfigurationFactory();

  public static ConfigurationFactory getInstance() {
    return instance;
  }

  /** Milliseconds between checks for changed classes, from -Dreload.checkInterval (default 2000). */
  public int getCheckInterval() {
    return Integer.getInteger("reload.checkInterval", 2000);
  }
}
