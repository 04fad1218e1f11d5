package com.velvevo.m.co.donnee;

import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.xml.xpath.XPath;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;

/**
 * Data type "txt-xpath-dynamic": a text whose parts between braces are XPath expressions, evaluated
 * on each read as the attribute value templates of XSLT: "Size: {formatByteSize(2048, 'en')}";
 * "{{" and "}}" stand for "{" and "}".
 */
public class SDataTxtXpath extends DataBase {

  /** The parts of the text: String for a literal part, XPath for an expression. */
  protected List<Object> fParts;

  /**
   * The text is split once into literal and XPath parts, so a read only evaluates. Example:
   * "a{{b}}{x}c" gives "a{b}", the XPath x, then "c".
   */
  @Override
  protected void xSetValue(String pValue, IDataResolver pResolver) throws Exception {
    super.xSetValue(pValue, pResolver);
    List<Object> vParts = new ArrayList<>();
    StringBuilder vLiteral = new StringBuilder();
    int vLength = pValue.length();
    for (int i = 0; i < vLength; i++) {
      char vChar = pValue.charAt(i);
      // Doubling is tested first, so "{{" never opens an expression; a lone '}' outside an
      // expression stays as text.
      if ((vChar == '{' || vChar == '}') && i + 1 < vLength && pValue.charAt(i + 1) == vChar) {
        vLiteral.append(vChar);
        i++;
      } else if (vChar == '{') {
        // The expression ends at the first '}' after its '{', so an expression cannot contain '}'.
        int vEnd = pValue.indexOf('}', i);
        if (vEnd < 0) throw new IllegalArgumentException("Missing '}' in '" + pValue + "'.");
        if (vLiteral.length() > 0) vParts.add(vLiteral.toString());
        vLiteral.setLength(0);
        vParts.add(xCompileXPath(pValue.substring(i + 1, vEnd), pResolver));
        i = vEnd;
      } else {
        vLiteral.append(vChar);
      }
    }
    if (vLiteral.length() > 0) vParts.add(vLiteral.toString());
    fParts = vParts;
  }

  @Override
  public String getString(IDialog pDialog, Object pOwner, Object pArguments) throws Exception {
    StringBuilder vResult = new StringBuilder();
    // The context node is looked up once, and only when the text has an expression; a text without
    // braces never reads pArguments.
    Node vContext = null;
    for (Object vPart : fParts) {
      if (vPart instanceof String) {
        vResult.append((String) vPart);
      } else {
        if (vContext == null) vContext = xContextNode(pArguments);
        vResult.append(xEvalXPath((XPath) vPart, pDialog, vContext).str());
      }
    }
    return vResult.toString();
  }

}
