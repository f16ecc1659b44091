/* Stand-in for the class-reloading agent's SDK (not the agent): only what the plug-in calls. */
package org.zeroturnaround.javarebel.integration.util;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

import org.zeroturnaround.javarebel.ClassBytecodeProcessor;
import org.zeroturnaround.javarebel.ClassEventListener;

/** Wrappers that do not keep their target reachable, and do nothing once it is gone. */
public class WeakUtil {
  public static <T> Set<T> createWeakHashSet() {
    return Collections.newSetFromMap(new WeakHashMap<T, Boolean>());
  }

  public static ClassEventListener weak(ClassEventListener l) {
    final WeakReference<ClassEventListener> ref = new WeakReference<ClassEventListener>(l);
    final int priority = l.priority();
    return new ClassEventListener() {
      public void onClassEvent(int eventType, Class<?> klass) {
        ClassEventListener target = ref.get();
        if (target != null) {
          target.onClassEvent(eventType, klass);
        }
      }

      public int priority() {
        return priority;
      }
    };
  }

  public static ClassBytecodeProcessor weak(ClassBytecodeProcessor p) {
    final WeakReference<ClassBytecodeProcessor> ref = new WeakReference<ClassBytecodeProcessor>(p);
    return new ClassBytecodeProcessor() {
      public byte[] process(ClassLoader cl, String className, byte[] bytecode) {
        ClassBytecodeProcessor target = ref.get();
        return target == null ? bytecode : target.process(cl, className, bytecode);
      }
    };
  }
}
