/*
 * Patches ServerRuntime so that, at the start of process, it checks at most once per check
 * interval whether classes used by the configuration have changed. When
 * Jersey2Util.reloadRegisteredClassesAndResources reports a reload, the application handler stored
 * in the JrResourceConfig is reset. This timer is separate from the one in Jersey2Util, because
 * these fields are static members of the patched class itself.
 */
package org.zeroturnaround.jrebel.jersey2.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * Web application reloading.
 */
public class ServerRuntimeCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader classLoader, CtClass ctClass) throws Exception {
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.glassfish.jersey.server.ResourceConfig");
    cp.importPackage("org.zeroturnaround.jrebel.jersey2.intf");
    cp.importPackage("org.zeroturnaround.javarebel.ConfigurationFactory");

    CtField f = CtField.make("private static volatile long lastCheckTime = System.currentTimeMillis();", ctClass);
    ctClass.addField(f);
    
    f = CtField.make("private static final int CHECK_INTERVAL = ConfigurationFactory.getInstance().getCheckInterval();", ctClass);
    ctClass.addField(f);
    
    CtMethod method = ctClass.getDeclaredMethod("process");
    // Any exception from the check or the reset is logged and swallowed, so the request continues
    // to the original process body.
    method.insertBefore(
      "long currentTime = System.currentTimeMillis();"
     +"if(lastCheckTime + CHECK_INTERVAL < currentTime) {"
     +"  if(configuration instanceof ResourceConfig) {"
     +"    try {"
     +"      boolean isReloadRequired = org.glassfish.jersey.server.Jersey2Util#reloadRegisteredClassesAndResources((ResourceConfig)configuration);"
     +"      if (isReloadRequired) {"
     +"        JrApplicationHandler handler = ((JrResourceConfig)configuration).getApplicationHandler(); "
     +"         handler.reset();"
     +"       }"
     +"    } catch (Exception e) {"
     +"      LoggerFactory.getLogger(\"Jersey2\").error(e);"
     +"    }"
     +"    lastCheckTime = currentTime; "
     +"  }"
     +"}"    
    );
  }
}
