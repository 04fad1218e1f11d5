/*
 * Builds a search request from XML through SAX events: the root element becomes an and-expression,
 * and each child element becomes an expression added to the innermost open and/or/not group. A
 * stack of Logical expressions tracks the nesting: start events push each logical element and end
 * events pop it, so leaf expressions land in their enclosing group. Attribute values go through
 * VarsFunc.of, so any ${name} in them is resolved against the request variables only when the
 * search evaluates them.
 */
package com.velvevo.src.search.impl;

import com.velvevo.src.search.ISearchExp;
import com.velvevo.src.search.exp.Field;
import com.velvevo.src.search.exp.FullText;
import com.velvevo.src.search.exp.LinkParentsOutOfFolder;
import com.velvevo.src.search.exp.Logical;
import com.velvevo.src.search.exp.Responsibilities;
import com.velvevo.src.search.exp.act.TasksAll;
import com.velvevo.src.search.exp.act.TasksByUsers;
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
 *   &lt;responsibilities users="a b" expandUsers="toGroups toMembers" resps="r1 r2"/&gt;
 *   &lt;tasksAll|tasksByUsers [users="a b"] actStages="pending completed" opPeriod="lt=.lt=" period="t1,t2" order="desc"/&gt;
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
    // The root element, whatever its name, becomes the implicit and of all its children and stays
    // at the bottom of the stack.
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
        // The element name is used as the enum constant name, e.g. an or element gives
        // Logical.Op.or.
        vExp = new Logical(Logical.Op.valueOf(pLocalName));
        break;
      case "field":
        // Name is the only attribute checked here; the others may be absent.
        if (pAtts.getValue("name") == null) throw new ScException("Attribute 'name' expected on field.");
        vExp = new Field(pAtts.getValue("name"), pAtts.getValue("op"), VarsFunc.of(pAtts.getValue("value")));
        break;
      case "fullText":
        vExp = new FullText(VarsFunc.of(pAtts.getValue("contains")));
        break;
      case "linkParentsOutOfFolder":
        vExp = new LinkParentsOutOfFolder(VarsFunc.of(pAtts.getValue("path")));
        break;
      case "responsibilities":
        vExp = new Responsibilities(VarsFunc.of(pAtts.getValue("users")), VarsFunc.of(pAtts.getValue("expandUsers")), VarsFunc.of(pAtts.getValue("resps")));
        break;
      case "tasksAll":
        // Ordering is ascending unless order is exactly desc; opPeriod passes as raw text and
        // ExpActBase throws for an operator it does not know.
        vExp = new TasksAll(VarsFunc.of(pAtts.getValue("actStages")), pAtts.getValue("opPeriod"), VarsFunc.of(pAtts.getValue("period")), !"desc".equals(pAtts.getValue("order")));
        break;
      case "tasksByUsers":
        vExp = new TasksByUsers(VarsFunc.of(pAtts.getValue("users")), VarsFunc.of(pAtts.getValue("actStages")), pAtts.getValue("opPeriod"),
            VarsFunc.of(pAtts.getValue("period")), !"desc".equals(pAtts.getValue("order")));
        break;
      default:
        throw new ScException("Unknown search expression '" + pLocalName + "'.");
    }
    // The root's and is on the stack at this point, so the new expression joins the innermost open
    // group.
    fStack.peek().getExps().add(vExp);
    // Only logical expressions are pushed, since only they take children.
    if (vExp instanceof Logical) fStack.push((Logical) vExp);
    return true;
  }

  @Override
  protected void xEndElement(String pNamespaceURI, String pLocalName, String pQName) throws Exception {
    // The same three names as the push, so each push has one pop; the end of a leaf element
    // changes nothing.
    if (pLocalName.equals("and") || pLocalName.equals("or") || pLocalName.equals("not")) fStack.pop();
  }
}
