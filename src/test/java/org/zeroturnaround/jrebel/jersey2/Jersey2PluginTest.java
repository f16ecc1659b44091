/*
 * Runs Jersey 2.17 in Jetty under the agent stand-in with Jersey2Plugin loaded (see the surefire
 * argLine), changing resource classes in the watched test-classes directory as users do.
 */
package org.zeroturnaround.jrebel.jersey2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Scanner;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.tools.ToolProvider;
import javax.ws.rs.ApplicationPath;
import javax.ws.rs.core.Application;
import javax.ws.rs.core.Feature;

import com.squarespace.jersey2.guice.BootstrapUtils;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.glassfish.hk2.api.ServiceLocator;
import org.glassfish.hk2.extension.ServiceLocatorGenerator;
import org.glassfish.hk2.utilities.binding.AbstractBinder;
import org.glassfish.jersey.internal.Errors;
import org.glassfish.jersey.server.ApplicationHandler;
import org.glassfish.jersey.server.Jersey2Util;
import org.glassfish.jersey.server.JrWrappingResourceConfig;
import org.glassfish.jersey.server.ResourceConfig;
import org.glassfish.jersey.server.model.Resource;
import org.glassfish.jersey.servlet.ServletContainer;
import org.glassfish.jersey.servlet.async.AsyncContextDelegateProviderImpl;
import org.glassfish.jersey.servlet.init.JerseyServletContainerInitializer;
import org.glassfish.jersey.servlet.spi.AsyncContextDelegate;
import org.junit.After;
import org.junit.Test;
import org.zeroturnaround.jrebel.jersey2.intf.JrApplicationHandler;
import org.zeroturnaround.jrebel.jersey2.intf.JrJerseyContainerReloadListener;
import org.zeroturnaround.jrebel.jersey2.intf.JrResource;
import org.zeroturnaround.jrebel.jersey2.intf.JrResourceConfig;

public class Jersey2PluginTest {
  /**
   * The directory named by -Dreload.classDirs receives every class that compile writes, and the
   * test then loads those classes by name, so they must be on the test class path; if the property
   * is missing, new File(null) throws and the whole class fails to initialize.
   */
  private static final File classes = new File(System.getProperty("reload.classDirs"));
  /**
   * Integer.getInteger has no default here, so a missing -Dreload.checkInterval fails on unboxing.
   * With 2000 the wait is 2 * 2000 + 100 = 4100 ms: two full check intervals, so at least one
   * whole check runs after a change, and a file written after the wait gets a modification time
   * later than the recorded define time.
   */
  private static final long WAIT = 2 * Integer.getInteger("reload.checkInterval") + 100;
  /**
   * An unstarted server is created up front so that stop has something to stop even in tests that
   * never call start.
   */
  private Server server = new Server();
  private ServletContextHandler context;

  /**
   * The initializer test names its servlet after this class, and the duplicate-registration test
   * builds its configuration from it.
   */
  @ApplicationPath("/app")
  public static class App extends Application {
  }

  @After
  public void stop() throws Exception {
    server.stop();
  }

  @Test
  public void activatesOnlyWhereResourceConfigIsVisibleAndPatchesJersey() {
    // A resource source that finds no class at all stands for a class loader without Jersey, so
    // the plugin must refuse to activate.
    assertFalse(new Jersey2Plugin().checkDependencies(null, name -> null));
    // Each of these holds only if the Jersey class was patched as it loaded, because the interface
    // is added to the bytecode.
    assertTrue(JrResourceConfig.class.isAssignableFrom(ResourceConfig.class));
    assertTrue(JrApplicationHandler.class.isAssignableFrom(ApplicationHandler.class));
    assertTrue(JrResource.class.isAssignableFrom(Resource.class));
  }

  @Test
  public void changedResourceClassIsServedOnTheNextRequest() throws Exception {
    compile("reloadtest.changed.R", resource("reloadtest.changed", "R", "one", "one"));
    start(new ServletContainer(new ResourceConfig().packages("reloadtest.changed")));
    assertEquals("one", get("/one"));
    // The first sleep makes the rewritten class file newer than the time the class was defined;
    // the second lets a check interval pass before the next request.
    Thread.sleep(WAIT);
    compile("reloadtest.changed.R", resource("reloadtest.changed", "R", "two", "two"));
    Thread.sleep(WAIT);
    // Both the path and the returned text changed, so this proves that the routing and the method
    // body were both reloaded.
    assertEquals("two", get("/two"));
  }

  @Test
  public void newClassInScannedPackageRequiresReload() throws Exception {
    // The nanoTime suffix makes the class new to the scanned package on every run, because
    // compiled classes stay in the class directory.
    String name = "N" + System.nanoTime();
    compile("reloadtest.instance.I", resource("reloadtest.instance", "I", "i", "one"));
    ResourceConfig rc = new ResourceConfig() {}.packages("reloadtest.scanned").register(Class.forName("reloadtest.instance.I").newInstance());
    // The result of the first call is ignored; only the later calls are checked.
    Jersey2Util.reloadRequired(rc);
    Thread.sleep(WAIT);
    assertFalse(Jersey2Util.reloadRequired(rc));
    compile("reloadtest.instance.I", resource("reloadtest.instance", "I", "i", "two"));
    Thread.sleep(WAIT);
    assertTrue(Jersey2Util.reloadRequired(rc));
    compile("reloadtest.scanned." + name, resource("reloadtest.scanned", name, name, ""));
    Thread.sleep(WAIT);
    // A class that appears in a scanned package must trigger a reload, even though no registered
    // class changed.
    assertTrue(Jersey2Util.reloadRequired(rc));
  }

  @Test
  public void classesReportedToTheInitializerJoinTheWrappingConfiguration() throws Exception {
    server = new Server(0);
    context = new ServletContextHandler();
    context.addEventListener(new ServletContextListener() {
      public void contextInitialized(ServletContextEvent e) {
        try {
          // The initializer is called the way a servlet container would call it, with App as the
          // only Application class found.
          new JerseyServletContainerInitializer().onStartup(Collections.<Class<?>>singleton(App.class), e.getServletContext());
        } catch (Exception ex) {
          throw new RuntimeException(ex);
        }
      }

      public void contextDestroyed(ServletContextEvent e) {
      }
    });
    server.setHandler(context);
    server.start();
    String name = "A" + System.nanoTime();
    // The class is compiled only after startup, so it can reach the configuration only through the
    // reload path.
    compile("reloadtest.reported." + name, resource("reloadtest.reported", name, name, ""));
    Thread.sleep(WAIT);
    ServletContainer servlet = (ServletContainer) context.getServletHandler().getServlet(App.class.getName()).getServlet();
    // ServletContainer keeps its configuration in a private field, so reflection is the only way
    // to inspect it here.
    Field f = ServletContainer.class.getDeclaredField("resourceConfig");
    f.setAccessible(true);
    ResourceConfig rc = (ResourceConfig) f.get(servlet);
    assertTrue(rc instanceof JrWrappingResourceConfig);
    assertTrue(rc.getClasses().contains(Class.forName("reloadtest.reported." + name)));
  }

  @Test
  public void containerReloadListenersAreToldBeforeAndAfter() throws Exception {
    final List<String> calls = new ArrayList<String>();
    ResourceConfig rc = new ResourceConfig().register(new AbstractBinder() {
      protected void configure() {
        bind(new JrJerseyContainerReloadListener() {
          public void onContainerReloading(ServiceLocator locator) {
            calls.add("reloading");
          }

          public void onContainerReloaded(ServiceLocator locator) {
            calls.add("reloaded");
          }
        }).to(JrJerseyContainerReloadListener.class);
      }
    });
    ServletContainer servlet = new ServletContainer(rc);
    start(servlet);
    // Reloading the servlet must call the HK2-bound listener once before the reload and once after
    // it, in that order; the list check also fails on repeated calls.
    servlet.reload(rc);
    assertEquals(java.util.Arrays.asList("reloading", "reloaded"), calls);
  }

  @Test
  public void hk2LocatorTurnsServletReloadOffOnce() throws Exception {
    compile("reloadtest.hk2.R", resource("reloadtest.hk2", "R", "hk2", "hk2"));
    start(new ServletContainer(new ResourceConfig().packages("reloadtest.hk2")));
    PrintStream out = System.out;
    ByteArrayOutputStream captured = new ByteArrayOutputStream();
    System.setOut(new PrintStream(captured, true));
    try {
      get("/hk2");
      get("/hk2");
    } finally {
      // System.out is restored in finally, so a failed request cannot leave later tests printing
      // into the buffer.
      System.setOut(out);
    }
    // The split gives two pieces only when the text occurs exactly once. For example, "x Prevent
    // reloading y\n" splits into "x " and " y\n". No occurrence gives one piece, and two
    // occurrences give three.
    assertEquals(2, captured.toString().split("Prevent reloading").length);
  }

  @Test
  public void knownClassScannedAgainIsReloadedFromItsFile() throws Exception {
    compile("reloadtest.known.K", "package reloadtest.known; public class K { public String get() { return null; } }");
    // Loading K here makes the JVM know the class before its file gains @Path.
    Class<?> k = Class.forName("reloadtest.known.K");
    Thread.sleep(WAIT);
    compile("reloadtest.known.K", resource("reloadtest.known", "K", "k", "k"));
    // The scan must return the same Class object, now redefined in place rather than loaded anew,
    // and that object must carry the new annotation.
    assertTrue(new ResourceConfig().packages("reloadtest.known").getClasses().contains(k));
    assertTrue(k.isAnnotationPresent(javax.ws.rs.Path.class));
  }

  @Test
  public void componentRegisteredAgainIsNotReportedAsAnError() throws Exception {
    final List<String> warnings = new ArrayList<String>();
    java.util.logging.Logger errors = java.util.logging.Logger.getLogger(Errors.class.getName());
    // The handler collects every record logged under the Errors logger name while the handler is
    // attached.
    Handler handler = new Handler() {
      public void publish(LogRecord r) {
        warnings.add(r.getMessage());
      }

      public void flush() {
      }

      public void close() {
      }
    };
    errors.addHandler(handler);
    try {
      ResourceConfig rc = ResourceConfig.forApplicationClass(App.class);
      ((JrWrappingResourceConfig) rc).addClasses(Collections.<Class<?>>singleton(App.class));
      ((JrWrappingResourceConfig) rc).addClasses(Collections.<Class<?>>singleton(App.class));
    } finally {
      // The handler is removed in finally so it cannot collect records from other tests.
      errors.removeHandler(handler);
    }
    assertEquals(Collections.emptyList(), warnings);
  }

  @Test
  public void guiceGeneratorGivesEveryApplicationHandlerTheRootLocator() throws Exception {
    ServiceLocator root = BootstrapUtils.newServiceLocator();
    Constructor<?> c = Class.forName("com.squarespace.jersey2.guice.GuiceServiceLocatorGeneratorImpl").getConstructor(ServiceLocator.class);
    // The generator's constructor may not be public, so access is forced before instantiating it.
    c.setAccessible(true);
    final ServiceLocatorGenerator generator = (ServiceLocatorGenerator) c.newInstance(root);
    final List<ServiceLocator> created = new ArrayList<ServiceLocator>();
    // The feature runs while the ApplicationHandler configures itself, so both create calls come
    // from an ApplicationHandler. The & evaluates both operands, so create is always called twice,
    // and both calls must return the root locator rather than a new child.
    new ApplicationHandler(new ResourceConfig().register((Feature) f -> created.add(generator.create(null, null))
        & created.add(generator.create(null, null))));
    assertEquals(java.util.Arrays.asList(root, root), created);
  }

  @Test
  public void completingARequestTheContainerAlreadyCompletedIsIgnored() throws Exception {
    // The one-element array lets the anonymous servlet hand its delegate out to the test method.
    final AsyncContextDelegate[] delegate = new AsyncContextDelegate[1];
    start(new HttpServlet() {
      protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        delegate[0] = new AsyncContextDelegateProviderImpl().createDelegate(req, resp);
        delegate[0].suspend();
        resp.getWriter().print("done");
        // The servlet completes the async context itself, so the later delegate call is a second
        // completion.
        req.getAsyncContext().complete();
      }
    });
    assertEquals("done", get("/"));
    Thread.sleep(WAIT);
    // The test fails only if this second complete throws; the patched method catches the
    // IllegalStateException and returns.
    delegate[0].complete();
  }

  static String resource(String pkg, String name, String path, String text) {
    // The path and the text are pasted into the source without escaping, so they must not contain
    // quotes. For example, ("p", "R", "one", "one") gives a class R with @Path("one") whose GET
    // returns "one".
    return "package " + pkg + "; @javax.ws.rs.Path(\"" + path + "\") public class " + name
        + " { @javax.ws.rs.GET public String get() { return \"" + text + "\"; } }";
  }

  static void compile(String name, String source) throws Exception {
    // Sources go to reloadtest-sources beside the class directory, in folders that follow the
    // package name.
    File src = new File(classes.getParentFile(), "reloadtest-sources/" + name.replace('.', '/') + ".java");
    src.getParentFile().mkdirs();
    Files.write(src.toPath(), source.getBytes("UTF-8"));
    // The compiler uses the test class path so that the javax.ws.rs annotations resolve, and the
    // assertion turns any compile error (a nonzero exit code) into a test failure.
    assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "--release", "8",
        "-cp", System.getProperty("java.class.path"), "-d", classes.getPath(), src.getPath()));
  }

  void start(HttpServlet servlet) throws Exception {
    // Port 0 binds a free port, which get reads back from the connector.
    server = new Server(0);
    context = new ServletContextHandler();
    context.addServlet(new ServletHolder(servlet), "/*");
    // Async support is switched on for the only servlet holder, because the async test suspends
    // the request and calls getAsyncContext.
    context.getServletHandler().getServlets()[0].setAsyncSupported(true);
    server.setHandler(context);
    server.start();
  }

  String get(String path) throws Exception {
    int port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
    HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + port + path).openConnection();
    // A status other than 200 is returned as its number in text, for example "404", so an
    // assertion shows what came back instead of failing on the body.
    if (c.getResponseCode() != 200) {
      return String.valueOf(c.getResponseCode());
    }
    try (InputStream in = c.getInputStream()) {
      // The \A delimiter makes the whole body a single token; an empty body would throw
      // NoSuchElementException.
      return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
    }
  }
}
