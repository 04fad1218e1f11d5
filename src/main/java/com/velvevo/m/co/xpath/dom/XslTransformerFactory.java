package com.velvevo.m.co.xpath.dom;

import javax.xml.transform.ErrorListener;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.sax.TemplatesHandler;

import org.apache.xalan.extensions.ExpressionVisitor;
import org.apache.xalan.processor.StylesheetHandler;
import org.apache.xalan.processor.TransformerFactoryImpl;
import org.apache.xalan.templates.ElemTemplateElement;
import org.apache.xalan.templates.FuncDocument;
import org.apache.xalan.templates.FuncFormatNumb;
import org.apache.xpath.XPath;
import org.apache.xpath.compiler.FunctionTable;

/**
 * Xalan's factory of stylesheets, whose stylesheets can call the functions of
 * {@link ZXPathFunctions} in their XPath expressions and attribute value templates (match
 * patterns excepted). Stylesheets given as a DOM are compiled by Xalan alone.
 */
public class XslTransformerFactory extends TransformerFactoryImpl {

  /**
   * Built once and shared by every stylesheet of every factory. Read and set only under the class
   * lock of getXslFunctionTable.
   */
  protected static FunctionTable sXslFunctionTable;

  /**
   * XSLT's functions (document, format-number), XPath's and those of ZXPathFunctions.
   */
  protected static synchronized FunctionTable getXslFunctionTable() {
    if (sXslFunctionTable == null) {
      FunctionTable vTable = new FunctionTable();
      // document() and format-number() belong to XSLT, not XPath, so a table made for stylesheets
      // has to install them itself.
      vTable.installFunction("document", FuncDocument.class);
      vTable.installFunction("format-number", FuncFormatNumb.class);
      // Installed after the XSLT functions, so a function of ZXPathFunctions with the same name
      // would replace them.
      ZXPathFunctions.install(vTable);
      sXslFunctionTable = vTable;
    }
    return sXslFunctionTable;
  }

  @Override
  public TemplatesHandler newTemplatesHandler() throws TransformerConfigurationException {
    // Only stylesheets parsed through this handler get the extended table. The compilation of
    // match patterns is left to Xalan.
    return new StylesheetHandler(this) {
      @Override
      public XPath createXPath(String pStr, ElemTemplateElement pOwningTemplate) throws TransformerException {
        ErrorListener vHandler = getStylesheetProcessor().getErrorListener();
        // Each expression is compiled as a select expression against the extended table, so the
        // added functions resolve without prefix.
        XPath vXPath = new XPath(pStr, pOwningTemplate, this, XPath.SELECT, vHandler, getXslFunctionTable());
        // The visitor registers the extension calls of the expression with the stylesheet root.
        // Xalan's own handler does this, and skipping it would lose those registrations.
        vXPath.callVisitors(vXPath, new ExpressionVisitor(getStylesheetRoot()));
        return vXPath;
      }
    };
  }

}
