/*
 * Patches ResourceConfig$WrappingResourceConfig so that it implements JrWrappingResourceConfig:
 * classes reported by the servlet container initializer's onReload are registered with it.
 */
package org.zeroturnaround.jrebel.jersey2.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class ResourceConfigWrappingResourceConfigCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("java.util");

    CtMethod m = CtMethod.make("public void addClasses(Set classes) { registerClasses(classes); }", ctClass);
    ctClass.addMethod(m);

    ctClass.addInterface(cp.get("org.glassfish.jersey.server.JrWrappingResourceConfig"));
  }
}
