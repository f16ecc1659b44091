/* Stand-in for the class-reloading agent's SDK (not the agent): only what the plug-in calls. */
package org.zeroturnaround.javarebel.integration.util;

import java.util.HashMap;
import java.util.Map;

/** Counts, per thread and per name, the enters not yet exited. */
public class MonitorUtil {
  private static final ThreadLocal<Map<String, Integer>> depth = new ThreadLocal<Map<String, Integer>>() {
    protected Map<String, Integer> initialValue() {
      return new HashMap<String, Integer>();
    }
  };

  public static void enter(String name) {
    depth.get().put(name, count(name) + 1);
  }

  public static void exit(String name) {
    depth.get().put(name, Math.max(0, count(name) - 1));
  }

  public static boolean isActive(String name) {
    return count(name) > 0;
  }

  private static int count(String name) {
    Integer i = depth.get().get(name);
    return i == null ? 0 : i;
  }
}
