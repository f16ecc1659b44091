/*
 * Patches the listener that a ResourceConfig rescan reads class files with. A class already known
 * to the JVM is scanned again from its file, which may be newer than the loaded class (an @Path
 * just added); before the found classes are handed out, each such class is reloaded from its file,
 * so the class returned matches what was scanned.
 */
package org.zeroturnaround.jrebel.jersey2.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class AnnotationAcceptingListenerCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    ctClass.getDeclaredMethod("getAnnotatedClasses").insertBefore(
        "org.zeroturnaround.javarebel.integration.util.ReloaderUtil.checkAndReload(classes);");
  }
}
