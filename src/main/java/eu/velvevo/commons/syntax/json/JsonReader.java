/*
 * Parses one JSON text in a single loop with no recursion. An explicit bit stack records whether
 * each open container is an object or an array, and a flag says whether a value or what follows a
 * value is expected next. Helper methods read whitespace, keys, strings, literals and numbers,
 * each moving the shared position fPos over fSrc. Each value, key and container boundary becomes a
 * call on fHandler, skipped while it is null, so the rest of the text is still checked. Any syntax
 * error throws ScException with the offset and some text around it.
 */
package eu.velvevo.commons.syntax.json;

import eu.velvevo.commons.util.lang.ScException;

/**
 * Reads a JSON text and sends its events to the current {@link JsonHandlerBase}, which handlers
 * can change while reading (see {@link JsonHandlerBase#initHandler(JsonReader)}). Keys and string
 * values are given as Strings, numbers as doubles. Input must be one standard JSON value,
 * surrounded by whitespace only; raw control chars are accepted in strings.
 */
public class JsonReader {

  /** Handler receiving the events; null once the root handler has ended. */
  protected JsonHandlerBase fHandler;

  /**
   * Set only during parseValue and released in its finally block; xError reads it, so errors are
   * built while it is still set.
   */
  protected CharSequence fSrc;
  /**
   * Index of the next char to read; each helper moves it past what it consumed and leaves it on
   * the first char it did not consume.
   */
  protected int fPos;
  protected int fLen;
  /**
   * Buffer reused for strings that hold escapes; strings without escapes are cut from fSrc
   * directly.
   */
  protected final StringBuilder fSb = new StringBuilder();

  /**
   * A reader whose handler is to be installed by {@link JsonHandlerBase#initHandler(JsonReader)}.
   */
  public JsonReader() {
  }

  /**
   * A reader sending its events to pHandler.
   */
  public JsonReader(JsonHandlerBase pHandler) {
    // The handler is attached through its own initHandler rather than assigned to fHandler here.
    pHandler.initHandler(this);
  }

  /**
   * Reads pJson to its end, sending its events to the handlers.
   * @throws ScException if pJson is not a JSON value.
   */
  public void parseValue(CharSequence pJson) {
    // Position and length are reset on each call, so one reader can parse several texts in turn.
    fSrc = pJson;
    fPos = 0;
    fLen = pJson.length();
    // One bit per open container, object (1) or array (0); fDepth bits are in use.
    long[] vKinds = new long[4];
    int vDepth = 0;
    try {
      boolean vExpectValue = true;
      for (;;) {
        if (vExpectValue) {
          char vC = xNextNonWs();
          switch (vC) {
            case '{':
              fPos++;
              // With no handler, reading goes on so the whole text is still checked for syntax.
              if (fHandler != null) {
                fHandler.startObject();
              }
              // The word index is vDepth / 64: opening level 256 needs word 4 of the initial
              // 4-word array, so it grows to 8 words.
              if ((vDepth >> 6) >= vKinds.length) {
                vKinds = java.util.Arrays.copyOf(vKinds, vKinds.length * 2);
              }
              // A 1 bit marks an object; for example vDepth 70 uses bit 6 of word 1.
              vKinds[vDepth >> 6] |= 1L << (vDepth & 63);
              vDepth++;
              // An empty object ends at once with no key; otherwise a key must come first, with
              // whitespace already skipped by the call above.
              if (xNextNonWs() == '}') {
                fPos++;
                vDepth--;
                if (fHandler != null) {
                  fHandler.endObject();
                }
                vExpectValue = false;
              } else {
                xReadKey();
              }
              // continue skips the reset of vExpectValue below, so after '{' with a key, or a
              // non-empty '[', the next pass reads the first value; after an empty container the
              // flag is already false.
              continue;
            case '[':
              fPos++;
              if (fHandler != null) {
                fHandler.startArray();
              }
              if ((vDepth >> 6) >= vKinds.length) {
                vKinds = java.util.Arrays.copyOf(vKinds, vKinds.length * 2);
              }
              // The bit is cleared explicitly because the word may still hold a 1 left by an
              // object that was open at this same depth earlier.
              vKinds[vDepth >> 6] &= ~(1L << (vDepth & 63));
              vDepth++;
              if (xNextNonWs() == ']') {
                fPos++;
                vDepth--;
                if (fHandler != null) {
                  fHandler.endArray();
                }
                vExpectValue = false;
              }
              continue;
            case '"':
              String vStr = xReadString();
              if (fHandler != null) {
                fHandler.setString(vStr);
              }
              break;
            case 't':
              xReadWord("true");
              if (fHandler != null) {
                fHandler.setBoolean(true);
              }
              break;
            case 'f':
              xReadWord("false");
              if (fHandler != null) {
                fHandler.setBoolean(false);
              }
              break;
            case 'n':
              xReadWord("null");
              if (fHandler != null) {
                fHandler.setNull();
              }
              break;
            default:
              // Any other char, including the 0 returned at end of text, cannot start a value:
              // empty input, [1, and [1,] all fail here.
              if (vC == '-' || (vC >= '0' && vC <= '9')) {
                double vNum = xReadNumber();
                if (fHandler != null) {
                  fHandler.setNumber(vNum);
                }
              } else {
                throw xError("Value expected");
              }
          }
          vExpectValue = false;
        } else {
          // A value is complete: close containers or go to the next member or item.
          if (vDepth == 0) {
            // At depth 0 the root value is complete and only whitespace may follow, so 1 2 fails
            // with End of text expected.
            xNextNonWs();
            if (fPos < fLen) {
              throw xError("End of text expected");
            }
            return;
          }
          // Reads the bit of the innermost open level, vDepth - 1, which decides the accepted
          // closing char and whether a key follows a comma.
          boolean vInObject = (vKinds[(vDepth - 1) >> 6] & (1L << ((vDepth - 1) & 63))) != 0;
          char vC = xNextNonWs();
          if (vC == ',') {
            fPos++;
            // In an object a comma must be followed by a key, so a trailing comma as in {"a":1,}
            // fails in xReadKey.
            if (vInObject) {
              xNextNonWs();
              xReadKey();
            }
            vExpectValue = true;
          } else if (vInObject && vC == '}') {
            fPos++;
            vDepth--;
            if (fHandler != null) {
              fHandler.endObject();
            }
          } else if (!vInObject && vC == ']') {
            fPos++;
            vDepth--;
            if (fHandler != null) {
              fHandler.endArray();
            }
          } else {
            throw xError(vInObject ? "',' or '}' expected" : "',' or ']' expected");
          }
        }
      }
    } finally {
      // Runs on success and on error, dropping the text and emptying the shared buffer.
      fSrc = null;
      fSb.setLength(0);
    }
  }

  /**
   * Skips whitespace; returns the char at the new position, or 0 at the end of the text.
   */
  protected char xNextNonWs() {
    // Only space, newline, carriage return and tab are skipped; the returned char is not consumed,
    // the caller advances past it.
    while (fPos < fLen) {
      char vC = fSrc.charAt(fPos);
      if (vC != ' ' && vC != '\n' && vC != '\r' && vC != '\t') {
        return vC;
      }
      fPos++;
    }
    return 0;
  }

  /**
   * Reads a key and its ':' at the current position, and sends it.
   */
  protected void xReadKey() {
    // The caller has already skipped whitespace; testing fLen first turns end of text into Key
    // expected.
    if (fPos >= fLen || fSrc.charAt(fPos) != '"') {
      throw xError("Key expected");
    }
    String vKey = xReadString();
    if (xNextNonWs() != ':') {
      throw xError("':' expected");
    }
    fPos++;
    // The key is sent only once its ':' is read, so a key without a colon fails before any event.
    if (fHandler != null) {
      fHandler.setKey(vKey);
    }
  }

  /**
   * Reads the string starting at the current '"'.
   */
  protected String xReadString() {
    // Steps over the opening quote; vStart marks the start of the run of plain chars not yet
    // copied.
    fPos++;
    int vStart = fPos;
    StringBuilder vSb = null;
    while (fPos < fLen) {
      char vC = fSrc.charAt(fPos);
      if (vC == '"') {
        String vResult;
        if (vSb == null) {
          vResult = fSrc.subSequence(vStart, fPos).toString();
        } else {
          vSb.append(fSrc, vStart, fPos);
          vResult = vSb.toString();
        }
        fPos++;
        return vResult;
      }
      if (vC == '\\') {
        // At the first backslash the shared buffer starts; each escape first flushes the plain run
        // before it, so "a\nb" gives a, a newline, then b at the closing quote.
        if (vSb == null) {
          vSb = fSb;
          vSb.setLength(0);
        }
        vSb.append(fSrc, vStart, fPos);
        // A backslash as the last char leaves the loop and gives Unterminated string.
        if (++fPos >= fLen) {
          break;
        }
        vC = fSrc.charAt(fPos++);
        switch (vC) {
          case '"':
          case '\\':
          case '/':
            vSb.append(vC);
            break;
          case 'b':
            vSb.append('\b');
            break;
          case 'f':
            vSb.append('\f');
            break;
          case 'n':
            vSb.append('\n');
            break;
          case 'r':
            vSb.append('\r');
            break;
          case 't':
            vSb.append('\t');
            break;
          case 'u':
            // Four hex digits of either case must follow, each adding 4 bits, so the digits 00e9
            // give char 0x00E9; a surrogate pair written as two escapes becomes the pair's two
            // chars.
            if (fPos + 4 > fLen) {
              throw xError("Bad unicode escape");
            }
            int vCode = 0;
            for (int i = 0; i < 4; i++) {
              int vDigit = Character.digit(fSrc.charAt(fPos++), 16);
              if (vDigit < 0) {
                throw xError("Bad unicode escape");
              }
              vCode = (vCode << 4) | vDigit;
            }
            vSb.append((char) vCode);
            break;
          default:
            // Steps back so the error offset points at the char after the backslash.
            fPos--;
            throw xError("Bad escape");
        }
        vStart = fPos;
      } else {
        fPos++;
      }
    }
    throw xError("Unterminated string");
  }

  /**
   * Needs the exact word at fPos; what follows is checked by the caller, so trueX reads true and
   * then fails on X.
   */
  protected void xReadWord(String pWord) {
    int vEnd = fPos + pWord.length();
    if (vEnd > fLen || !pWord.contentEquals(fSrc.subSequence(fPos, vEnd))) {
      throw xError("Value expected");
    }
    fPos = vEnd;
  }

  /**
   * Reads a number: -?(0|[1-9][0-9]*)(.[0-9]+)?([eE][+-]?[0-9]+)?
   */
  protected double xReadNumber() {
    int vStart = fPos;
    // No bounds check is needed: the caller has seen '-' or a digit at fPos.
    if (fSrc.charAt(fPos) == '-') {
      fPos++;
    }
    // A leading 0 takes no more digits: 01 reads 0 and leaves 1 to fail after the value.
    if (fPos < fLen && fSrc.charAt(fPos) == '0') {
      fPos++;
    } else if (xSkipDigits() == 0) {
      throw xError("Bad number");
    }
    if (fPos < fLen && fSrc.charAt(fPos) == '.') {
      fPos++;
      // A '.' or exponent with no digits after it, as in 1. or 1e, is rejected.
      if (xSkipDigits() == 0) {
        throw xError("Bad number");
      }
    }
    if (fPos < fLen && (fSrc.charAt(fPos) == 'e' || fSrc.charAt(fPos) == 'E')) {
      fPos++;
      if (fPos < fLen && (fSrc.charAt(fPos) == '+' || fSrc.charAt(fPos) == '-')) {
        fPos++;
      }
      if (xSkipDigits() == 0) {
        throw xError("Bad number");
      }
    }
    // Values beyond double range, such as 1e400, become Infinity.
    return Double.parseDouble(fSrc.subSequence(vStart, fPos).toString());
  }

  /**
   * Returns the count of ASCII digits skipped, 0 when there are none.
   */
  protected int xSkipDigits() {
    int vStart = fPos;
    while (fPos < fLen) {
      char vC = fSrc.charAt(fPos);
      if (vC < '0' || vC > '9') {
        break;
      }
      fPos++;
    }
    return fPos - vStart;
  }

  /**
   * Shows up to 20 chars on each side of fPos, clipped to the text; the exception is returned, not
   * thrown, so callers write throw xError(...).
   */
  protected ScException xError(String pMsg) {
    int vFrom = Math.max(0, fPos - 20);
    int vTo = Math.min(fLen, fPos + 20);
    return new ScException("Invalid JSON, " + pMsg + " at offset " + fPos + ": ..." + fSrc.subSequence(vFrom, vTo) + "...");
  }
}
