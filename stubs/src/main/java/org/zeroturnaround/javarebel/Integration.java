/* Stand-in for the class-reloading agent's SDK (not the agent): only what the plug-in calls. */
package org.zeroturnaround.javarebel;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Holds the processors by class name; the agent's transformer applies them. */
public class Integration {
  final List<Object[]> processors = new CopyOnWriteArrayList<Object[]>();

  /** Applies to classes defined by cl or a loader below it. */
  public void addIntegrationProcessor(ClassLoader cl, String className, ClassBytecodeProcessor cbp) {
    processors.add(new Object[] { cl, className, cbp });
  }

  /** Applies to classes of that name in any loader. */
  public void addIntegrationProcessor(String className, ClassBytecodeProcessor cbp) {
    addIntegrationProcessor(null, className, cbp);
  }

  byte[] apply(ClassLoader loader, String className, byte[] bytes) {
    for (Object[] p : processors) {
      if (p[1].equals(className) && sees((ClassLoader) p[0], loader)) {
        bytes = ((ClassBytecodeProcessor) p[2]).process(loader, className, bytes);
      }
    }
    return bytes;
  }

  private static boolean sees(ClassLoader parent, ClassLoader loader) {
    for (ClassLoader l = loader; parent != null; l = l.getParent()) {
      if (l == parent) {
        return true;
      }
      if (l == null) {
        return false;
      }
    }
    return true;
  }
}
