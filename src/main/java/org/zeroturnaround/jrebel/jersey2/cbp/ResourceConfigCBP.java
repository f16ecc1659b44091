/*
 * Patches ResourceConfig so that it implements JrResourceConfig. It gains a field and accessor
 * pair for a JrApplicationHandler, and a rescan method that returns the result of its own
 * scanClasses. Jersey2Util.checkForNewClasses uses rescan to detect added classes, and the
 * request-time hook in ServerRuntime uses the handler to reset the application.
 */
package org.zeroturnaround.jrebel.jersey2.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.jrebel.jersey2.intf.JrResourceConfig;

/**
 * Adds a functionality to the Jersey ResourceConfig that allows us to
 * reload ResourceConfig.
 */
public class ResourceConfigCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("java.util");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.jrebel.jersey2.intf");

    // add a JrApplicationHandler instance as a field
    CtField f = CtField.make("private JrApplicationHandler jrHandler;", ctClass);
    ctClass.addField(f);

    // setApplicationHandler implementation
    CtMethod m = CtMethod.make("public void setApplicationHandler(JrApplicationHandler jrHandler) { this.jrHandler = jrHandler; }", ctClass);
    ctClass.addMethod(m);

    // getApplicationHandler implementation
    m = CtMethod.make("public JrApplicationHandler getApplicationHandler() { return this.jrHandler; }", ctClass);
    ctClass.addMethod(m);

    // rescan implementation; the registered finders are reset first, as a scan leaves them exhausted
    m = CtMethod.make("public Set rescan() {"
        + "   for (Iterator it = state.getResourceFinders().iterator(); it.hasNext();) {"
        + "     ((org.glassfish.jersey.server.ResourceFinder) it.next()).reset();"
        + "   }"
        + "   return scanClasses(); }", ctClass);
    ctClass.addMethod(m);

    // The interface is added after the methods it requires, so the class already declares all of
    // them.
    ctClass.addInterface(cp.get(JrResourceConfig.class.getName()));

    CtMethod lock = ctClass.getDeclaredMethod("lock");
    // The body is replaced with an empty block, so calls to lock do nothing and the configuration
    // stays open to changes made during a reload.
    lock.setBody("{}");
  }
}
