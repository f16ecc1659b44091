/*
 * Patches the servlet async delegate. A request suspended before its container was reloaded may be
 * completed after the servlet container has already completed it; that second completion is
 * ignored instead of failing the response.
 */
package org.zeroturnaround.jrebel.jersey2.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class AsyncContextDelegateProviderImpl$ExtensionImplCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    ctClass.getDeclaredMethod("complete").addCatch("{ return; }", cp.get(IllegalStateException.class.getName()));
  }
}
