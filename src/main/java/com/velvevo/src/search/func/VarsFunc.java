package com.velvevo.src.search.func;

import com.velvevo.src.search.ISearchContext;
import com.velvevo.src.search.ISearchFunction;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** A text whose ${name} are replaced by the values of the variables of the request (empty when unset). */
public class VarsFunc implements ISearchFunction {

  /**
   * Group 1 is the name between "${" and the first "}". "${}" gives an empty name, and an unclosed
   * "${" stays as plain text.
   */
  protected static final Pattern sVar = Pattern.compile("\\$\\{([^}]*)}");

  protected final String fText;

  public VarsFunc(String pText) {
    fText = pText;
  }

  /** A ConstantFunc when pText has no variable. */
  public static ISearchFunction of(String pText) {
    if (pText == null) return ConstantFunc.EMPTYSTRING;
    // Text without "${" cannot match sVar, so a ConstantFunc skips the regex on every evaluation.
    return pText.contains("${") ? new VarsFunc(pText) : new ConstantFunc(pText);
  }

  @Override
  public Object evaluate(ISearchContext pContext) {
    Matcher vMatcher = sVar.matcher(fText);
    StringBuilder vBuf = new StringBuilder();
    while (vMatcher.find()) {
      Object vValue = pContext.getVariableValue(vMatcher.group(1));
      // quoteReplacement keeps a "$" or "\" in a value literal instead of reading it as a group
      // reference. E.g. "a${x}b" with x unset gives "ab".
      vMatcher.appendReplacement(vBuf, Matcher.quoteReplacement(vValue != null ? vValue.toString() : ""));
    }
    vMatcher.appendTail(vBuf);
    return vBuf.toString();
  }

  @Override
  public int getCostFuncHint() {
    return 0;
  }
}
