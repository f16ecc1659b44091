/* Stand-in for the class-reloading agent's SDK (not the agent): only what the plug-in calls. */
package org.zeroturnaround.javarebel.integration.support;

import javassist.ByteArrayClassPath;
import javassist.ClassPool;
import javassist.CtClass;
import javassist.LoaderClassPath;
import org.zeroturnaround.javarebel.ClassBytecodeProcessor;
import org.zeroturnaround.javarebel.LoggerFactory;

/** Hands a processor the class as a CtClass in a pool over its defining loader. */
public abstract class JavassistClassBytecodeProcessor implements ClassBytecodeProcessor {

  public byte[] process(ClassLoader cl, String className, byte[] bytecode) {
    ClassPool cp = new ClassPool(true);
    cp.appendClassPath(new LoaderClassPath(getClass().getClassLoader()));
    if (cl != null) {
      cp.insertClassPath(new LoaderClassPath(cl));
    }
    cp.insertClassPath(new ByteArrayClassPath(className, bytecode));
    try {
      CtClass ctClass = cp.get(className);
      process(cp, cl, ctClass);
      return ctClass.toBytecode();
    } catch (Exception e) {
      LoggerFactory.getLogger("Agent").error(e);
      return bytecode;
    }
  }

  public abstract void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception;
}
