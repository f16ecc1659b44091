/*
 * Patches Jersey's ServletContainer so that each request through the four-argument service method
 * first asks Jersey2Util.reloadRequired whether the configuration changed. If it did and reloading
 * is allowed, it calls reload. The reload method itself is wrapped to copy a non-wrapping
 * configuration and to notify container reload listeners before and after. The _reload flag, set
 * to false when a non-reloadable HK2 locator is detected, turns reloading off for that servlet for
 * good.
 */
package org.zeroturnaround.jrebel.jersey2.cbp;

import java.util.List;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

/**
 * Allow application reloading at the time the service method is called.
*/
public class ServletContainerCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // The added _reload field marks a class that is already patched.
    if (JavassistUtil.hasDeclaredField(ctClass, "_reload")) {
      return; 
    }
    
    // only instrument when the Jersey 2 server classes are visible from the class pool
    if (cp.getOrNull("org.glassfish.jersey.server.JrWrappingResourceConfig") == null) {
      return;
    }
    
    cp.importPackage("java.util");
    cp.importPackage("org.glassfish.jersey.server");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    cp.importPackage("org.zeroturnaround.jrebel.jersey2");
    
    // Only the overload taking two URIs, a request and a response is patched.
    CtMethod m1 = ctClass.getDeclaredMethod("service", new CtClass[] { cp.get("java.net.URI"), cp.get("java.net.URI"), 
        cp.get("javax.servlet.http.HttpServletRequest"), cp.get("javax.servlet.http.HttpServletResponse") });
    
    // Starts true; only the code from notReloadableCheck sets it to false, and nothing sets it
    // back.
    CtField f = CtField.make("private volatile boolean _reload = true;", ctClass);
    ctClass.addField(f);
    
    // reload the configuration before serving a request when required
    m1.insertBefore(
      notReloadableCheck(cp)
     +"ResourceConfig jrConfiguration;"
     +"if (resourceConfig instanceof JrWrappingResourceConfig) { "
     +"  jrConfiguration = resourceConfig;"
     +"} else {"
     +"  jrConfiguration = getConfiguration();"
     +"}"
     +"if (_reload && org.glassfish.jersey.server.Jersey2Util#reloadRequired(jrConfiguration)) {"
     +"  StopWatch sw = LoggerFactory.getLogger(\"Jersey2\").createStopWatch(\"jersey2reload\");"
     +"  try {"
     +"    MonitorUtil.enter(\"JR_JERSEY2_RELOAD\");"
     +"    reload(jrConfiguration);"
     +"  } finally {"
     +"    MonitorUtil.exit(\"JR_JERSEY2_RELOAD\");"
     +"    if (sw != null) sw.stop();"
     +"  }" 
     +"}"
    );

    // The reload overload that takes a ResourceConfig is the one wrapped.
    CtMethod m = ctClass.getDeclaredMethod("reload", new CtClass[] { cp.get("org.glassfish.jersey.server.ResourceConfig") });

    // copy the configuration if the jr wrapper was not used and notify reload listeners
    addWebComponentChangeListenerLogic(cp, m);
    
  }

  /**
   * The locator is read again after the body runs, so onContainerReloaded uses whatever handler
   * the reload left in place. The after-code is inserted as non-finally, so it runs only when
   * reload returns normally.
   */
  private void addWebComponentChangeListenerLogic(ClassPool cp, CtMethod m) throws CannotCompileException, NotFoundException {
    m.addLocalVariable("jrListeners", cp.get(List.class.getName()));
    
    // The configuration argument is replaced by a new ResourceConfig built from it only for
    // reloads started by the patched service method, and only when the container does not hold a
    // wrapping configuration.
    m.insertBefore(
       "if (MonitorUtil.isActive(\"JR_JERSEY2_RELOAD\") && !(resourceConfig instanceof JrWrappingResourceConfig)) {"
      +"  $1 = new ResourceConfig($1);"
      +"}"
      +"jrListeners = org.glassfish.jersey.server.Jersey2Util#onContainerReloading(webComponent.appHandler.getServiceLocator());"
      );
    
    m.insertAfter(
       "org.glassfish.jersey.server.Jersey2Util#onContainerReloaded(jrListeners, webComponent.appHandler.getServiceLocator());"
       );
  }

  /**
   * Returns an empty string when the HK2 implementation class is not in the pool, so no check is
   * inserted. Otherwise it returns code that disables reloading once the current locator is that
   * class or a subclass. A NoClassDefFoundError at run time leaves _reload unchanged.
   */
  private String notReloadableCheck(ClassPool cp) {
    String notReloadableCheck = "";
    if (cp.getOrNull("org.jvnet.hk2.internal.ServiceLocatorImpl") != null) {
      notReloadableCheck = "try{"
      +"  if (_reload && org.jvnet.hk2.internal.ServiceLocatorImpl.class.isAssignableFrom(webComponent.appHandler.getServiceLocator().getClass())) {"
      +"    LoggerFactory.getLogger(\"Jersey2\").info(\"Prevent reloading \" + $0 + \" (caused by not reloadable class: org.jvnet.hk2.internal.ServiceLocatorImpl)\"); "
      +" _reload = false;"
      +"  }"
      +"} catch (NoClassDefFoundError e) {}";
    }
    return notReloadableCheck;
  }
}
