package eu.velvevo.commons.syntax.json;

import eu.velvevo.commons.pools.PoolBuffers;
import eu.velvevo.commons.util.lang.TunneledException;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;

/**
 * Writes JSON text into an Appendable (a StringBuilder by default), without any whitespace. The
 * Appendable is neither flushed nor closed. Strings escape '"', '\', control chars and U+2028,
 * U+2029; in ASCII mode every char above 0x7E is escaped as \\uXXXX too, so that the text can go
 * in an HTTP header. Numbers that hold a whole value are written without a fraction (2.0 gives
 * 2), NaN and infinities as null.
 */
public class JsonSerializer implements IJsonSerializer {

  protected static final char[] HEX = "0123456789abcdef".toCharArray();

  protected Appendable fAppendable;

  /** Escapes every non ASCII char. */
  protected boolean fAsciiOnly;

  /** A value was completed at the current level, so the next member or item needs a comma. */
  protected boolean fCommaNeeded;

  /**
   * Writes pValue, any value accepted by {@link #val(Object)}, as a JSON text.
   */
  public static String stringify(Object pValue) {
    // The builder comes from a pool and goes back to it when the text is taken out.
    StringBuilder vSb = PoolBuffers.popStringBuilder();
    new JsonSerializer(vSb).val(pValue);
    return PoolBuffers.getStringAndFreeStringBuilder(vSb);
  }

  /**
   * Writes into a new StringBuilder, given by {@link #getAppendable()}.
   */
  public JsonSerializer() {
    this(new StringBuilder());
  }

  public JsonSerializer(Appendable pAppendable) {
    fAppendable = pAppendable;
  }

  /**
   * @param pAsciiOnly if true, chars above 0x7E are written as \\uXXXX escapes.
   */
  public JsonSerializer(Appendable pAppendable, boolean pAsciiOnly) {
    fAppendable = pAppendable;
    fAsciiOnly = pAsciiOnly;
  }

  @Override
  public Appendable getAppendable() {
    return fAppendable;
  }

  @Override
  public JsonSerializer startObject() {
    try {
      xStartValue();
      fAppendable.append('{');
      // No comma before the first member or item.
      fCommaNeeded = false;
      return this;
    } catch (IOException e) {
      // Appendable.append declares IOException; it is rethrown unchecked.
      throw TunneledException.wrap(e);
    }
  }

  @Override
  public JsonSerializer endObject() {
    try {
      // No xStartValue here: a comma is never written before a closing brace.
      fAppendable.append('}');
      fCommaNeeded = true;
      return this;
    } catch (IOException e) {
      throw TunneledException.wrap(e);
    }
  }

  @Override
  public JsonSerializer startArray() {
    try {
      xStartValue();
      fAppendable.append('[');
      fCommaNeeded = false;
      return this;
    } catch (IOException e) {
      throw TunneledException.wrap(e);
    }
  }

  @Override
  public JsonSerializer endArray() {
    try {
      fAppendable.append(']');
      fCommaNeeded = true;
      return this;
    } catch (IOException e) {
      throw TunneledException.wrap(e);
    }
  }

  @Override
  public JsonSerializer key(CharSequence pKey) {
    try {
      xStartValue();
      xWriteString(pKey);
      fAppendable.append(':');
      // The value after ':' must not be preceded by a comma.
      fCommaNeeded = false;
      return this;
    } catch (IOException e) {
      throw TunneledException.wrap(e);
    }
  }

  @Override
  public JsonSerializer valString(Object pValue) {
    if (pValue == null) {
      return valNull();
    }
    try {
      xStartValue();
      // Other objects are written as the string of their toString().
      xWriteString(pValue instanceof CharSequence ? (CharSequence) pValue : pValue.toString());
      fCommaNeeded = true;
      return this;
    } catch (IOException e) {
      throw TunneledException.wrap(e);
    }
  }

  @Override
  public JsonSerializer valStringStart() {
    try {
      xStartValue();
      // fCommaNeeded stays false while the string is open; valStringEnd sets it.
      fAppendable.append('"');
      return this;
    } catch (IOException e) {
      throw TunneledException.wrap(e);
    }
  }

  @Override
  public JsonSerializer valStringPush(CharSequence pChars) {
    try {
      // Escaping goes char by char, so a string may be split into pieces at any char.
      xWriteEscaped(pChars);
      return this;
    } catch (IOException e) {
      throw TunneledException.wrap(e);
    }
  }

  @Override
  public JsonSerializer valStringEnd() {
    try {
      fAppendable.append('"');
      fCommaNeeded = true;
      return this;
    } catch (IOException e) {
      throw TunneledException.wrap(e);
    }
  }

  @Override
  public JsonSerializer valNumber(long pValue) {
    return xWriteRaw(Long.toString(pValue));
  }

  @Override
  public JsonSerializer valNumber(double pValue) {
    return xWriteRaw(formatNumber(pValue));
  }

  /**
   * BigDecimal and BigInteger keep all their digits; other numbers as in
   * {@link IJsonSerializer#valNumber(Number)}.
   */
  @Override
  public IJsonSerializer valNumber(Number pValue) {
    if (pValue instanceof BigDecimal || pValue instanceof BigInteger) {
      // All digits are kept; BigDecimal.toString may use exponent form such as 1E+3, still a JSON
      // number.
      return xWriteRaw(pValue.toString());
    }
    return IJsonSerializer.super.valNumber(pValue);
  }

  @Override
  public JsonSerializer valBoolean(boolean pValue) {
    return xWriteRaw(pValue ? "true" : "false");
  }

  @Override
  public JsonSerializer valNull() {
    return xWriteRaw("null");
  }

  /**
   * The JSON text of a number: whole values below 1e15 without fraction nor exponent, NaN and
   * infinities as null, other values as Double.toString() gives them.
   */
  public static String formatNumber(double pValue) {
    if (Double.isNaN(pValue) || Double.isInfinite(pValue)) {
      return "null";
    }
    // Below 1e15 a whole double converts to long exactly, and this avoids Double.toString's
    // exponent form from 1e7 on: 12345678.0 gives 12345678, not 1.2345678E7, while 1e15 gives
    // 1.0E15. -0.0 gives 0.
    if (pValue == Math.rint(pValue) && Math.abs(pValue) < 1e15) {
      return Long.toString((long) pValue);
    }
    return Double.toString(pValue);
  }

  protected JsonSerializer xWriteRaw(String pText) {
    try {
      xStartValue();
      fAppendable.append(pText);
      fCommaNeeded = true;
      return this;
    } catch (IOException e) {
      throw TunneledException.wrap(e);
    }
  }

  protected void xStartValue() throws IOException {
    // A comma goes only between siblings: starting a container, writing a key or closing a bracket
    // clears or skips it.
    if (fCommaNeeded) {
      fAppendable.append(',');
      fCommaNeeded = false;
    }
  }

  protected void xWriteString(CharSequence pChars) throws IOException {
    fAppendable.append('"');
    xWriteEscaped(pChars);
    fAppendable.append('"');
  }

  protected void xWriteEscaped(CharSequence pChars) throws IOException {
    Appendable vOut = fAppendable;
    int vLen = pChars.length();
    int vStart = 0;
    for (int i = 0; i < vLen; i++) {
      char vC = pChars.charAt(i);
      String vEsc;
      switch (vC) {
        case '"':
          vEsc = "\\\"";
          break;
        case '\\':
          vEsc = "\\\\";
          break;
        case '\n':
          vEsc = "\\n";
          break;
        case '\r':
          vEsc = "\\r";
          break;
        case '\t':
          vEsc = "\\t";
          break;
        case '\b':
          vEsc = "\\b";
          break;
        case '\f':
          vEsc = "\\f";
          break;
        default:
          // U+2028 and U+2029 are line terminators in JavaScript source. In ASCII mode 0x7F is
          // escaped too, and a char outside the BMP as its two surrogates, which JSON readers join
          // again.
          if (vC < 0x20 || vC == '\u2028' || vC == '\u2029' || (fAsciiOnly && vC > 0x7E)) {
            vEsc = null;
          } else {
            continue;
          }
      }
      // Plain chars since the last escape go out in one append.
      if (i > vStart) {
        vOut.append(pChars, vStart, i);
      }
      vStart = i + 1;
      if (vEsc != null) {
        vOut.append(vEsc);
      } else {
        vOut.append("\\u").append(HEX[(vC >> 12) & 0xF]).append(HEX[(vC >> 8) & 0xF]).append(HEX[(vC >> 4) & 0xF]).append(HEX[vC & 0xF]);
      }
    }
    if (vLen > vStart) {
      vOut.append(pChars, vStart, vLen);
    }
  }
}
