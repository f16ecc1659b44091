/*
 * Patches RoutingStage, which keeps the router it was built with in a final field. When
 * ApplicationHandler.reset rebuilds the model from within a request, that request still runs
 * through the old stage; the stage built on this thread since is remembered, and the old stage
 * routes with its router.
 */
package org.zeroturnaround.jrebel.jersey2.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.Modifier;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class RoutingStageCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("org.glassfish.jersey.server.internal.routing");
    ctClass.getDeclaredField("routingRoot").setModifiers(Modifier.PRIVATE);
    ctClass.addField(CtField.make("private static final ThreadLocal jrBuilt = new ThreadLocal();", ctClass));
    ctClass.getDeclaredConstructors()[0].insertAfter("jrBuilt.set(this);");
    ctClass.getDeclaredMethod("apply").insertBefore(
        "RoutingStage built = (RoutingStage) jrBuilt.get();"
       +"if (built != null) {"
       +"  jrBuilt.remove();"
       +"  routingRoot = built.routingRoot;"
       +"}");
  }
}
