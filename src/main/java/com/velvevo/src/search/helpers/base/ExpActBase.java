package com.velvevo.src.search.helpers.base;

import com.velvevo.src.search.ISearchExp;
import com.velvevo.src.search.ISearchFunction;

/**
 * Base of the expressions listing acts: their stages (actStages, a list; empty: all), a period of
 * their sorting date (period, compared by opPeriod: "=", "lt", "lt=", "gt", "gt=" with one date, or
 * "lt.lt", "lt=.lt", "lt.lt=", "lt=.lt=" with two) and their order (ascending by default).
 */
public abstract class ExpActBase implements ISearchExp {

  /**
   * A new operator must be added here, or opPeriod rejects it.
   */
  protected static final String[] OPS_PERIOD = {"=", "lt", "lt=", "gt", "gt=", "lt.lt", "lt=.lt", "lt.lt=", "lt=.lt="};

  protected final ISearchFunction fActStages;
  protected final String fOpPeriod;
  protected final ISearchFunction fPeriod;
  protected final boolean fOrderingAscendant;

  /** @param pOpPeriod one of the operators above (or null: no period). */
  protected ExpActBase(ISearchFunction pActStages, String pOpPeriod, ISearchFunction pPeriod, boolean pOrderingAscendant) {
    fActStages = pActStages;
    // Canonicalised so that executors can compare fOpPeriod with a constant by ==. An unknown
    // operator fails here, at construction.
    fOpPeriod = opPeriod(pOpPeriod);
    fPeriod = pPeriod;
    fOrderingAscendant = pOrderingAscendant;
  }

  /** The operator pOp as the constant of {@link #OPS_PERIOD} (the executors compare them by reference). */
  protected static String opPeriod(String pOp) {
    if (pOp == null) return null;
    // Returns the array's own instance rather than pOp, which is what lets reference comparison
    // work.
    for (String vOp : OPS_PERIOD) if (vOp.equals(pOp)) return vOp;
    throw new IllegalArgumentException("Unknown period operator '" + pOp + "'.");
  }

  public ISearchFunction getActStages() {
    return fActStages;
  }

  public String getOpPeriod() {
    return fOpPeriod;
  }

  public ISearchFunction getPeriod() {
    return fPeriod;
  }

  public boolean isOrderingAscendant() {
    return fOrderingAscendant;
  }
}
