package eu.velvevo.commons.util.xml;

import eu.velvevo.commons.util.coder.ObjectConverter;
import eu.velvevo.commons.util.lang.ClassLoading;
import eu.velvevo.commons.util.lang.ScException;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.regex.Pattern;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Fills the properties of a bean from elements: each element names a property of the current
 * object, set through its one-argument setter ("width" calls setWidth). The value is the
 * element's "value" attribute or else its text, with ${...} properties replaced, converted to the
 * setter's parameter type (String, primitives and their wrappers, enums, String[] as a list,
 * Pattern). An element with a "class" attribute creates an object of that class, sets it as the
 * property and fills it from its own child elements.
 * <p>
 * Typically used on the children of the element declaring the bean:
 * {@code new BeanLoader().setRootObject(vBean, vKey).initSaxHandlerForChildren(vReader)}.
 * </p>
 */
public class BeanLoader<T> extends FragmentSaxHandlerBase implements IObjectLoader<T> {

  protected T fRootObject;

  /** Name of the root object, for messages. */
  protected String fRootName;

  /** Objects being filled, the root first. */
  protected ArrayList<Object> fStack = new ArrayList<>();

  /** Text of the current property element, null inside an object element. */
  protected StringBuilder fText;

  /** Value given by attribute to the current property element. */
  protected String fAttValue;

  public BeanLoader<T> setRootObject(T pObject, String pName) {
    fRootObject = pObject;
    fRootName = pName;
    // A new root restarts the stack, so one loader can fill another bean.
    fStack.clear();
    fStack.add(pObject);
    return this;
  }

  @Override
  public T getLoadedObject() {
    return fRootObject;
  }

  @Override
  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    String vClass = pAttributes.getValue("class");
    if (vClass != null) {
      // The new object is set on its parent when its element starts, before its children fill it.
      Object vObj = ClassLoading.forName(vClass).getDeclaredConstructor().newInstance();
      xSetProperty(fStack.get(fStack.size() - 1), pLocalName, vObj);
      fStack.add(vObj);
      // A null text marks an object element: its text is ignored and its end pops the stack.
      fText = null;
    } else {
      fAttValue = pAttributes.getValue("value");
      // Text is appended across several characters calls, since SAX may split it.
      fText = new StringBuilder();
    }
    return true;
  }

  @Override
  public void characters(char[] pCh, int pStart, int pLength) throws SAXException {
    if (fText != null) fText.append(pCh, pStart, pLength);
  }

  @Override
  protected void xEndElement(String pNamespaceURI, String pLocalName, String pQName) throws Exception {
    if (fText != null) {
      // The value attribute takes priority over the text. The text is trimmed; the attribute is
      // not.
      String vValue = fAttValue != null ? fAttValue : fText.toString().trim();
      xSetProperty(fStack.get(fStack.size() - 1), pLocalName, replaceSystemProps(vValue));
      fText = null;
      fAttValue = null;
    } else if (fStack.size() > 1) {
      // Only reached when the stack holds more than the root, so the root always stays at the
      // bottom.
      fStack.remove(fStack.size() - 1);
    }
  }

  /**
   * Calls the public one-argument setter of the property, converting a String value to its
   * parameter type.
   */
  protected void xSetProperty(Object pBean, String pProp, Object pValue) throws Exception {
    // Example: "width" gives "setWidth".
    String vSetter = "set" + Character.toUpperCase(pProp.charAt(0)) + pProp.substring(1);
    // Public methods only, inherited ones included. Overloads are tried in getMethods order, which
    // is not specified; the first one whose type converts the value is called.
    for (Method vMethod : pBean.getClass().getMethods()) {
      if (vMethod.getParameterCount() != 1 || !vMethod.getName().equals(vSetter)) continue;
      Class<?> vType = vMethod.getParameterTypes()[0];
      if (pValue instanceof String) {
        Object vConverted = xConvert((String) pValue, vType);
        // A null here means the type is not handled, so another overload is tried.
        if (vConverted == null) continue;
        vMethod.invoke(pBean, vConverted);
        return;
      } else if (vType.isInstance(pValue)) {
        vMethod.invoke(pBean, pValue);
        return;
      }
    }
    throw new ScException("No setter '" + vSetter + "' for the value of the element '" + pProp + "' in the bean " + (fRootName != null ? "'" + fRootName + "' " : "") + "(" + pBean.getClass().getName() + ").");
  }

  /**
   * Converts a string to a type known here, null if the type is not one of them (the setter is then
   * not a match).
   */
  @SuppressWarnings({ "unchecked", "rawtypes" })
  protected Object xConvert(String pValue, Class<?> pType) {
    if (pType == String.class || pType == Object.class || pType == CharSequence.class) return pValue;
    // Parse errors here, such as NumberFormatException or an unknown enum name, are thrown rather
    // than moving on to another setter.
    if (pType == int.class || pType == Integer.class) return Integer.valueOf(pValue);
    if (pType == long.class || pType == Long.class) return Long.valueOf(pValue);
    // Boolean.valueOf gives false for any text other than "true" (case ignored), never an error.
    if (pType == boolean.class || pType == Boolean.class) return Boolean.valueOf(pValue);
    if (pType == double.class || pType == Double.class) return Double.valueOf(pValue);
    if (pType == float.class || pType == Float.class) return Float.valueOf(pValue);
    if (pType == short.class || pType == Short.class) return Short.valueOf(pValue);
    if (pType == byte.class || pType == Byte.class) return Byte.valueOf(pValue);
    // Only the first char is kept. An empty text converts to nothing, so this setter is skipped.
    if (pType == char.class || pType == Character.class) return pValue.isEmpty() ? null : Character.valueOf(pValue.charAt(0));
    if (pType.isEnum()) return Enum.valueOf((Class<Enum>) pType, pValue);
    if (pType == String[].class) return ObjectConverter.getStringList(pValue);
    if (pType == Pattern.class) return ObjectConverter.getPattern(pValue);
    return null;
  }

}
