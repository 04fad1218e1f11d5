/*
 * Checks three building blocks, each in memory: JSON writing and reading, messages attached to
 * exceptions with their causes, and the pooled SAX reader passing elements between nested fragment
 * handlers.
 */
package eu.velvevo.commons;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.syntax.json.JsonParser;
import eu.velvevo.commons.syntax.json.JsonSerializer;
import eu.velvevo.commons.util.lang.ScException;
import eu.velvevo.commons.util.xml.FragmentSaxHandlerBase;
import eu.velvevo.xml.parser.PoolXmlReader;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/** Rules the loaders and the dialogs rest on. */
class FoundationsTest {

  @Test
  void jsonRoundTripsEscapesAndRejectsBadInput() {
    StringBuilder vSb = new StringBuilder();
    // The string holds a quote, a backslash, a newline and U+2028, and all of them must come back
    // unchanged.
    new JsonSerializer(vSb).startObject().key("s").valString("a\"b\\\n\u2028").key("n").valNumber(2.0).key("l").startArray().valBoolean(true).valNull().endArray().endObject();
    Map<?, ?> vMap = (Map<?, ?>) new JsonParser().parseValue(vSb);
    assertEquals("a\"b\\\n\u2028", vMap.get("s"));
    // 2.0 is read back as some Number, so the check goes through intValue.
    assertEquals(2, ((Number) vMap.get("n")).intValue());
    assertEquals(java.util.Arrays.asList(true, null), vMap.get("l"));
    // Text left after a complete value is rejected, not ignored.
    assertThrows(ScException.class, () -> new JsonParser().parseValue("{\"a\":1} x"));
  }

  @Test
  void messagesAttachToExceptionsAndChainToCauses() {
    Exception vCause = new IllegalStateException("root");
    // addMessage formats the %s with "x" and gives back the exception it was passed.
    RuntimeException vExc = LogMgr.addMessage(new RuntimeException(vCause), "Loading '%s' failed", "x");
    String vText = LogMgr.peekMessage(vExc).readAsTextFormat(true);
    // The text holds the attached message and also the message of the cause.
    assertTrue(vText.contains("Loading 'x' failed") && vText.contains("root"), vText);
  }

  /** Loaders compare element names with ==, and a sub-handler gives the reader back at the end of its element. */
  @Test
  void pooledReadersInternNamesAndSubHandlersHandBack() throws Exception {
    List<String> vSeen = new ArrayList<>();
    FragmentSaxHandlerBase vChild = new FragmentSaxHandlerBase() {
      @Override
      protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAtts) {
        vSeen.add("child:" + pLocalName);
        return true;
      }
    };
    FragmentSaxHandlerBase vRoot = new FragmentSaxHandlerBase() {
      @Override
      protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAtts) throws Exception {
        // == is only true here because the reader interns the names. The sub element goes to the
        // child handler together with its start event.
        if (pLocalName == "sub") vChild.initSaxHandlerForElement(getXMLReader(), pUri, pLocalName, pQName, pAtts);
        else vSeen.add("root:" + pLocalName);
        return true;
      }
    };
    XMLReader vReader = PoolXmlReader.singleton().popXmlReader(true);
    try {
      vRoot.initSaxHandlerForRoot(vReader);
      vReader.parse(new InputSource(new StringReader("<r><a/><sub><b/></sub><c/></r>")));
    } finally {
      PoolXmlReader.singleton().freeXmlReader(vReader);
    }
    // The child sees sub and b. After </sub> the reader goes back to the root handler, which then
    // sees c.
    assertEquals(List.of("root:r", "root:a", "child:sub", "child:b", "root:c"), vSeen);
  }
}
