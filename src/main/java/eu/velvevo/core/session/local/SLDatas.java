package eu.velvevo.core.session.local;

import eu.velvevo.commons.user.IUser;
import eu.velvevo.commons.util.coder.RandomUtils;

/**
 * The data of a session of a {@link SessionLocalMgr}, shared by the {@link SessionLocal} objects
 * that stand for it: its id, its current token and the date of that token, and its extra data. A
 * session is also in the chain of the tokens of the manager, from the oldest token
 * (SessionLocalMgr.fTokenOlder) to the youngest (fTokenYounger), which the cleaner walks.
 */
public class SLDatas extends SLDatasAbstract {

  /** Id of the session, the same through the renewals of its token. */
  protected final String fSessionId = RandomUtils.appendRandomBase62(new StringBuilder(16), 16).toString();

  /** Date of the login (ms), the same through the renewals of its token. */
  protected final long fCreationDt = System.currentTimeMillis();

  /** Date of the current token (ms). */
  protected long fTokenDt;

  /** Extra data of the session: [key0, value0, key1, value1...] (see SessionLocal). */
  protected volatile Object[] fExtrasDatas;

  /** Neighbours in the chain of the tokens of the manager. */
  protected SLDatas fTokenPrev;
  protected SLDatas fTokenNext;

  protected boolean fRemoved;

  public String getSessionId() {
    return fSessionId;
  }

  /**
   * Sets a new token, dated now.
   */
  public void setToken(String pToken) {
    fToken = pToken;
    fTokenDt = System.currentTimeMillis();
  }

  /**
   * Adds this new session to the manager: in the chain of the account of pUser and at the end of
   * the chain of the tokens.
   */
  protected void add(SessionLocalMgr<?> pMgr, IUser pUser) {
    addToSameUserChain(pMgr, pUser.getAccount());
    appendToHistTokenChain(pMgr);
  }

  /**
   * Removes the session from the manager (chain of its account and chain of the tokens).
   */
  @Override
  protected void remove(SessionLocalMgr<?> pMgr) {
    if (fRemoved)
      return;
    removeFromSameUserChain(pMgr);
    removeToHistTokenChain(pMgr);
    fRemoved = true;
  }

  protected boolean isRemoved(SessionLocalMgr<?> pMgr) {
    return fRemoved;
  }

  /**
   * Puts the session at the end of the chain of the tokens (its token is the youngest).
   */
  protected void appendToHistTokenChain(SessionLocalMgr<?> pMgr) {
    fTokenNext = null;
    fTokenPrev = pMgr.fTokenYounger;
    if (fTokenPrev != null)
      fTokenPrev.fTokenNext = this;
    else
      pMgr.fTokenOlder = this;
    pMgr.fTokenYounger = this;
  }

  /**
   * Takes the session out of the chain of the tokens.
   */
  protected void removeToHistTokenChain(SessionLocalMgr<?> pMgr) {
    if (fTokenPrev != null)
      fTokenPrev.fTokenNext = fTokenNext;
    else if (pMgr.fTokenOlder == this)
      pMgr.fTokenOlder = fTokenNext;
    if (fTokenNext != null)
      fTokenNext.fTokenPrev = fTokenPrev;
    else if (pMgr.fTokenYounger == this)
      pMgr.fTokenYounger = fTokenPrev;
    fTokenPrev = null;
    fTokenNext = null;
  }
}
