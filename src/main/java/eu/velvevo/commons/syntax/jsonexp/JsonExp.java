/*
 * Turns an expression string into a tree of nodes by recursive descent, then evaluates that tree
 * on a value without parsing again. Parser levels go from lowest to highest precedence: parseOr
 * calls parseAnd, then parseNot, parseCompare and parseOperand, which goes back to parseOr inside
 * parentheses; all move one shared position fPos. Each node evaluates its children on the same
 * root: Path walks maps and lists, Compare orders or equates two operand values, and Not and
 * Logical reduce operands through isTrue.
 */
package eu.velvevo.commons.syntax.jsonexp;

import eu.velvevo.commons.util.lang.ScException;

import java.util.List;
import java.util.Map;

/**
 * An expression evaluated on a JSON value in its Java form (Map, List, String, Number, Boolean,
 * null), such as a serialized user. Syntax, close to JavaScript:
 * <ul>
 * <li>paths from the value: <code>userType</code>, <code>a.b</code>, <code>list[0].c</code>,
 * <code>['key with spaces']</code>; a missing member gives null;</li>
 * <li>literals: <code>'text'</code> or <code>"text"</code> (backslash escapes the next char),
 * numbers, <code>true</code>, <code>false</code>, <code>null</code>;</li>
 * <li>comparisons <code>== != &lt; &lt;= &gt; &gt;=</code>: numbers by value, strings by text, other
 * values by equals; an ordering between values that are not two numbers or two strings is
 * false;</li>
 * <li><code>!</code>, <code>&amp;&amp;</code>, <code>||</code> (results are booleans) and
 * parentheses.</li>
 * </ul>
 * A value is true unless it is null, false, 0, an empty string, or an empty array or object.
 * Example: <code>userType == 'user' &amp;&amp; !isHidden</code>.
 */
public abstract class JsonExp<T> {

  /**
   * Parses pExp.
   * @throws ScException on a syntax error.
   */
  @SuppressWarnings("unchecked")
  public static <T> JsonExp<T> parseJsonExp(String pExp) {
    // Null is refused here; an empty or blank string fails later with Operand expected.
    if (pExp == null) {
      throw new ScException("JsonExp expression missing");
    }
    Parser vParser = new Parser(pExp);
    JsonExp<?> vExp = vParser.parseOr();
    vParser.skipWs();
    // Leftover text is an error; comparisons do not chain, so in a < b < c the second < remains
    // and fails here.
    if (vParser.fPos < pExp.length()) {
      throw vParser.error("Unexpected char");
    }
    // The cast is unchecked: Compare, Not and Logical nodes return Boolean, while Literal and Path
    // nodes return any value.
    return (JsonExp<T>) vExp;
  }

  /**
   * Value of this expression on pRoot.
   */
  public abstract T evaluate(Object pRoot);

  /**
   * True if the value of this expression on pRoot is true (see the class comment).
   */
  public boolean matchOn(Object pRoot) {
    return isTrue(evaluate(pRoot));
  }

  /**
   * Numbers are false at 0 and NaN, strings, maps and lists when empty; any other non-null type
   * counts as true.
   */
  public static boolean isTrue(Object pValue) {
    if (pValue == null) {
      return false;
    }
    if (pValue instanceof Boolean) {
      return (Boolean) pValue;
    }
    if (pValue instanceof Number) {
      double vD = ((Number) pValue).doubleValue();
      return vD != 0 && !Double.isNaN(vD);
    }
    if (pValue instanceof CharSequence) {
      return ((CharSequence) pValue).length() > 0;
    }
    if (pValue instanceof Map) {
      return !((Map<?, ?>) pValue).isEmpty();
    }
    if (pValue instanceof List) {
      return !((List<?>) pValue).isEmpty();
    }
    return true;
  }

  // -----------------------------------------------------------------------------------------------
  // Nodes

  protected static class Literal extends JsonExp<Object> {
    protected final Object fValue;

    protected Literal(Object pValue) {
      fValue = pValue;
    }

    @Override
    public Object evaluate(Object pRoot) {
      return fValue;
    }
  }

  /**
   * A path: member names (String) and array indexes (Integer).
   */
  protected static class Path extends JsonExp<Object> {
    protected final Object[] fSteps;

    protected Path(Object[] pSteps) {
      fSteps = pSteps;
    }

    @Override
    public Object evaluate(Object pRoot) {
      Object vCurrent = pRoot;
      for (Object vStep : fSteps) {
        if (vCurrent instanceof Map) {
          // Any step applies to a Map through its text, so m[0] looks up key "0"; a missing key
          // gives null.
          vCurrent = ((Map<?, ?>) vCurrent).get(vStep.toString());
        } else if (vCurrent instanceof List && vStep instanceof Integer) {
          List<?> vList = (List<?>) vCurrent;
          int vIdx = (Integer) vStep;
          vCurrent = vIdx >= 0 && vIdx < vList.size() ? vList.get(vIdx) : null;
        } else {
          // Stepping into a string, number, boolean or null gives null, so a.b.c with a missing a
          // is null, not an error.
          return null;
        }
      }
      return vCurrent;
    }
  }

  protected static class Not extends JsonExp<Boolean> {
    protected final JsonExp<?> fExp;

    protected Not(JsonExp<?> pExp) {
      fExp = pExp;
    }

    @Override
    public Boolean evaluate(Object pRoot) {
      return !fExp.matchOn(pRoot);
    }
  }

  protected static class Logical extends JsonExp<Boolean> {
    protected final boolean fAnd;
    protected final JsonExp<?> fLeft;
    protected final JsonExp<?> fRight;

    protected Logical(boolean pAnd, JsonExp<?> pLeft, JsonExp<?> pRight) {
      fAnd = pAnd;
      fLeft = pLeft;
      fRight = pRight;
    }

    @Override
    public Boolean evaluate(Object pRoot) {
      // Short-circuit: && returns false without evaluating the right side when the left is false,
      // || returns true when the left is true; otherwise the right side's truthiness is the
      // result.
      boolean vLeft = fLeft.matchOn(pRoot);
      if (fAnd ? !vLeft : vLeft) {
        return vLeft;
      }
      return fRight.matchOn(pRoot);
    }
  }

  protected static class Compare extends JsonExp<Boolean> {
    protected final String fOp;
    protected final JsonExp<?> fLeft;
    protected final JsonExp<?> fRight;

    protected Compare(String pOp, JsonExp<?> pLeft, JsonExp<?> pRight) {
      fOp = pOp;
      fLeft = pLeft;
      fRight = pRight;
    }

    @Override
    public Boolean evaluate(Object pRoot) {
      Object vLeft = fLeft.evaluate(pRoot);
      Object vRight = fRight.evaluate(pRoot);
      // Two numbers compare by double value, so 1 == 1.0 is true across Integer and Double.
      Integer vCmp = compare(vLeft, vRight);
      switch (fOp) {
        case "==":
          // With no order, == and != fall back to equals, so null == null is true and '1' == 1 is
          // false; the ordering operators are then false.
          return vCmp != null ? vCmp == 0 : equals(vLeft, vRight);
        case "!=":
          return vCmp != null ? vCmp != 0 : !equals(vLeft, vRight);
        case "<":
          return vCmp != null && vCmp < 0;
        case "<=":
          return vCmp != null && vCmp <= 0;
        case ">":
          return vCmp != null && vCmp > 0;
        default:
          // Only >= reaches here, the parser building Compare with just six operators.
          return vCmp != null && vCmp >= 0;
      }
    }

    /** Order of two numbers or two strings, null for other values. */
    protected static Integer compare(Object pLeft, Object pRight) {
      if (pLeft instanceof Number && pRight instanceof Number) {
        return Double.compare(((Number) pLeft).doubleValue(), ((Number) pRight).doubleValue());
      }
      if (pLeft instanceof CharSequence && pRight instanceof CharSequence) {
        // compareTo orders by UTF-16 code units, so 'B' < 'a' is true.
        return pLeft.toString().compareTo(pRight.toString());
      }
      return null;
    }

    protected static boolean equals(Object pLeft, Object pRight) {
      return pLeft == null ? pRight == null : pLeft.equals(pRight);
    }
  }

  // -----------------------------------------------------------------------------------------------
  // Parser

  protected static class Parser {
    protected final String fSrc;
    protected int fPos;

    protected Parser(String pSrc) {
      fSrc = pSrc;
    }

    /**
     * Builds a left-leaning tree: a || b || c becomes Logical(Logical(a, b), c).
     */
    protected JsonExp<?> parseOr() {
      JsonExp<?> vLeft = parseAnd();
      while (skipWs() && fSrc.startsWith("||", fPos)) {
        fPos += 2;
        vLeft = new Logical(false, vLeft, parseAnd());
      }
      return vLeft;
    }

    protected JsonExp<?> parseAnd() {
      JsonExp<?> vLeft = parseNot();
      // && binds tighter than ||, so a || b && c means a || (b && c).
      while (skipWs() && fSrc.startsWith("&&", fPos)) {
        fPos += 2;
        vLeft = new Logical(true, vLeft, parseNot());
      }
      return vLeft;
    }

    protected JsonExp<?> parseNot() {
      // The != test keeps a comparison from being read as negation; ! covers a whole comparison,
      // so !a == b means !(a == b).
      if (skipWs() && fSrc.charAt(fPos) == '!' && !fSrc.startsWith("!=", fPos)) {
        fPos++;
        return new Not(parseNot());
      }
      return parseCompare();
    }

    protected JsonExp<?> parseCompare() {
      JsonExp<?> vLeft = parseOperand();
      if (skipWs()) {
        // Two-char operators are tried first, so <= is not read as < followed by =.
        for (String vOp : new String[] {"==", "!=", "<=", ">=", "<", ">"}) {
          if (fSrc.startsWith(vOp, fPos)) {
            fPos += vOp.length();
            // The right side is an operand, not another comparison.
            return new Compare(vOp, vLeft, parseOperand());
          }
        }
      }
      return vLeft;
    }

    protected JsonExp<?> parseOperand() {
      // End of text where an operand is needed, as after a trailing &&, is an error.
      if (!skipWs()) {
        throw error("Operand expected");
      }
      char vC = fSrc.charAt(fPos);
      if (vC == '(') {
        fPos++;
        JsonExp<?> vExp = parseOr();
        if (!skipWs() || fSrc.charAt(fPos) != ')') {
          throw error("')' expected");
        }
        fPos++;
        return vExp;
      }
      if (vC == '\'' || vC == '"') {
        return new Literal(parseString());
      }
      if (vC == '-' || (vC >= '0' && vC <= '9')) {
        return new Literal(parseNumber());
      }
      if (vC == '[' || isNameStart(vC)) {
        int vStart = fPos;
        // The name is read ahead only to test for a keyword; fPos is then restored so parsePath
        // reads it again as its first step.
        if (vC != '[') {
          String vName = parseName();
          // A single word may be a keyword.
          if (fPos >= fSrc.length() || (fSrc.charAt(fPos) != '.' && fSrc.charAt(fPos) != '[')) {
            // true, false or null followed by . or [ is a path, so true.x reads member true;
            // longer words such as trueish are read whole and are paths.
            switch (vName) {
              case "true":
                return new Literal(Boolean.TRUE);
              case "false":
                return new Literal(Boolean.FALSE);
              case "null":
                return new Literal(null);
            }
          }
          fPos = vStart;
        }
        return parsePath();
      }
      throw error("Operand expected");
    }

    protected JsonExp<?> parsePath() {
      java.util.ArrayList<Object> vSteps = new java.util.ArrayList<>();
      if (fSrc.charAt(fPos) != '[') {
        vSteps.add(parseName());
      }
      while (fPos < fSrc.length()) {
        char vC = fSrc.charAt(fPos);
        if (vC == '.') {
          fPos++;
          // A dot needs a name right after it, so a. and a.1 fail.
          if (fPos >= fSrc.length() || !isNameStart(fSrc.charAt(fPos))) {
            throw error("Name expected");
          }
          vSteps.add(parseName());
        } else if (vC == '[') {
          fPos++;
          skipWs();
          if (fPos < fSrc.length() && (fSrc.charAt(fPos) == '\'' || fSrc.charAt(fPos) == '"')) {
            // Quoted steps stay Strings and bracketed numbers Integers; a fraction or a value
            // outside int range fails as Index expected.
            vSteps.add(parseString());
          } else {
            Object vNum = parseNumber();
            if (!(vNum instanceof Integer)) {
              throw error("Index expected");
            }
            vSteps.add(vNum);
          }
          if (!skipWs() || fSrc.charAt(fPos) != ']') {
            throw error("']' expected");
          }
          fPos++;
        } else {
          break;
        }
      }
      return new Path(vSteps.toArray());
    }

    protected String parseName() {
      int vStart = fPos;
      // Names may hold '-', so count-1 is one member name; the syntax has no subtraction.
      while (fPos < fSrc.length() && isNamePart(fSrc.charAt(fPos))) {
        fPos++;
      }
      return fSrc.substring(vStart, fPos);
    }

    protected String parseString() {
      char vQuote = fSrc.charAt(fPos++);
      StringBuilder vSb = new StringBuilder();
      while (fPos < fSrc.length()) {
        char vC = fSrc.charAt(fPos++);
        if (vC == vQuote) {
          return vSb.toString();
        }
        // A backslash keeps the next char as it is, so 'it\'s' gives it's and \n gives n; a
        // backslash as last char leads to Unterminated string.
        if (vC == '\\' && fPos < fSrc.length()) {
          vC = fSrc.charAt(fPos++);
        }
        vSb.append(vC);
      }
      throw error("Unterminated string");
    }

    protected Object parseNumber() {
      int vStart = fPos;
      if (fPos < fSrc.length() && fSrc.charAt(fPos) == '-') {
        fPos++;
      }
      boolean vDecimal = false;
      while (fPos < fSrc.length()) {
        char vC = fSrc.charAt(fPos);
        // '+' and '-' count only after '.' or an exponent, so 1e-5 is one number while 1-2 stops
        // before '-'; text such as 1.2.3 is taken whole and fails as Bad number.
        if (vC == '.' || vC == 'e' || vC == 'E' || ((vC == '+' || vC == '-') && vDecimal)) {
          vDecimal = true;
        } else if (vC < '0' || vC > '9') {
          break;
        }
        fPos++;
      }
      String vText = fSrc.substring(vStart, fPos);
      try {
        if (!vDecimal) {
          // Whole numbers become Integer when they fit an int, Long otherwise; a value outside
          // long range, a lone '-' or no digits at all fail as Bad number.
          long vLong = Long.parseLong(vText);
          return vLong == (int) vLong ? (Object) Integer.valueOf((int) vLong) : (Object) Long.valueOf(vLong);
        }
        return Double.valueOf(vText);
      } catch (NumberFormatException e) {
        throw error("Bad number");
      }
    }

    /** Skips whitespace; false at the end of the text. */
    protected boolean skipWs() {
      // Any char Java counts as whitespace is skipped; the result lets callers test for end of
      // text and read fPos in one condition.
      while (fPos < fSrc.length() && Character.isWhitespace(fSrc.charAt(fPos))) {
        fPos++;
      }
      return fPos < fSrc.length();
    }

    protected static boolean isNameStart(char pC) {
      // Digits and '-' cannot start a name, so they start a number operand instead.
      return Character.isLetter(pC) || pC == '_' || pC == '$';
    }

    protected static boolean isNamePart(char pC) {
      return Character.isLetterOrDigit(pC) || pC == '_' || pC == '$' || pC == '-';
    }

    protected ScException error(String pMsg) {
      return new ScException("JsonExp: " + pMsg + " at offset " + fPos + " in: " + fSrc);
    }
  }
}
