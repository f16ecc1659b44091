/*
 * Patches ApplicationHandler so that it implements JrApplicationHandler. Each initialization hands
 * the handler to its runtime configuration, where the ServerRuntime hook finds it, and reset runs
 * the initialization again, which rebuilds the resource model and the request processing chain
 * from that configuration. The providers and resources that the first initialization bound into the
 * locator stay bound, so reset does not configure and bind them again.
 */
package org.zeroturnaround.jrebel.jersey2.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.jrebel.jersey2.intf.JrApplicationHandler;

public class ApplicationHandlerCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("org.glassfish.jersey.internal");
    cp.importPackage("org.zeroturnaround.jrebel.jersey2.intf");

    ctClass.addInterface(cp.get(JrApplicationHandler.class.getName()));
    ctClass.addField(CtField.make("private boolean jrReset;", ctClass));
    CtMethod initialize = ctClass.getDeclaredMethod("initialize");
    initialize.insertBefore("((JrResourceConfig) runtimeConfig).setApplicationHandler(this);");
    initialize.instrument(new ExprEditor() {
      public void edit(MethodCall m) throws CannotCompileException {
        if (m.getMethodName().matches("configure.*Providers|bindProvidersAndResources")) {
          m.replace("if (!jrReset) { $proceed($$); }");
        }
      }
    });

    // Errors needs a Runnable to give initialize the error scope that the constructor gives it.
    ctClass.addInterface(cp.get(Runnable.class.getName()));
    ctClass.addMethod(CtMethod.make("public void run() { initialize(); }", ctClass));
    ctClass.addMethod(CtMethod.make("public void reset() { jrReset = true; try { Errors.processWithException(this); } finally { jrReset = false; } }", ctClass));
  }
}
