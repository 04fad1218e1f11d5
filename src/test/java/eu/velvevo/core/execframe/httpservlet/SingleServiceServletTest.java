/*
 * Sends one GET to the ping service at its own path with a foreign Origin header, then checks for
 * a 200, a body that carries a buildId, and the origin echoed back by the CORS filter.
 */
package eu.velvevo.core.execframe.httpservlet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eu.velvevo.test.WebAppServer;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

/** The service ping alone at /ping (web.xml: SingleServiceServlet behind CorsFilter). */
class SingleServiceServletTest {

  @Test
  void pingAnswersAtItsOwnPathToACrossOriginRequest() throws Exception {
    HttpClient vClient = HttpClient.newHttpClient();
    // The Origin header makes this a cross-origin request, which is what lets the last assertion
    // find an Access-Control-Allow-Origin header at all.
    HttpRequest vReq = HttpRequest.newBuilder(URI.create(WebAppServer.baseUrl() + "/ping?cdaction=GetServerInfo")).header("Origin", "http://other.example").build();
    HttpResponse<String> vResp = vClient.send(vReq, HttpResponse.BodyHandlers.ofString());
    assertEquals(200, vResp.statusCode());
    assertTrue(vResp.body().contains("buildId"), vResp.body());
    // orElse(null) turns a missing header into a failed equality rather than an exception.
    assertEquals("http://other.example", vResp.headers().firstValue("Access-Control-Allow-Origin").orElse(null));
  }
}
