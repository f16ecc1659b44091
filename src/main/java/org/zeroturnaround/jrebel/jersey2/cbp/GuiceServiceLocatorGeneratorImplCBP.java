/*
 * Patches the Guice bridge's locator generator, which gives the root locator to the first
 * ApplicationHandler only and a fresh child locator to any later one, such as the one a reload
 * creates. Every ApplicationHandler gets the root locator.
 */
package org.zeroturnaround.jrebel.jersey2.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class GuiceServiceLocatorGeneratorImplCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    ctClass.getDeclaredMethod("create").insertBefore("if (isApplicationHandler()) { return root; }");
  }
}
