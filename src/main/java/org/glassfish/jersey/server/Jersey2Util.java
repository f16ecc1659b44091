/*
 * Tracks which user classes a Jersey 2 configuration depends on, and decides when a running
 * container must rebuild or re-initialise resources after classes change. Request-time hooks
 * patched into the server classes call in here. reloadRequired(ResourceConfig) decides whether the
 * servlet container reloads its whole configuration. reloadRegisteredClassesAndResources reloads
 * changed classes and re-initialises only the resources registered against them through
 * registerForReload. State is static and shared across threads: a class-to-resource map guarded by
 * its own lock, a weak set of watched classes, and a volatile flag that onClassEvent sets and
 * reloadRequired consumes.
 */
package org.glassfish.jersey.server;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.glassfish.hk2.api.ServiceLocator;
import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.ConfigurationFactory;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.ReloaderFactory;
import org.zeroturnaround.javarebel.StopWatch;
import org.zeroturnaround.javarebel.integration.util.MiscUtil;
import org.zeroturnaround.javarebel.integration.util.ReloaderUtil;
import org.zeroturnaround.javarebel.integration.util.WeakUtil;
import org.zeroturnaround.jrebel.jersey2.intf.JrJerseyContainerReloadListener;
import org.zeroturnaround.jrebel.jersey2.intf.JrResource;
import org.zeroturnaround.jrebel.jersey2.intf.JrResourceConfig;

public class Jersey2Util implements ClassEventListener {
  private static final int CHECK_INTERVAL = ConfigurationFactory.getInstance().getCheckInterval();

  private static final Logger log = LoggerFactory.getLogger("Jersey2");

  /**
   * Maps each class to the resources that must be re-initialised when it reloads; every access
   * goes through viewReloadSet or addToReloadSet while holding its monitor.
   */
  private static final Map<Class<?>, Set<JrResource>> reloadMap = new HashMap<Class<?>, Set<JrResource>>();

  /**
   * Classes seen in any checked configuration; synchronized because onClassEvent may read it on a
   * different thread from the one that fills it in reloadRequired, and weak so classes are not
   * kept reachable by this set alone.
   */
  private static final Set<Class<?>> interesting = Collections.synchronizedSet(WeakUtil.<Class<?>>createWeakHashSet());
  
  /**
   * Shared by every configuration checked here, so one check per interval is made across all of
   * them.
   */
  private static volatile long lastCheckTime = System.currentTimeMillis();
  /**
   * Set by onClassEvent when a watched class changes, and cleared only when reloadRequired returns
   * true, so several changes in one interval lead to a single reload.
   */
  private static volatile boolean reloadRequired = false;

  /**
   * Holding the only instance in a static field keeps the listener registered by the constructor
   * reachable.
   */
  static final Jersey2Util reloader = new Jersey2Util();

  private Jersey2Util() {
      ReloaderFactory.getInstance().addClassReloadListener(WeakUtil.weak(this));
  }

  /**
   * Looked up on ResourceConfig, which declares the method, so subclasses (the application's and
   * Jersey's runtime and wrapping configurations) are served too; any failure is logged and gives
   * an empty set, so the caller still gets the public classes.
   */
  private static Set<Class<?>> getRegisteredClasses(ResourceConfig r) {
    try {
      Method m = ResourceConfig.class.getDeclaredMethod("getRegisteredClasses");
      m.setAccessible(true);
      return (Set<Class<?>>)m.invoke(r);
    } catch (Exception e) {
      log.info("calling ResourceConfig.getRegisteredClasses failed: " + e.getMessage());
      return Collections.emptySet();
    }
  }

  /**
   * Returns true when at least one non-Jersey class from r.getClasses() was reloaded. For each
   * such class, the resources registered against it are re-initialised with res.reload(cls).
   * Classes under org.glassfish.jersey are skipped, so no reload is attempted for the framework's
   * own types.
   */
  public static boolean reloadRegisteredClassesAndResources(ResourceConfig r) 
  {
    List<Class<?>> clsList = new LinkedList<Class<?>>();
    // iterate over registered classes to check if any class should be reloaded
    for (Class<?> cls : r.getClasses()) {
      if (!cls.getName().startsWith("org.glassfish.jersey")) {
        if (ReloaderFactory.getInstance().checkAndReload(cls)) {
          clsList.add(cls);
        }
      }
    }

    // if any class should be reloaded, then get all resources depending on reloading classes 
    for (Class<?> cls: clsList) 
    {
      log.debug("Reload is required for dependencies of '{}'", cls);
      // Works on a copy taken under the lock, so res.reload runs without holding reloadMap and is
      // unaffected by registrations made meanwhile.
      List<JrResource> reloadList = viewReloadSet(cls);
      for (JrResource res : reloadList) {
        log.debug("Reloading resource '{}'", res);
        res.reload(cls);
      }
    }

    return !clsList.isEmpty();
  }

  // only allow access to reloadMap through these synchronized methods
  private static List<JrResource> viewReloadSet(Class<?> cls) {
    synchronized (reloadMap) {
      Set<JrResource> s = reloadMap.get(cls);
      // A class that nothing registered against gets an empty list, so the caller's loop simply
      // does nothing.
      if (s == null) {
        return Collections.emptyList();
      } else {
        return new ArrayList<JrResource>(s);
      }
    }
  }

  public static void registerForReload(Class<?> cls, JrResource res) {
    log.info("Resource '{}' will be reinitialized when '{}' is reloaded", MiscUtil.identityToString(res), cls.getName());
    addToReloadSet(cls, res);
  }
  
  /**
   * The per-class set is created on first registration; registering the same resource twice for
   * one class keeps a single entry because it is a HashSet.
   */
  private static void addToReloadSet(Class<?> cls, JrResource res) {
    synchronized (reloadMap) {
      Set<JrResource> l = reloadMap.get(cls);
      if (l == null) {
        l = new HashSet<JrResource>();
        reloadMap.put(cls, l);
      }
      l.add(res);
    }
  }

  /**
   * Every call records the configuration's classes as watched, but at most one real check runs per
   * CHECK_INTERVAL. For example, with an interval of 3000 and a last check at 10000, a call at
   * 12000 returns false at once and a call at 13001 runs the check. During the check,
   * ReloaderUtil.checkAndReload can fire class events that set reloadRequired through
   * onClassEvent. Only if no such event arrived is a rescan for newly added classes done.
   */
  public static boolean reloadRequired(ResourceConfig cfg) {
    StopWatch sw = log.createStopWatch("jersey2ReloadCheck");
    try {
      long ctime = System.currentTimeMillis();
      
      Set<Class<?>> classes = collectClasses(cfg);
      interesting.addAll(classes);
      
      // lastCheckTime is updated before the check runs, so concurrent callers within the same
      // interval take the early-false path instead of checking again.
      if (lastCheckTime + CHECK_INTERVAL < ctime) {
        lastCheckTime = ctime;
        log.info("Checking whether Jersey 2 configuration should be reloaded.");
        ReloaderUtil.checkAndReload(classes);
        
        if (!reloadRequired) {
          reloadRequired |= checkForNewClasses(cfg, classes);
        }
      } else {
        return false;
      }
      
      if (!reloadRequired) {
        return false;
      }
      
      // Cleared before returning true so the caller reloads once per batch of changes.
      reloadRequired = false;
      log.infoEcho("Reloading Jersey 2 configuration...");
      return true;
    } finally {
      if (sw != null) {
        sw.stop();
      }
    }
  }

  /**
   * Only configurations patched to implement JrResourceConfig can rescan; a plain one always
   * yields false. Classes already known are removed from the scan result, so only classes added
   * since are reported.
   */
  private static boolean checkForNewClasses(ResourceConfig cfg, Set<Class<?>> classes) {
    if (cfg instanceof JrResourceConfig) {
      Set<Class<?>> newclasses = new HashSet<Class<?>>();
      newclasses.addAll(((JrResourceConfig)cfg).rescan());
      newclasses.removeAll(classes);
      if (!newclasses.isEmpty()) {
        log.debug("New classes found: " + newclasses);
        return true;
      }
    }
    return false;
  }

  private static Set<Class<?>> collectClasses(ResourceConfig cfg) {
    Set<Class<?>> classes = new HashSet<Class<?>>();
    classes.addAll(cfg.getClasses());
    classes.addAll(getRegisteredClasses(cfg));
    return classes;
  }
  
  public void onClassEvent(int eventType, Class<?> c) {
    // Any event type counts: only whether the class is watched matters.
    if (interesting.contains(c)) {
      reloadRequired = true;
    }
  }
  
  public int priority() {
    return -1000000;
  }

  /**
   * Notifies every listener found in the service locator before a container reload and returns
   * that same list, so the caller can pass it to onContainerReloaded afterwards even if the
   * locator changes during the reload.
   */
  public static List<JrJerseyContainerReloadListener> onContainerReloading(ServiceLocator serviceLocator) { 
    List<JrJerseyContainerReloadListener> list = serviceLocator.getAllServices(JrJerseyContainerReloadListener.class); 
    for (JrJerseyContainerReloadListener s : list) {
      s.onContainerReloading(serviceLocator);
    }
    return list;
  }
  
  public static void onContainerReloaded(List<JrJerseyContainerReloadListener> list, ServiceLocator serviceLocator) { 
    for (JrJerseyContainerReloadListener s : list) {
      s.onContainerReloaded(serviceLocator);
    } 
  }

  /**
   * Copies each non-static field declared directly by cls from other into target; inherited fields
   * are not touched, and any reflection failure propagates to the caller.
   */
  public static void transplantObject(Class<?> cls, Object target, Object other) throws Exception {
    Field[] fields = cls.getDeclaredFields();
    for (Field f : fields) {
      if (!Modifier.isStatic(f.getModifiers())) {
        f.setAccessible(true);
        f.set(target, f.get(other));
      }
    }
  }
  
}
