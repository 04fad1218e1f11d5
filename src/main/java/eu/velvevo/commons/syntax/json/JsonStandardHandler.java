package eu.velvevo.commons.syntax.json;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds the Java form of a JSON value: objects as LinkedHashMap&lt;String, Object&gt; (members in
 * text order), arrays as ArrayList&lt;Object&gt;, strings as String, true and false as Boolean,
 * null as null, numbers as Integer when whole and within int range, Long when whole and within
 * long range, Double otherwise. The value built is given by {@link #getRoot()}.
 */
public class JsonStandardHandler extends JsonHandlerBase {

  /** Containers open, innermost last. */
  protected ArrayList<Object> fStackContainer = new ArrayList<>();

  /** Stack size at which the value is complete. */
  protected int fBaseSize = 0;

  /** Key of the next member of the innermost object. */
  protected String fKey;

  protected Object fRoot;

  /**
   * The value built, once complete; null before.
   */
  public Object getRoot() {
    return fRoot;
  }

  /**
   * Forgets the value built, to build another one.
   */
  public void reset() {
    fStackContainer.clear();
    fBaseSize = 0;
    fKey = null;
    fRoot = null;
  }

  @Override
  public void startObject() {
    setValueInContainer(createObject(), true);
  }

  @Override
  public void endObject() {
    xEndContainer();
  }

  @Override
  public void startArray() {
    setValueInContainer(createArray(), true);
  }

  @Override
  public void endArray() {
    xEndContainer();
  }

  @Override
  public void setKey(CharSequence pKey) {
    // Kept until the next value of the innermost object uses it.
    fKey = pKey.toString();
  }

  @Override
  public void setString(CharSequence pValue) {
    setValueInContainer(pValue.toString(), false);
  }

  @Override
  public void setNumber(double pValue) {
    setValueInContainer(toNumber(pValue), false);
  }

  @Override
  public void setBoolean(boolean pValue) {
    setValueInContainer(Boolean.valueOf(pValue), false);
  }

  @Override
  public void setNull() {
    setValueInContainer(null, false);
  }

  /**
   * Puts pValue in the innermost container (under the pending key in an object, at the end of an
   * array), or makes it the root when no container is open.
   * @param pIsContainer if true, pValue (a Map or a List) becomes the innermost container and
   *          gets the next values until its end.
   */
  @SuppressWarnings("unchecked")
  protected void setValueInContainer(Object pValue, boolean pIsContainer) {
    if (fStackContainer.isEmpty()) {
      fRoot = pValue;
    } else {
      Object vContainer = fStackContainer.get(fStackContainer.size() - 1);
      // A repeated key replaces the earlier value but keeps its first position, as LinkedHashMap
      // does.
      if (vContainer instanceof Map) {
        ((Map<String, Object>) vContainer).put(fKey, pValue);
        // Each key serves one value only.
        fKey = null;
      } else {
        ((List<Object>) vContainer).add(pValue);
      }
    }
    if (pIsContainer) {
      // A container stays open until its end. A scalar completes the value at once when no
      // container is open above fBaseSize: the text 5 ends the handler on setNumber.
      fStackContainer.add(pValue);
    } else if (fStackContainer.size() <= fBaseSize) {
      xEndHandler();
    }
  }

  protected void xEndContainer() {
    // Pops the innermost container; the handler ends once the stack is back at fBaseSize.
    fStackContainer.remove(fStackContainer.size() - 1);
    if (fStackContainer.size() <= fBaseSize) {
      xEndHandler();
    }
  }

  protected Map<String, Object> createObject() {
    return new LinkedHashMap<>();
  }

  protected List<Object> createArray() {
    return new ArrayList<>();
  }

  /**
   * Integer, Long or Double, the narrowest that holds pValue exactly.
   */
  protected Object toNumber(double pValue) {
    if (pValue == Math.rint(pValue) && !Double.isInfinite(pValue)) {
      if (pValue >= Integer.MIN_VALUE && pValue <= Integer.MAX_VALUE) {
        return Integer.valueOf((int) pValue);
      }
      // Strictly below, as (double) Long.MAX_VALUE is 2^63, outside long range. 3.0 gives Integer
      // 3, 3e9 Long 3000000000, 2.5 and 1e19 Double; -0.0 gives Integer 0.
      if (pValue >= Long.MIN_VALUE && pValue < Long.MAX_VALUE) {
        return Long.valueOf((long) pValue);
      }
    }
    return Double.valueOf(pValue);
  }

  /**
   * Builds one value and puts it in a given map under a given key. Installed in a reader from a
   * handler's {@link JsonHandlerBase#setKey(CharSequence)}, it takes the value of that key:
   * <code>new FragmentJsonStandardHandler().initHandler(holder)</code> once, then
   * {@link #reset(Map, String)} for each value, which installs it again.
   */
  public static class FragmentJsonStandardHandler extends JsonStandardHandler {

    /**
     * Gets ready to put the next value in pContainer under pKey, and installs this handler again
     * in its reader.
     */
    public void reset(Map<String, Object> pContainer, String pKey) {
      reset();
      fStackContainer.add(pContainer);
      // pContainer stays at the bottom of the stack: the next value goes into it under pKey, the
      // handler ends when that value is complete, and fRoot stays null.
      fBaseSize = 1;
      fKey = pKey;
      if (fHolder != null) {
        initHandler(fHolder);
      }
    }
  }
}
