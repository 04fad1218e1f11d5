/*
 * Posts a base and a candidate XML as form fields to the xmlDiff service with its default
 * configuration, parses the reply with namespaces and walks the children of its root. Each child
 * is one difference: an attr element carries the attribute name and its old and new values, and an
 * update element splits a text into eq, del and ins parts. Both kinds give the base position in
 * xpB.
 */
package eu.velvevo.diff.service.xmldiff;

import static eu.velvevo.test.WebAppServer.call;
import static org.junit.jupiter.api.Assertions.assertEquals;

import eu.velvevo.test.WebAppServer.Resp;

import java.io.ByteArrayInputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/** GetDiff of the shipped xmlDiff service, with its default configuration. */
class SvcXmlDiffTest {

  static final String BASE = "<doc>\n  <item id=\"1\">Hello world</item>\n  <item id=\"2\">Same</item>\n</doc>";

  static Element getDiff(String pBase, String pCandidate) throws Exception {
    // Both documents are URL-encoded because they travel as form fields in the body.
    Resp vResp = call("POST", "/s/u/xmlDiff?cdaction=GetDiff", Map.of("Content-Type", "application/x-www-form-urlencoded"),
        "config=default&base=" + URLEncoder.encode(pBase, StandardCharsets.UTF_8) + "&candidate=" + URLEncoder.encode(pCandidate, StandardCharsets.UTF_8));
    // The body serves as the assertion message, so a failed call shows the server's error.
    assertEquals(200, vResp.status(), vResp.body());
    DocumentBuilderFactory vFactory = DocumentBuilderFactory.newInstance();
    vFactory.setNamespaceAware(true);
    Element vRoot = vFactory.newDocumentBuilder().parse(new ByteArrayInputStream(vResp.body().getBytes(StandardCharsets.UTF_8))).getDocumentElement();
    assertEquals("velvevo.eu:diff:1.0", vRoot.getNamespaceURI());
    return vRoot;
  }

  @Test
  void attributeAndTextChangesAreTheDifferences() throws Exception {
    Element vDiff = getDiff(BASE, "<doc><item id=\"9\">Hello there</item><item id=\"2\">Same</item></doc>");
    Element vAttr = (Element) vDiff.getFirstChild();
    assertEquals("attr", vAttr.getLocalName());
    // Positions are written with wildcard steps and indexes, not with element names.
    assertEquals("/*[1]/*[1]", vAttr.getAttribute("xpB"));
    assertEquals("id 1 9", vAttr.getAttribute("name") + " " + vAttr.getAttribute("old") + " " + vAttr.getAttribute("new"));
    Element vText = (Element) vAttr.getNextSibling();
    assertEquals("update", vText.getLocalName());
    assertEquals("/*[1]/*[1]/text()[1]", vText.getAttribute("xpB"));
    StringBuilder vParts = new StringBuilder();
    for (Node vPart = vText.getFirstChild(); vPart != null; vPart = vPart.getNextSibling()) vParts.append(vPart.getLocalName()).append(':').append(vPart.getTextContent()).append(' ');
    // The text is split by words: "Hello " is kept, which gives two spaces once the separator is
    // added, "world" is deleted and "there" is inserted.
    assertEquals("eq:Hello  del:world ins:there ", vParts.toString());
    assertEquals(null, vText.getNextSibling());
  }

  @Test
  void equalDocumentsHaveNoDifference() throws Exception {
    // The base without its indentation counts as equal, so the root has no child.
    assertEquals(null, getDiff(BASE, BASE.replace("\n  ", "")).getFirstChild());
  }

  @Test
  void dataOriginComparesOnlyTheOriginBeforeTheHash() throws Exception {
    String vBase = "<doc><p data-origin=\"a.xml#1\">x</p></doc>";
    // Only the part after '#' differs, and the default configuration ignores that part for
    // data-origin.
    assertEquals(null, getDiff(vBase, vBase.replace("#1", "#2")).getFirstChild());
    // Changing the file name before '#' gives an attr difference that shows the full old and new
    // values.
    Element vAttr = (Element) getDiff(vBase, vBase.replace("a.xml", "b.xml")).getFirstChild();
    assertEquals("attr data-origin a.xml#1 b.xml#1", vAttr.getLocalName() + " " + vAttr.getAttribute("name") + " " + vAttr.getAttribute("old") + " " + vAttr.getAttribute("new"));
  }
}
