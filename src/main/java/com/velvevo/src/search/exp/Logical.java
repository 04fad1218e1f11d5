package com.velvevo.src.search.exp;

import com.velvevo.src.search.ISearchExp;

import java.util.ArrayList;
import java.util.List;

/** and (every sub-expression matches), or (one matches), not (none matches). */
public class Logical implements ISearchExp {

  public enum Op { and, or, not }

  protected final Op fOp;
  /**
   * The list starts empty and is filled through getExps(), which gives this same list.
   */
  protected final List<ISearchExp> fExps = new ArrayList<>();

  public Logical(Op pOp) {
    fOp = pOp;
  }

  public Op getOp() {
    return fOp;
  }

  public List<ISearchExp> getExps() {
    return fExps;
  }
}
