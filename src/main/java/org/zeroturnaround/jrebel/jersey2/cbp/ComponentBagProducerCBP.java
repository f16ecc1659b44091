/*
 * Patches the producer with which ComponentBag registers a component class. A reload registers
 * classes that the bag already holds; they are skipped as before, but without the warning that
 * would be reported for each of them.
 */
package org.zeroturnaround.jrebel.jersey2.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class ComponentBagProducerCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    ctClass.getDeclaredMethod("call", new CtClass[0]).instrument(new ExprEditor() {
      public void edit(MethodCall m) throws CannotCompileException {
        if ("error".equals(m.getMethodName()) && m.getClassName().endsWith(".Errors")) {
          m.replace("{}");
        }
      }
    });
  }
}
