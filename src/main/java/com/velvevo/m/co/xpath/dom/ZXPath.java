package com.velvevo.m.co.xpath.dom;

import com.velvevo.xsldom.xpath.DOMHelper;

import eu.velvevo.core.dialog.IDialog;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Vector;

import javax.xml.transform.TransformerException;

import org.apache.xalan.transformer.TransformerImpl;
import org.apache.xpath.Expression;
import org.apache.xpath.XPathContext;
import org.apache.xpath.functions.Function;
import org.apache.xpath.objects.XObject;
import org.w3c.dom.Node;

/**
 * Base of the XPath functions of this package, installed in Xalan's function tables by
 * {@link ZXPathFunctions}. A subclass keeps its argument expressions in its own fields (an
 * Expression or a List of them) and computes its result in {@link #xExecute}.
 */
public abstract class ZXPath extends Function {

  /** The result "no value": an XObject holding null (its string is ""). */
  public static final XObject XOBJECT_NULL = new XObject();

  /** Name of the stylesheet parameter holding the dialog of a transformation. */
  public static final String PARAM_DIALOG = "vDialog";

  /**
   * May throw any exception. execute turns it into a TransformerException.
   */
  public abstract XObject xExecute(XPathContext pCtx) throws Exception;

  @Override
  public XObject execute(XPathContext pCtx) throws TransformerException {
    // Xalan's Function.execute may only throw TransformerException. One is passed on unchanged to
    // keep its location; anything else is wrapped.
    try {
      return xExecute(pCtx);
    } catch (TransformerException e) {
      throw e;
    } catch (Exception e) {
      throw new TransformerException(e);
    }
  }

  /**
   * The dialog the expression is evaluated for: the owner of the context when it is a dialog (the
   * data evaluations), else the stylesheet parameter "vDialog" of the running transformation;
   * null when there is none.
   */
  public static IDialog wGetDialogFromCtx(XPathContext pCtx) {
    // Data evaluations use the dialog as owner object. Transformations use the TransformerImpl.
    Object vOwner = pCtx.getOwnerObject();
    if (vOwner instanceof IDialog) return (IDialog) vOwner;
    if (vOwner instanceof TransformerImpl) {
      Object vParam = ((TransformerImpl) vOwner).getParameter(PARAM_DIALOG);
      // The parameter may be set as an XObject around the dialog, so it is unwrapped before the
      // type test.
      if (vParam instanceof XObject) vParam = ((XObject) vParam).object();
      if (vParam instanceof IDialog) return (IDialog) vParam;
    }
    return null;
  }

  /**
   * The XPath string value of a node.
   */
  public static String hGetNodeToString(Node pNode) {
    return DOMHelper.getNodeData(pNode);
  }

  /**
   * Writes the call back as XPath text; by default the class name, since Xalan keeps no text of
   * the expressions.
   */
  public void serialize(StringBuilder pOut) {
    // Subclasses with arguments override this to write them too.
    pOut.append(getClass().getSimpleName()).append("()");
  }

  /**
   * Fixes up the variables of the argument expressions held in the fields of the subclasses, so
   * that stylesheet variables can be used in the arguments.
   */
  @Override
  public void fixupVariables(Vector pVars, int pGlobalsSize) {
    // Walks from the concrete class up to ZXPath, excluded, so the fields of ZXPath and of Xalan's
    // Function are never touched.
    for (Class<?> vClass = getClass(); vClass != ZXPath.class; vClass = vClass.getSuperclass()) {
      for (Field vField : vClass.getDeclaredFields()) {
        // Only fields declared as Expression or List are seen. An expression kept in a field of
        // another type, such as Object or an array, is not fixed up.
        if (!Expression.class.isAssignableFrom(vField.getType()) && !List.class.isAssignableFrom(vField.getType())) continue;
        try {
          // Subclass fields are usually protected or private.
          vField.setAccessible(true);
          Object vValue = vField.get(this);
          if (vValue instanceof Expression) {
            ((Expression) vValue).fixupVariables(pVars, pGlobalsSize);
          } else if (vValue instanceof List) {
            // Items of a list that are not expressions are skipped.
            for (Object vItem : (List<?>) vValue)
              if (vItem instanceof Expression) ((Expression) vItem).fixupVariables(pVars, pGlobalsSize);
          }
        } catch (IllegalAccessException e) {
          throw new IllegalStateException(e);
        }
      }
    }
  }

}
