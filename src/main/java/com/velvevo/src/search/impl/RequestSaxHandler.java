package com.velvevo.src.search.impl;

import com.velvevo.src.search.ISearchExp;
import com.velvevo.src.search.exp.Field;
import com.velvevo.src.search.exp.FullText;
import com.velvevo.src.search.exp.LinkParentsOutOfFolder;
import com.velvevo.src.search.exp.Logical;
import com.velvevo.src.search.func.VarsFunc;

import eu.velvevo.commons.util.lang.ScException;
import eu.velvevo.commons.util.xml.FragmentSaxHandlerBase;

import java.util.ArrayDeque;
import java.util.Deque;

import org.xml.sax.Attributes;

/**
 * Reads a request element: its children are expressions, all to meet.
 * <pre>
 * &lt;request&gt;
 *   &lt;and|or|not&gt;...&lt;/and|or|not&gt;
 *   &lt;field name="itModel" op="eq|contains|startsWith" value="note"/&gt;
 *   &lt;fullText contains="..."/&gt;
 *   &lt;linkParentsOutOfFolder path="/folder"/&gt;
 * &lt;/request&gt;
 * </pre>
 * Values may hold ${name}, replaced by the variables of the request.
 */
public class RequestSaxHandler extends FragmentSaxHandlerBase {

  protected final RequestEditable fRequest = new RequestEditable();
  protected final Deque<Logical> fStack = new ArrayDeque<>();

  public RequestEditable getRequest() {
    return fRequest;
  }

  @Override
  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAtts) throws Exception {
    if (isRootElt()) {
      Logical vAll = new Logical(Logical.Op.and);
      fRequest.setExp(vAll);
      fStack.push(vAll);
      return true;
    }
    ISearchExp vExp;
    switch (pLocalName) {
      case "and":
      case "or":
      case "not":
        vExp = new Logical(Logical.Op.valueOf(pLocalName));
        break;
      case "field":
        if (pAtts.getValue("name") == null) throw new ScException("Attribute 'name' expected on field.");
        vExp = new Field(pAtts.getValue("name"), pAtts.getValue("op"), VarsFunc.of(pAtts.getValue("value")));
        break;
      case "fullText":
        vExp = new FullText(VarsFunc.of(pAtts.getValue("contains")));
        break;
      case "linkParentsOutOfFolder":
        vExp = new LinkParentsOutOfFolder(VarsFunc.of(pAtts.getValue("path")));
        break;
      default:
        throw new ScException("Unknown search expression '" + pLocalName + "'.");
    }
    fStack.peek().getExps().add(vExp);
    if (vExp instanceof Logical) fStack.push((Logical) vExp);
    return true;
  }

  @Override
  protected void xEndElement(String pNamespaceURI, String pLocalName, String pQName) throws Exception {
    if (pLocalName.equals("and") || pLocalName.equals("or") || pLocalName.equals("not")) fStack.pop();
  }
}
