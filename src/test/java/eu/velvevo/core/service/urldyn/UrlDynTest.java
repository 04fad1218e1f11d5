package eu.velvevo.core.service.urldyn;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eu.velvevo.test.WebAppServer;
import eu.velvevo.test.WebAppServer.Resp;

import org.junit.jupiter.api.Test;

/**
 * The URL pages of the shipped universe (/s/u/pages/docs/<name>): the page of urldyn/page.xsl, or
 * 404 for an address holding a fragment no model knows.
 */
class UrlDynTest {

  @Test
  void aUrlPageAnswersWithItsXslResponseAndAnUnknownFragmentWith404() throws Exception {
    // "getting-started" under docs has a page; the same name under blog, and a name with capitals
    // and an underscore under docs, both answer 404.
    Resp vPage = WebAppServer.get("/s/u/pages/docs/getting-started");
    assertEquals(200, vPage.status(), vPage.body());
    assertTrue(vPage.headers().get("Content-Type").get(0).startsWith("text/html"));
    assertTrue(vPage.body().contains("<h1>getting-started</h1>"), vPage.body());
    assertTrue(vPage.body().contains("Address: /docs/getting-started"), vPage.body());

    assertEquals(404, WebAppServer.get("/s/u/pages/blog/getting-started").status());
    assertEquals(404, WebAppServer.get("/s/u/pages/docs/Not_A_Name").status());
  }
}
