/* Stand-in for the class-reloading agent's SDK (not the agent): only what the plug-in calls. */
package org.zeroturnaround.javarebel.integration.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/** Keeps an object reachable for as long as the class loader that defined its class lives. */
public class ClassLoaderLocalUtil {
  private static final Map<ClassLoader, List<Object>> bound = new WeakHashMap<ClassLoader, List<Object>>();

  public static synchronized <T> T bind(T o) {
    ClassLoader cl = o.getClass().getClassLoader();
    List<Object> l = bound.get(cl);
    if (l == null) {
      bound.put(cl, l = new ArrayList<Object>());
    }
    l.add(o);
    return o;
  }
}
