/*
 * Patches Jersey's servlet container initializer so classes reported later for a servlet context
 * can be passed to the wrapping configurations created for it. The patched
 * addServletWithApplication records each configuration returned by forApplicationClass in a weak
 * set. That set is keyed by the method's first argument. The added onReload looks up the set for
 * its context argument and passes the reported classes to each entry through
 * JrWrappingResourceConfig.addClasses. Both sides lock the same static map.
 */
package org.zeroturnaround.jrebel.jersey2.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.ClassBytecodeProcessor;
import org.zeroturnaround.javarebel.RebelServletContainerInitializer;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

public class JerseyServletContainerInitializerCBP extends JavassistClassBytecodeProcessor implements ClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // The added field marks a class that is already patched, so processing it again returns
    // without adding the members a second time.
    if (JavassistUtil.hasDeclaredField(ctClass, "wrappedResourceConfigs")) {
      return; 
    }
    cp.importPackage("java.util");
    cp.importPackage("org.glassfish.jersey.server");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    
    ctClass.addInterface(cp.get(RebelServletContainerInitializer.class.getName()));
    
    // A WeakHashMap key does not keep its context reachable, so entries can go once a context is
    // otherwise unreferenced.
    CtField f = CtField.make("private static final Map wrappedResourceConfigs = new WeakHashMap();", ctClass);
    ctClass.addField(f);
    
    // add onReload implementation
    CtMethod m = CtMethod.make(
        "public void onReload(Set c, RebelServletContext ctx) {"
        +"  LoggerFactory.getLogger(\"Jersey2\").info(\"JerseyServletContainerInitializer {} reloaded with classes {}\", this, c);"
        +"  synchronized (wrappedResourceConfigs) {"
        +"    Collection l = (Collection)wrappedResourceConfigs.get(ctx);"
        +"    if (l != null) {"
        +"      for (Iterator it = l.iterator(); it.hasNext();) {"
        +"        JrWrappingResourceConfig o = (JrWrappingResourceConfig)it.next();"
        +"        o.addClasses(c);"
        +"      }"
        +"    }"
        +"  }"
        +"}"
        , ctClass);
    ctClass.addMethod(m);

    // The first argument is saved so the expression editor below can use it as the map key;
    // onReload finds entries only when its context argument is the same object.
    m = ctClass.getDeclaredMethod("addServletWithApplication");
    m.addLocalVariable("jrSc", cp.get(Object.class.getName()));
    m.insertBefore("jrSc = $1;");
    m.instrument(new ExprEditor() {
      public void edit(MethodCall m) throws CannotCompileException {
        // Only forApplicationClass calls are rewritten; the original call still runs via $proceed
        // and its result $_ is returned unchanged after being recorded.
        if ("forApplicationClass".equals(m.getMethodName())) {
          // add jrWrappingResourceConfig to its ctx
          m.replace(
              "$_ = $proceed($$);"
              +"synchronized (wrappedResourceConfigs) {"
              +"  Collection l = (Collection)wrappedResourceConfigs.get(jrSc);"
              +"  if (l == null) {"
              +"    l = WeakUtil.createWeakHashSet();"
              +"    wrappedResourceConfigs.put(jrSc, l);"
              +"  }"
              +"  l.add($_);"
              +"}"
            );
        }
      }
    });
  }
}
