/*
 * The example's host: embedded Jetty with Jersey's ServletContainer serving the resources scanned
 * in package example.resources, on the port given by -Dport (0: a free port, printed).
 */
package example;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.glassfish.jersey.server.ResourceConfig;
import org.glassfish.jersey.servlet.ServletContainer;

public class ExampleServer {

  public static void main(String[] args) throws Exception {
    Server server = new Server(Integer.getInteger("port", 0));
    ServletContextHandler context = new ServletContextHandler();
    context.addServlet(new ServletHolder(new ServletContainer(new ResourceConfig().packages("example.resources"))), "/*");
    server.setHandler(context);
    server.start();
    System.out.println("Serving http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/hello");
    server.join();
  }
}
