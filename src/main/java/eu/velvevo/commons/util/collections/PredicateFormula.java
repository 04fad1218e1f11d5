package eu.velvevo.commons.util.collections;

import eu.velvevo.commons.util.lang.MutableInt;
import eu.velvevo.commons.util.lang.ScException;

/**
 * Compiles a formula into a predicate. A formula combines terms with the words "and", "or", "not"
 * and parentheses ("not" before "and" before "or"), e.g. "hasGrantedRoles(a, b) and not (x or y)".
 * The terms are compiled by a {@link IPredicateFactory}.
 */
public class PredicateFormula {

  /**
   * @throws ScException if the formula is not well formed or holds an unknown term.
   */
  public static <E> IPredicate<E> compileFormula(CharSequence pFormula, IPredicateFactory<E> pFactory) {
    MutableInt vCursor = new MutableInt(0);
    int vEnd = pFormula.length();
    IPredicate<E> vResult = xOr(pFormula, vCursor, vEnd, pFactory);
    PredicateUtils.eatWhiteSpace(pFormula, vCursor, vEnd);
    // Text left over after a whole formula is an error, for example the "b" in "a b".
    if (vCursor.fValue < vEnd) throw new ScException("Formula not well formed at " + vCursor.fValue + ": " + pFormula);
    return vResult;
  }

  protected static <E> IPredicate<E> xOr(CharSequence pExp, MutableInt pCursor, int pEnd, IPredicateFactory<E> pFactory) {
    IPredicate<E> vResult = xAnd(pExp, pCursor, pEnd, pFactory);
    // Repeated "or" groups to the left: "a or b or c" becomes or(or(a, b), c). "and" does the
    // same.
    while (xEatKeyword(pExp, pCursor, pEnd, "or")) {
      vResult = PredicateUtils.or(vResult, xAnd(pExp, pCursor, pEnd, pFactory));
    }
    return vResult;
  }

  protected static <E> IPredicate<E> xAnd(CharSequence pExp, MutableInt pCursor, int pEnd, IPredicateFactory<E> pFactory) {
    IPredicate<E> vResult = xNot(pExp, pCursor, pEnd, pFactory);
    while (xEatKeyword(pExp, pCursor, pEnd, "and")) {
      vResult = PredicateUtils.and(vResult, xNot(pExp, pCursor, pEnd, pFactory));
    }
    return vResult;
  }

  protected static <E> IPredicate<E> xNot(CharSequence pExp, MutableInt pCursor, int pEnd, IPredicateFactory<E> pFactory) {
    // "not" recurses, so "not not a" is accepted. It binds tighter than "and": "not a and b" is
    // and(not a, b).
    if (xEatKeyword(pExp, pCursor, pEnd, "not")) return new PredicateUtils.PredicateNot<>(xNot(pExp, pCursor, pEnd, pFactory));
    PredicateUtils.eatWhiteSpace(pExp, pCursor, pEnd);
    // A parenthesis starts over at xOr, so any formula can be nested inside it.
    if (pCursor.fValue < pEnd && pExp.charAt(pCursor.fValue) == '(') {
      pCursor.fValue++;
      IPredicate<E> vResult = xOr(pExp, pCursor, pEnd, pFactory);
      PredicateUtils.eatWhiteSpace(pExp, pCursor, pEnd);
      if (pCursor.fValue >= pEnd || pExp.charAt(pCursor.fValue) != ')') throw new ScException("Formula not well formed, ')' expected at " + pCursor.fValue + ": " + pExp);
      pCursor.fValue++;
      return vResult;
    }
    int vStart = pCursor.fValue;
    // The factory must move pCursor past the term; vStart keeps the position for the error
    // message.
    IPredicate<E> vResult = pFactory.compilePredicate(pExp, pCursor, pEnd);
    if (vResult == null) throw new ScException("Unknown term at " + vStart + " in formula: " + pExp);
    return vResult;
  }

  /**
   * Moves the cursor after the word pKeyword (and the spaces before it) if it comes next.
   */
  protected static boolean xEatKeyword(CharSequence pExp, MutableInt pCursor, int pEnd, String pKeyword) {
    // The cursor is put back on a miss, so trying a keyword consumes nothing. contentEquals is
    // case-sensitive, so "AND" is not a keyword.
    int vSave = pCursor.fValue;
    PredicateUtils.eatWhiteSpace(pExp, pCursor, pEnd);
    if (pKeyword.contentEquals(PredicateUtils.getWord(pExp, pCursor, pEnd))) return true;
    pCursor.fValue = vSave;
    return false;
  }
}
