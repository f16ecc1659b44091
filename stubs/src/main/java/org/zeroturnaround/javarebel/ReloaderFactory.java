/* Stand-in for the class-reloading agent's SDK (not the agent): only what the plug-in calls. */
package org.zeroturnaround.javarebel;

import java.io.File;
import java.lang.instrument.ClassDefinition;
import java.lang.instrument.Instrumentation;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

/** Redefines a class when its .class file on disk is newer than the bytes it runs. */
public class ReloaderFactory {
  private static final ReloaderFactory instance = new ReloaderFactory();
  static Instrumentation inst;
  /** Time each class was defined, by loader identity and name. */
  static final Map<String, Long> defined = new ConcurrentHashMap<String, Long>();
  private final Map<Class<?>, Long> reloaded = Collections.synchronizedMap(new WeakHashMap<Class<?>, Long>());
  private final List<ClassEventListener> listeners = new ArrayList<ClassEventListener>();

  public static ReloaderFactory getInstance() {
    return instance;
  }

  static String key(ClassLoader cl, String name) {
    return System.identityHashCode(cl) + name.replace('/', '.');
  }

  public synchronized void addClassReloadListener(ClassEventListener l) {
    listeners.add(l);
    Collections.sort(listeners, new Comparator<ClassEventListener>() {
      public int compare(ClassEventListener a, ClassEventListener b) {
        return Integer.compare(b.priority(), a.priority());
      }
    });
  }

  public boolean checkAndReload(Class<?> c) {
    ClassLoader cl = c.getClassLoader();
    URL url = cl == null ? null : cl.getResource(c.getName().replace('.', '/') + ".class");
    if (url == null || !"file".equals(url.getProtocol())) {
      return false;
    }
    try {
      File f = new File(url.toURI());
      Long last = reloaded.get(c);
      if (last == null) {
        last = defined.get(key(cl, c.getName()));
      }
      long modified = f.lastModified();
      if (last == null || modified <= last) {
        return false;
      }
      inst.redefineClasses(new ClassDefinition(c, Files.readAllBytes(f.toPath())));
      reloaded.put(c, modified);
    } catch (Exception e) {
      LoggerFactory.getLogger("Agent").error(e);
      return false;
    }
    LoggerFactory.getLogger("Agent").info("Reloaded class " + c.getName());
    List<ClassEventListener> ls;
    synchronized (this) {
      ls = new ArrayList<ClassEventListener>(listeners);
    }
    for (ClassEventListener l : ls) {
      l.onClassEvent(1, c);
    }
    return true;
  }
}
