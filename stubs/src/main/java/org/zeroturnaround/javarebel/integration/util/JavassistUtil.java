/* Stand-in for the class-reloading agent's SDK (not the agent): only what the plug-in calls. */
package org.zeroturnaround.javarebel.integration.util;

import javassist.CtClass;
import javassist.CtField;

public class JavassistUtil {
  public static boolean hasDeclaredField(CtClass ctClass, String name) {
    for (CtField f : ctClass.getDeclaredFields()) {
      if (f.getName().equals(name)) {
        return true;
      }
    }
    return false;
  }
}
