/*
 * Change the text or the @Path, run the README's compile command, and request again.
 */
package example.resources;

import javax.ws.rs.GET;
import javax.ws.rs.Path;

@Path("hello")
public class HelloResource {

  @GET
  public String hello() {
    return "Hello";
  }
}
