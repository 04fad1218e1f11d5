package eu.velvevo.commons.syntax.xon;

import eu.velvevo.commons.syntax.json.IJsonSerializer;
import eu.velvevo.commons.syntax.json.JsonSerializer;
import eu.velvevo.commons.util.lang.TunneledException;

import java.io.IOException;

/**
 * Writes JSON values in their XML form, the one {@link XonParser} reads: objects as
 * <code>&lt;o&gt;</code>, arrays as <code>&lt;a&gt;</code>, strings as
 * <code>&lt;s&gt;text&lt;/s&gt;</code>, numbers as <code>&lt;n&gt;12&lt;/n&gt;</code>, and the empty
 * elements <code>&lt;true/&gt;</code>, <code>&lt;false/&gt;</code>, <code>&lt;null/&gt;</code>. A
 * member of an object carries its key in the attribute <code>k</code>:
 * <code>{"a":[1,"x"]}</code> gives <code>&lt;o&gt;&lt;a k="a"&gt;&lt;n&gt;1&lt;/n&gt;&lt;s&gt;x&lt;/s&gt;&lt;/a&gt;&lt;/o&gt;</code>.
 * No XML declaration is written. Chars that XML 1.0 cannot hold are replaced by U+FFFD.
 */
public class XonSerializer implements IJsonSerializer {

  /**
   * Receives all output; its IOExceptions are rethrown unchecked through TunneledException.
   */
  protected Appendable fAppendable;

  /** Key given by {@link #key(CharSequence)}, written on the element of the next value. */
  protected CharSequence fPendingKey;

  /**
   * Writes into a new StringBuilder, given by {@link #getAppendable()}.
   */
  public XonSerializer() {
    this(new StringBuilder());
  }

  /**
   * Everything goes to pAppendable as is, with no declaration and no wrapping root element.
   */
  public XonSerializer(Appendable pAppendable) {
    fAppendable = pAppendable;
  }

  @Override
  public Appendable getAppendable() {
    return fAppendable;
  }

  @Override
  public XonSerializer startObject() {
    return xOpen(XonParser.TAG_OBJECT);
  }

  @Override
  public XonSerializer endObject() {
    return xClose(XonParser.TAG_OBJECT);
  }

  @Override
  public XonSerializer startArray() {
    return xOpen(XonParser.TAG_ARRAY);
  }

  @Override
  public XonSerializer endArray() {
    return xClose(XonParser.TAG_ARRAY);
  }

  @Override
  public XonSerializer key(CharSequence pKey) {
    // Only the last key given before a value is kept; it is written on that value's start tag.
    fPendingKey = pKey;
    return this;
  }

  @Override
  public XonSerializer valString(Object pValue) {
    // A null string becomes <null/>, not an empty <s>.
    if (pValue == null) {
      return valNull();
    }
    xOpen(XonParser.TAG_STRING);
    // Escaped as element content, so LF and tab stay literal.
    xWriteText(pValue instanceof CharSequence ? (CharSequence) pValue : pValue.toString(), false);
    return xClose(XonParser.TAG_STRING);
  }

  @Override
  public XonSerializer valStringStart() {
    return xOpen(XonParser.TAG_STRING);
  }

  @Override
  public XonSerializer valStringPush(CharSequence pChars) {
    xWriteText(pChars, false);
    return this;
  }

  @Override
  public XonSerializer valStringEnd() {
    return xClose(XonParser.TAG_STRING);
  }

  @Override
  public XonSerializer valNumber(long pValue) {
    xOpen(XonParser.TAG_NUMBER);
    xAppend(Long.toString(pValue));
    return xClose(XonParser.TAG_NUMBER);
  }

  @Override
  public XonSerializer valNumber(double pValue) {
    // NaN and the infinities have no JSON number form, so they become <null/>.
    if (Double.isNaN(pValue) || Double.isInfinite(pValue)) {
      return valNull();
    }
    xOpen(XonParser.TAG_NUMBER);
    xAppend(JsonSerializer.formatNumber(pValue));
    return xClose(XonParser.TAG_NUMBER);
  }

  @Override
  public XonSerializer valBoolean(boolean pValue) {
    // Booleans are empty elements, which still carry a pending key.
    return xEmpty(pValue ? XonParser.TAG_TRUE : XonParser.TAG_FALSE);
  }

  @Override
  public XonSerializer valNull() {
    return xEmpty(XonParser.TAG_NULL);
  }

  protected XonSerializer xOpen(String pTag) {
    xStartTag(pTag);
    xAppend(">");
    return this;
  }

  protected XonSerializer xEmpty(String pTag) {
    xStartTag(pTag);
    xAppend("/>");
    return this;
  }

  /**
   * A close tag takes no key: a pending key waits for the next start tag.
   */
  protected XonSerializer xClose(String pTag) {
    xAppend("</");
    xAppend(pTag);
    xAppend(">");
    return this;
  }

  protected void xStartTag(String pTag) {
    xAppend("<");
    xAppend(pTag);
    // The pending key goes on the first tag written after key(), so key() must come right before
    // its value.
    if (fPendingKey != null) {
      xAppend(" " + XonParser.ATT_KEY + "=\"");
      xWriteText(fPendingKey, true);
      xAppend("\"");
      // Cleared so that nested values get no key: key("a") then startArray() puts k="a" on <a>
      // only.
      fPendingKey = null;
    }
  }

  protected void xAppend(CharSequence pText) {
    try {
      fAppendable.append(pText);
    } catch (IOException e) {
      // Rethrown unchecked because the serializer methods declare no IOException.
      throw TunneledException.wrap(e);
    }
  }

  /**
   * Escapes '&amp;', '&lt;', '&gt;', '"'; CR is written as a char reference so that it survives
   * parsing, as are tab and LF in attributes.
   */
  protected void xWriteText(CharSequence pText, boolean pInAttribute) {
    try {
      Appendable vOut = fAppendable;
      int vLen = pText.length();
      for (int i = 0; i < vLen; i++) {
        char vC = pText.charAt(i);
        switch (vC) {
          case '&':
            vOut.append("&amp;");
            break;
          case '<':
            vOut.append("&lt;");
            break;
          case '>':
            vOut.append("&gt;");
            break;
          case '"':
            vOut.append("&quot;");
            break;
          // A literal CR would be turned into LF by an XML parser, so it is written as a char
          // reference.
          case '\r':
            vOut.append("&#13;");
            break;
          case '\n':
            // Attribute values are normalised by the parser, LF and tab turning into spaces, so
            // they are referenced there; in content they stay literal.
            vOut.append(pInAttribute ? "&#10;" : "\n");
            break;
          case '\t':
            vOut.append(pInAttribute ? "&#9;" : "\t");
            break;
          default:
            // Other control chars, U+FFFE and U+FFFF are not XML 1.0 chars, so U+FFFD takes their
            // place.
            if (vC < 0x20 || vC == '\uFFFE' || vC == '\uFFFF') {
              vOut.append('\uFFFD');
            } else {
              vOut.append(vC);
            }
        }
      }
    } catch (IOException e) {
      throw TunneledException.wrap(e);
    }
  }
}
