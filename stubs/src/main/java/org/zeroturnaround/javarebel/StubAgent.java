/* Stand-in for the class-reloading agent (not the agent): loads the plug-in, applies its processors and plays the servlet host's part. */
package org.zeroturnaround.javarebel;

import java.io.File;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.net.URL;
import java.security.ProtectionDomain;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import javassist.ClassPool;
import javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * Premain argument: the plug-in's class name. Setting reload.classDirs (path-separated) names the
 * class directories watched for new class files, which are handed to every started
 * RebelServletContainerInitializer.
 */
public class StubAgent implements ClassFileTransformer {
  private static final String INITIALIZER = RebelServletContainerInitializer.class.getName();
  private static final List<Object[]> initializers = new CopyOnWriteArrayList<Object[]>();
  private static final Set<File> known = new HashSet<File>();
  private final ThreadLocal<Boolean> busy = new ThreadLocal<Boolean>();

  public static void premain(String pluginClass, Instrumentation inst) throws Exception {
    ReloaderFactory.inst = inst;
    inst.addTransformer(new StubAgent());
    final ClassLoader cl = ClassLoader.getSystemClassLoader();
    Plugin plugin = (Plugin) cl.loadClass(pluginClass).newInstance();
    ClassResourceSource crs = new ClassResourceSource() {
      public URL getClassResource(String className) {
        return cl.getResource(className.replace('.', '/') + ".class");
      }
    };
    if (plugin.checkDependencies(cl, crs)) {
      plugin.preinit();
      LoggerFactory.getLogger("Agent").info("Plugin " + plugin.getName() + " started");
    }
    String dirs = System.getProperty("reload.classDirs");
    if (dirs != null) {
      watch(dirs.split(File.pathSeparator));
    }
  }

  public byte[] transform(ClassLoader loader, String name, Class<?> redefined, ProtectionDomain pd, byte[] bytes) {
    if (name == null || redefined != null || busy.get() != null) {
      return null;
    }
    String className = name.replace('/', '.');
    ReloaderFactory.defined.put(ReloaderFactory.key(loader, className), System.currentTimeMillis());
    busy.set(Boolean.TRUE);
    try {
      byte[] out = IntegrationFactory.getInstance().apply(loader, className, bytes);
      if (className.equals("org.eclipse.jetty.server.handler.ContextHandler$Context")
          || new String(out, "ISO-8859-1").contains(INITIALIZER.replace('.', '/'))) {
        out = host.process(loader, className, out);
      }
      return out == bytes ? null : out;
    } catch (Exception e) {
      LoggerFactory.getLogger("Agent").error(e);
      return null;
    } finally {
      busy.remove();
    }
  }

  /** The servlet host's part: its context is a RebelServletContext, and started initializers are remembered. */
  private static final JavassistClassBytecodeProcessor host = new JavassistClassBytecodeProcessor() {
    public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
      if (ctClass.getName().endsWith("$Context")) {
        ctClass.addInterface(cp.get(RebelServletContext.class.getName()));
        return;
      }
      for (CtClass i : ctClass.getInterfaces()) {
        if (i.getName().equals(INITIALIZER)) {
          ctClass.getDeclaredMethod("onStartup").insertBefore(StubAgent.class.getName() + ".started(this, $2);");
        }
      }
    }
  };

  public static void started(Object initializer, Object context) {
    initializers.add(new Object[] { initializer, context, Thread.currentThread().getContextClassLoader() });
  }

  private static void watch(final String[] dirs) {
    for (String d : dirs) {
      collect(new File(d), known);
    }
    Thread t = new Thread("class-dir-watcher") {
      public void run() {
        while (true) {
          try {
            Thread.sleep(ConfigurationFactory.getInstance().getCheckInterval());
            for (String d : dirs) {
              Set<File> files = new HashSet<File>();
              collect(new File(d), files);
              files.removeAll(known);
              if (!files.isEmpty()) {
                report(new File(d), files);
              }
              known.addAll(files);
            }
          } catch (Exception e) {
            LoggerFactory.getLogger("Agent").error(e);
          }
        }
      }
    };
    t.setDaemon(true);
    t.start();
  }

  private static void report(File dir, Set<File> files) throws Exception {
    for (Object[] i : initializers) {
      Set<Class<?>> classes = new HashSet<Class<?>>();
      for (File f : files) {
        String path = dir.toURI().relativize(f.toURI()).getPath();
        classes.add(((ClassLoader) i[2]).loadClass(path.substring(0, path.length() - 6).replace('/', '.')));
      }
      ((RebelServletContainerInitializer) i[0]).onReload(classes, (RebelServletContext) i[1]);
    }
  }

  private static void collect(File f, Set<File> into) {
    File[] children = f.listFiles();
    if (children == null) {
      if (f.getName().endsWith(".class")) {
        into.add(f);
      }
      return;
    }
    for (File c : children) {
      collect(c, into);
    }
  }
}
