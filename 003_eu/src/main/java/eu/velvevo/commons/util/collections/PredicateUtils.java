/*
 * Builds composite predicates and holds small cursor-based scanning helpers for reading predicate
 * expressions from text. The and/or builders grow an existing AND or OR node in place rather than
 * nesting a new one, so chained calls give one flat list of operands. The scanning helpers share a
 * MutableInt cursor that each call advances in place, so a parser calls them in sequence on the
 * same text, with pEnd as an exclusive bound.
 */
package eu.velvevo.commons.util.collections;

import eu.velvevo.commons.util.lang.MutableInt;
import eu.velvevo.commons.util.lang.ScException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Utilitaire permettant de travailler sur des prédicats en live.
 * 
 */
public class PredicateUtils {

  /**
   * The list of child predicates is the object itself, so children are added with the ArrayList
   * methods.
   */
  public static class PredicateAnd<E> extends ArrayList<IPredicate<E>> implements IPredicate<E> {

    public PredicateAnd() {}

    public PredicateAnd(Collection<? extends IPredicate<E>> pC) {
      super(pC);
    }

    public PredicateAnd(int pInitialCapacity) {
      super(pInitialCapacity);
    }

    /**
     * Stops at the first child that fails; with no children the loop never runs and every entry
     * matches.
     */
    @Override
    public boolean match(E pEntry) {
      for (IPredicate<E> vEntry : this) {
        if (!vEntry.match(pEntry)) {
          return false;
        }
      }
      return true;
    }

    @Override
    public String toString() {
      StringBuilder vSb = new StringBuilder();
      vSb.append("AND(");
      for (IPredicate<E> vEntry : this) {
        vSb.append(vEntry);
        vSb.append(", ");
      }
      // Drops the last ", " only when at least one child was written, so an empty node prints
      // "AND()".
      if (!this.isEmpty()) {
        vSb.setLength(vSb.length() - 2);
      }
      vSb.append(")");
      return vSb.toString();
    }

  }

  public static class PredicateOr<E> extends ArrayList<IPredicate<E>> implements IPredicate<E> {

    public PredicateOr() {}

    public PredicateOr(Collection<? extends IPredicate<E>> pC) {
      super(pC);
    }

    public PredicateOr(int pInitialCapacity) {
      super(pInitialCapacity);
    }

    @Override
    public boolean match(E pEntry) {
      // With no children the OR matches every entry, like an empty AND, rather than matching none.
      if (isEmpty()) {
        return true;
      }
      for (IPredicate<E> vEntry : this) {
        if (vEntry.match(pEntry)) {
          return true;
        }
      }
      return false;
    }

    @Override
    public String toString() {
      StringBuilder vSb = new StringBuilder();
      vSb.append("OR(");
      for (IPredicate<E> vEntry : this) {
        vSb.append(vEntry);
        vSb.append(", ");
      }
      if (!this.isEmpty()) {
        vSb.setLength(vSb.length() - 2);
      }
      vSb.append(")");
      return vSb.toString();
    }
  }

  public static class PredicateNot<E> implements IPredicate<E> {

    protected IPredicate<E> fSubPredicate;

    public PredicateNot() {}

    public PredicateNot(IPredicate<E> pSubPredicate) {
      fSubPredicate = pSubPredicate;
    }

    public IPredicate<E> getSubPredicate() {
      return fSubPredicate;
    }

    public void setSubPredicate(IPredicate<E> pSubPredicate) {
      fSubPredicate = pSubPredicate;
    }

    @Override
    public boolean match(E pEntry) {
      // With no sub-predicate set, nothing matches.
      if (fSubPredicate == null) {
        return false;
      }
      return !fSubPredicate.match(pEntry);
    }

    @Override
    public String toString() {
      return "NOT(" + fSubPredicate + ")";
    }

  }

  /**
   * A null argument counts as absent. Example: or(a, b) gives a new OR(a, b); or(that, c) then
   * adds c to that same instance and returns it, giving OR(a, b, c), so any holder of the first
   * result sees the change.
   */
  public static <E> IPredicate<E> or(IPredicate<E> pCurrent, IPredicate<E> pNew) {
    if (pCurrent == null) {
      return pNew;
    }
    if (pNew == null) {
      return pCurrent;
    }
    if (pCurrent instanceof PredicateOr) {
      ((PredicateOr<E>)pCurrent).add(pNew);
      return pCurrent;
    }
    PredicateOr<E> vOr = new PredicateOr<E>();
    vOr.add(pCurrent);
    vOr.add(pNew);
    return vOr;
  }

  /**
   * Same rules as or: nulls are skipped and an existing AND node is grown in place and returned.
   */
  public static <E> IPredicate<E> and(IPredicate<E> pCurrent, IPredicate<E> pNew) {
    if (pCurrent == null) {
      return pNew;
    }
    if (pNew == null) {
      return pCurrent;
    }
    if (pCurrent instanceof PredicateAnd) {
      ((PredicateAnd<E>)pCurrent).add(pNew);
      return pCurrent;
    }
    PredicateAnd<E> vAnd = new PredicateAnd<E>();
    vAnd.add(pCurrent);
    vAnd.add(pNew);
    return vAnd;
  }

  /**
   * Only spaces and tabs are skipped; newlines stop the cursor.
   */
  public static final void eatWhiteSpace(CharSequence pCs, MutableInt pCursor, int pEnd) {
    while (pCursor.fValue < pEnd) {
      char vC = pCs.charAt(pCursor.fValue);
      if (vC != ' ' && vC != '\t') {
        break;
      }
      pCursor.fValue++;
    }
  }

  /**
   * Word characters are ASCII letters, digits and '_'. When none is at the cursor it returns ""
   * and leaves the cursor where it was.
   */
  public static final CharSequence getWord(CharSequence pCs, MutableInt pCursor, int pEnd) {
    int vStart = pCursor.fValue;
    while (pCursor.fValue < pEnd) {
      char vC = pCs.charAt(pCursor.fValue);
      if ((vC < 'a' || vC > 'z') && (vC < '0' || vC > '9') && (vC < 'A' || vC > 'Z') && (vC != '_')) {
        break;
      }
      pCursor.fValue++;
    }
    return vStart < pCursor.fValue ? pCs.subSequence(vStart, pCursor.fValue) : "";
  }

  /**
   * Reads up to the next space or tab, or pEnd.
   */
  public static final CharSequence getChars(CharSequence pCs, MutableInt pCursor, int pEnd) {
    int vStart = pCursor.fValue;
    while (pCursor.fValue < pEnd) {
      char vC = pCs.charAt(pCursor.fValue);
      if (vC == ' ' || vC == '\t') {
        break;
      }
      pCursor.fValue++;
    }
    return vStart < pCursor.fValue ? pCs.subSequence(vStart, pCursor.fValue) : "";
  }

  public static final List<CharSequence> getParams(CharSequence pCs, MutableInt pCursor, int pEnd) {
    // Without '(' at the cursor it returns null and leaves the cursor unmoved.
    if (pCursor.fValue < pEnd && pCs.charAt(pCursor.fValue) == '(') {
      pCursor.fValue++;
      ArrayList<CharSequence> vParams = new ArrayList<CharSequence>();
      int vStart = pCursor.fValue;
      while (pCursor.fValue < pEnd) {
        char vC = pCs.charAt(pCursor.fValue);
        // Every comma splits, with no regard for nesting. Example: "(a, b )" gives ["a", "b"] and
        // "()" gives one empty parameter; the cursor ends just after ')'.
        if (vC == ',') {
          vParams.add(trimSpaces(pCs, vStart, pCursor.fValue));
          vStart = pCursor.fValue + 1;
        }
        else if (vC == ')') {
          vParams.add(trimSpaces(pCs, vStart, pCursor.fValue));
          pCursor.fValue++;
          return vParams;
        }
        pCursor.fValue++;
      }
      throw new ScException("Expression not well formed : function not ended by ')': " + pCs);
    }
    return null;
  }

  /**
   * Reads one parameter "(...)" taken as it is (commas and nested parentheses included) and leaves
   * the cursor just after the closing ')'.
   */
  public static final CharSequence getStringParam(CharSequence pCs, MutableInt pCursor, int pEnd) {
    if (pCursor.fValue >= pEnd || pCs.charAt(pCursor.fValue) != '(') throw new ScException("Expression not well formed : '(' expected: " + pCs);
    int vStart = ++pCursor.fValue;
    // vDepth counts nested '(' still open; a ')' seen at depth 0 closes the parameter. Example:
    // "(f(x),y)" returns "f(x),y".
    int vDepth = 0;
    while (pCursor.fValue < pEnd) {
      char vC = pCs.charAt(pCursor.fValue++);
      if (vC == '(') vDepth++;
      else if (vC == ')' && vDepth-- == 0) return pCs.subSequence(vStart, pCursor.fValue - 1);
    }
    throw new ScException("Expression not well formed : function not ended by ')': " + pCs);
  }

  public static final CharSequence trimSpaces(CharSequence pCs, int pStart, int pEnd) {
    for (; pStart < pEnd; pStart++) {
      char vC = pCs.charAt(pStart);
      if (vC != ' ' && vC != '\t') {
        break;
      }
    }
    // If the range is all blanks, the first loop already brought pStart to pEnd, so this loop does
    // not run and an empty subsequence is returned.
    for (; pStart < pEnd; pEnd--) {
      char vC = pCs.charAt(pEnd - 1);
      if (vC != ' ' && vC != '\t') {
        break;
      }
    }
    return pCs.subSequence(pStart, pEnd);
  }

}
