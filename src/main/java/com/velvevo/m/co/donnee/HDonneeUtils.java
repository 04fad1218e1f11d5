/*
 * Converts data values between XML text and DOM. hGetNodeFromString reads a data's string and
 * parses it with hParseXml, and hNodeToXml writes a node back out as text.
 */
package com.velvevo.m.co.donnee;

import com.velvevo.xsldom.xalan.stree.DocumentImpl;
import com.velvevo.xsldom.xalan.stree.StreeDOMBuilder;

import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.xml.parser.PoolXmlReader;

import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.xalan.processor.TransformerFactoryImpl;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * Helpers shared by the data types.
 */
public class HDonneeUtils {

  /**
   * The string value of pData parsed as an XML document: its root element, null for a null value.
   */
  public static Node hGetNodeFromString(IData pData, IDialog pDialog, Object pOwner, Object pArguments) throws Exception {
    String vValue = pData.getString(pDialog, pOwner, pArguments);
    // A null value gives null instead of reaching the parser.
    if (vValue == null) return null;
    return hParseXml(vValue).getDocumentElement();
  }

  /**
   * pXml parsed as a namespace-aware DOM document.
   */
  public static Document hParseXml(String pXml) throws Exception {
    // The reader is borrowed from a shared pool. The finally block returns it even when parsing
    // throws.
    XMLReader vReader = PoolXmlReader.singleton().popXmlReader(true);
    try {
      DocumentImpl vDoc = new DocumentImpl();
      StreeDOMBuilder vContentHandler = new StreeDOMBuilder(vDoc);
      vReader.setContentHandler(vContentHandler);
      // The builder is also set as the lexical handler, so comments and CDATA events reach it
      // along with element and text events.
      vReader.setProperty(PoolXmlReader.PROPERTY_LEXICAL_HANDLER, vContentHandler);
      vReader.parse(new InputSource(new StringReader(pXml)));
      return vDoc;
    } finally {
      PoolXmlReader.singleton().freeXmlReader(vReader);
    }
  }

  /**
   * pNode written as XML, without XML declaration.
   */
  public static String hNodeToXml(Node pNode) throws Exception {
    // newTransformer() without a stylesheet is the JAXP identity transform, which copies pNode as
    // it is.
    Transformer vTransformer = new TransformerFactoryImpl().newTransformer();
    // Leaving out the declaration lets the output be inserted into other XML, for example "<a/>"
    // rather than "<?xml ...?><a/>".
    vTransformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
    StringWriter vOut = new StringWriter();
    vTransformer.transform(new DOMSource(pNode), new StreamResult(vOut));
    return vOut.toString();
  }

}
