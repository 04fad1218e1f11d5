package com.velvevo.m.co.xpath.dom;

import eu.velvevo.commons.log.LogMgr;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.xpath.compiler.FunctionTable;

/**
 * The XPath functions of the platform, called without prefix from the XPath expressions the
 * platform compiles (eu.velvevo.xml.xpath.XPath) and from the stylesheets it compiles
 * ({@link XslTransformerFactory}):
 * <ul>
 * <li>sum(a, b, ...): sum of numbers, node values and computed values (replaces XPath's sum);</li>
 * <li>xmlId(prefix?), xmlIdFor(key?, prefix?): new identifiers, the same one for a key within one
 * transformation;</li>
 * <li>formatByteSize(bytes, lang?, units?, numberPattern?, globalPattern?): a size in bytes made
 * readable, e.g. "2 Ko";</li>
 * <li>splitNodeSetXPath(nodes, exps, beforeTag?, mode?): the nodes grouped in new elements;</li>
 * <li>getContent(discriminator, key?, arg?), getView(view, discriminator, key?, arg?): what an
 * agent of the dialog computes.</li>
 * </ul>
 */
public class ZXPathFunctions {

  /** Function name to class name, loaded when a table is first built. */
  protected static final Map<String, String> sFunctions = new LinkedHashMap<>();

  static {
    // A LinkedHashMap keeps this order when installing. "sum" takes the place of XPath's own sum
    // in the tables it is installed in.
    sFunctions.put("sum", "com.velvevo.m.co.xpath.dom.ZXPathSum");
    sFunctions.put("xmlId", "com.velvevo.m.co.xpath.dom.ZXPathGenerateXmlId");
    sFunctions.put("xmlIdFor", "com.velvevo.m.co.xpath.dom.ZXPathGenerateXmlIdFor");
    sFunctions.put("formatByteSize", "com.velvevo.m.co.xpath.dom.ZXPathFormatByteSize");
    sFunctions.put("splitNodeSetXPath", "com.velvevo.m.co.xpath.dom.ZXPathSplitNodeSetXPath");
    // Given as class names and loaded by reflection, so these classes need not be present. A
    // missing one only drops its function.
    sFunctions.put("getContent", "eu.velvevo.modeling.xpath.XPathGetContent");
    sFunctions.put("getView", "eu.velvevo.modeling.xpath.XPathGetView");
  }

  protected static FunctionTable sFunctionTable;

  /**
   * Installs the functions in pTable; a function whose class can not be loaded is left out (and
   * logged).
   */
  public static void install(FunctionTable pTable) {
    for (Map.Entry<String, String> vEntry : sFunctions.entrySet()) {
      try {
        // Xalan makes a new instance of the class for each call it compiles, so every call keeps
        // its own argument fields.
        pTable.installFunction(vEntry.getKey(), Class.forName(vEntry.getValue()));
      } catch (ClassNotFoundException e) {
        LogMgr.publishException(e, "XPath function '%s' not available.", vEntry.getKey());
      }
    }
  }

  /**
   * The table of the XPath expressions compiled outside of stylesheets: XPath's functions and
   * these ones.
   */
  public static synchronized FunctionTable getFunctionTable() {
    // A table distinct from XslTransformerFactory's, without document() and format-number().
    if (sFunctionTable == null) {
      FunctionTable vTable = new FunctionTable();
      install(vTable);
      sFunctionTable = vTable;
    }
    return sFunctionTable;
  }

}
