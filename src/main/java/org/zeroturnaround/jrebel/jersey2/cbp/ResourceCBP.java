/*
 * Patches the resource model so that it implements JrResource. A resource built from a class is
 * registered with Jersey2Util for that class, and reload builds the model again from the reloaded
 * class and copies it into this instance.
 */
package org.zeroturnaround.jrebel.jersey2.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.jrebel.jersey2.intf.JrResource;

public class ResourceCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("org.glassfish.jersey.server.model");
    cp.importPackage("org.zeroturnaround.javarebel");
    ctClass.addInterface(cp.get(JrResource.class.getName()));

    CtMethod from = ctClass.getDeclaredMethod("from", new CtClass[] { cp.get(Class.class.getName()), CtClass.booleanType });
    from.insertAfter("if ($_ != null) { org.glassfish.jersey.server.Jersey2Util#registerForReload($1, $_); }");

    ctClass.addMethod(CtMethod.make(
        "public void reload(Class cls) {"
       +"  Resource r = from(cls, true);"
       +"  if (r != null) {"
       +"    try {"
       +"      org.glassfish.jersey.server.Jersey2Util#transplantObject(Resource.class, this, r);"
       +"    } catch (Exception e) {"
       +"      LoggerFactory.getLogger(\"Jersey2\").error(e);"
       +"    }"
       +"  }"
       +"}", ctClass));
  }
}
