/*
 * Plugin entry point that activates Jersey 2 support only when ResourceConfig is present. It
 * registers a bytecode processor for each Jersey class that must be patched. Server-side
 * processors are registered against this plugin's class loader. The servlet-related ones, plus one
 * for a generated ComponentBag member, are registered by class name only, wrapped with
 * WeakUtil.weak and ClassLoaderLocalUtil.bind. The processors install the hooks that call into
 * Jersey2Util at request and reload time.
 */
package org.zeroturnaround.jrebel.jersey2;

import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.Integration;
import org.zeroturnaround.javarebel.IntegrationFactory;
import org.zeroturnaround.javarebel.Plugin;
import org.zeroturnaround.javarebel.integration.util.ClassLoaderLocalUtil;
import org.zeroturnaround.javarebel.integration.util.WeakUtil;
import org.zeroturnaround.jrebel.jersey2.cbp.AnnotationAcceptingListenerCBP;
import org.zeroturnaround.jrebel.jersey2.cbp.ApplicationHandlerCBP;
import org.zeroturnaround.jrebel.jersey2.cbp.AsyncContextDelegateProviderImpl$ExtensionImplCBP;
import org.zeroturnaround.jrebel.jersey2.cbp.ComponentBagProducerCBP;
import org.zeroturnaround.jrebel.jersey2.cbp.GuiceServiceLocatorGeneratorImplCBP;
import org.zeroturnaround.jrebel.jersey2.cbp.JerseyServletContainerInitializerCBP;
import org.zeroturnaround.jrebel.jersey2.cbp.ResourceCBP;
import org.zeroturnaround.jrebel.jersey2.cbp.ResourceConfigCBP;
import org.zeroturnaround.jrebel.jersey2.cbp.ResourceConfigWrappingResourceConfigCBP;
import org.zeroturnaround.jrebel.jersey2.cbp.RoutingStageCBP;
import org.zeroturnaround.jrebel.jersey2.cbp.ServerRuntimeCBP;
import org.zeroturnaround.jrebel.jersey2.cbp.ServletContainerCBP;

public class Jersey2Plugin implements Plugin {

  /**
   * Runs before the plugin's classes are in use, so every processor is in place before any listed
   * Jersey class is loaded and patched.
   */
  public void preinit() {
    Integration integration = IntegrationFactory.getInstance();
    ClassLoader cl = Jersey2Plugin.class.getClassLoader();
    integration.addIntegrationProcessor(cl, "org.glassfish.jersey.server.ResourceConfig", new ResourceConfigCBP());
    integration.addIntegrationProcessor(cl, "org.glassfish.jersey.server.ResourceConfig$WrappingResourceConfig", new ResourceConfigWrappingResourceConfigCBP());
    integration.addIntegrationProcessor(cl, "org.glassfish.jersey.server.internal.scanning.AnnotationAcceptingListener", new AnnotationAcceptingListenerCBP());
    integration.addIntegrationProcessor(cl, "org.glassfish.jersey.server.ApplicationHandler", new ApplicationHandlerCBP());
    integration.addIntegrationProcessor(cl, "org.glassfish.jersey.server.ServerRuntime", new ServerRuntimeCBP());
    // These processors are registered without a class loader, unlike the server ones above, and
    // are bound per class loader through ClassLoaderLocalUtil.bind.
    integration.addIntegrationProcessor("org.glassfish.jersey.servlet.ServletContainer", WeakUtil.weak(ClassLoaderLocalUtil.bind(new ServletContainerCBP())));
    integration.addIntegrationProcessor("org.glassfish.jersey.servlet.async.AsyncContextDelegateProviderImpl$ExtensionImpl", WeakUtil.weak(ClassLoaderLocalUtil.bind(new AsyncContextDelegateProviderImpl$ExtensionImplCBP())));
    integration.addIntegrationProcessor("org.glassfish.jersey.servlet.init.JerseyServletContainerInitializer",WeakUtil.weak(ClassLoaderLocalUtil.bind(new JerseyServletContainerInitializerCBP())));
    integration.addIntegrationProcessor(cl, "org.glassfish.jersey.server.model.Resource", new ResourceCBP());
    integration.addIntegrationProcessor(cl, "org.glassfish.jersey.server.internal.routing.RoutingStage", new RoutingStageCBP());
    integration.addIntegrationProcessor("org.glassfish.jersey.model.internal.ComponentBag$5", WeakUtil.weak(ClassLoaderLocalUtil.bind(new ComponentBagProducerCBP())));
    // Registered so that when the Guice bridge's service-locator generator class is present it is
    // patched too; when that class is absent, this processor simply never runs.
    integration.addIntegrationProcessor(cl, "com.squarespace.jersey2.guice.GuiceServiceLocatorGeneratorImpl", new GuiceServiceLocatorGeneratorImplCBP());
  }

  /**
   * The plugin is enabled only when the class resource for ResourceConfig can be found through
   * crs; the loader argument is not consulted.
   */
  public boolean checkDependencies(ClassLoader cl, ClassResourceSource crs) {
    return crs.getClassResource("org.glassfish.jersey.server.ResourceConfig") != null;
  }

  public String getId() {
    return "jersey2_plugin";
  }

  public String getName() {
    return "Jersey 2 plugin";
  }

  public String getDescription() {
    return "Support for Jersey 2 configuration reloading";
  }

  public String getAuthor() {
    return null;
  }

  public String getWebsite() {
    return null;
  }

  public String getSupportedVersions() {
    return "2.x";
  }

  public String getTestedVersions() {
    return "2.0, 2.1, 2.7";
  }

}
