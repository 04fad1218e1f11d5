package eu.velvevo.commons.syntax.json;

import java.lang.reflect.Array;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;

/**
 * Streaming writer of a JSON value. Calls follow the structure of the value:
 * <code>startObject().key("a").valString("x").key("b").startArray().valNumber(1).endArray().endObject()</code>.
 * Separators are written by the serializer. Every method returns this serializer for chaining and
 * throws no checked exception: an output failure comes as an unchecked exception.
 */
public interface IJsonSerializer {

  IJsonSerializer startObject();

  IJsonSerializer endObject();

  IJsonSerializer startArray();

  IJsonSerializer endArray();

  /**
   * Key of the next member of the current object; its value must follow.
   */
  IJsonSerializer key(CharSequence pKey);

  /**
   * A string value: the toString() of pValue (an enum gives its name, unless its toString() says
   * otherwise); null writes a null value.
   */
  IJsonSerializer valString(Object pValue);

  /**
   * Starts a string value whose content is given by {@link #valStringPush(CharSequence)} calls and
   * ended by {@link #valStringEnd()}.
   */
  IJsonSerializer valStringStart();

  IJsonSerializer valStringPush(CharSequence pChars);

  IJsonSerializer valStringEnd();

  IJsonSerializer valNumber(long pValue);

  /**
   * A number value; NaN and infinities, which JSON cannot hold, are written as null.
   */
  IJsonSerializer valNumber(double pValue);

  IJsonSerializer valBoolean(boolean pValue);

  IJsonSerializer valNull();

  /**
   * The output the text is written to, or null when this serializer writes no text.
   */
  Appendable getAppendable();

  /**
   * A number value; null writes a null value. Integer, Long, Short and Byte go through
   * {@link #valNumber(long)}, other numbers through {@link #valNumber(double)}.
   */
  default IJsonSerializer valNumber(Number pValue) {
    // Integer, Long, Short and Byte are written as long to keep their exact value. Any other
    // Number goes through double: a BigInteger of 9007199254740993 comes out as 9007199254740992.
    if (pValue == null) {
      return valNull();
    }
    if (pValue instanceof Integer || pValue instanceof Long || pValue instanceof Short || pValue instanceof Byte) {
      return valNumber(pValue.longValue());
    }
    return valNumber(pValue.doubleValue());
  }

  /**
   * Any value, by its type: null, CharSequence, Number, Boolean, Character, {@link IJsonisable}
   * (which writes itself), Map (an object, keys by their toString()), Iterable, Iterator or array
   * (an array), Date (its time in milliseconds), Enum (its name); any other object is written as
   * the string of its toString().
   */
  default IJsonSerializer val(Object pValue) {
    if (pValue == null) {
      return valNull();
    }
    // The order of the tests matters. IJsonisable comes before Map and Iterable, so an object that
    // is both writes itself; a Map that is also Iterable is written as an object.
    if (pValue instanceof CharSequence) {
      return valString(pValue);
    }
    if (pValue instanceof Number) {
      return valNumber((Number) pValue);
    }
    if (pValue instanceof Boolean) {
      return valBoolean((Boolean) pValue);
    }
    if (pValue instanceof IJsonisable) {
      ((IJsonisable) pValue).writeJson(this);
      return this;
    }
    if (pValue instanceof Map) {
      return valObject((Map<?, ?>) pValue);
    }
    // An Iterator is consumed by the writing.
    if (pValue instanceof Iterable || pValue instanceof Iterator || pValue.getClass().isArray()) {
      return valArray(pValue);
    }
    if (pValue instanceof Date) {
      // Written as milliseconds since the epoch: the epoch itself writes 0.
      return valNumber(((Date) pValue).getTime());
    }
    if (pValue instanceof Enum) {
      return valString(((Enum<?>) pValue).name());
    }
    return valString(pValue.toString());
  }

  /**
   * An array of the items of pValues, an Iterable, an Iterator, or an array of objects or
   * primitives; each item is written by {@link #val(Object)}. Null writes a null value.
   */
  default IJsonSerializer valArray(Object pValues) {
    if (pValues == null) {
      return valNull();
    }
    startArray();
    if (pValues instanceof Iterable) {
      for (Object vItem : (Iterable<?>) pValues) {
        val(vItem);
      }
    } else if (pValues instanceof Iterator) {
      Iterator<?> vIt = (Iterator<?>) pValues;
      while (vIt.hasNext()) {
        val(vIt.next());
      }
    } else if (pValues instanceof Object[]) {
      for (Object vItem : (Object[]) pValues) {
        val(vItem);
      }
    } else if (pValues.getClass().isArray()) {
      int vLen = Array.getLength(pValues);
      for (int i = 0; i < vLen; i++) {
        val(Array.get(pValues, i));
      }
    } else {
      throw new IllegalArgumentException("Not an array: " + pValues.getClass().getName());
    }
    return endArray();
  }

  /**
   * An object with the entries of pMap, in its iteration order; keys are written by their
   * toString(), values by {@link #val(Object)}. Null writes a null value.
   */
  default IJsonSerializer valObject(Map<?, ?> pMap) {
    if (pMap == null) {
      return valNull();
    }
    startObject();
    for (Map.Entry<?, ?> vEntry : pMap.entrySet()) {
      // String.valueOf turns a null key into the key "null".
      key(String.valueOf(vEntry.getKey()));
      val(vEntry.getValue());
    }
    return endObject();
  }
}
