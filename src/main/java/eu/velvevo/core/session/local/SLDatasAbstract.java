package eu.velvevo.core.session.local;

/**
 * An entry of the chain of the sessions of an account in a {@link SessionLocalMgr}
 * (SessionLocalMgr.fSessionsByUsers: account -> first entry, then fSameUserNext): a session
 * ({@link SLDatas}) or the redirection of a renewed token to its new token ({@link SLDatasRedirect}).
 * The chains are changed under the write lock of the manager.
 */
public abstract class SLDatasAbstract {

  /** Token of the entry. */
  protected String fToken;

  /** Next entry of the same account, null for the last one. */
  protected SLDatasAbstract fSameUserNext;

  public String getToken() {
    return fToken;
  }

  /**
   * Account of the entry, read from its token.
   */
  protected String getAccount(SessionLocalMgr<?> pMgr) {
    return pMgr.fSessionTokenBuilder.extractAccountFromToken(fToken);
  }

  /**
   * Inserts this entry in the chain of its account, just after pDatas.
   */
  protected void addAfterSameUser(SLDatasAbstract pDatas) {
    // pDatas must already be in a chain. This insertion does not touch the head kept in
    // fSessionsByUsers.
    fSameUserNext = pDatas.fSameUserNext;
    pDatas.fSameUserNext = this;
  }

  /**
   * Appends this entry at the end of the chain of pAccount.
   */
  protected void addToSameUserChain(SessionLocalMgr<?> pMgr, String pAccount) {
    // Walks to the end of the chain, so the first entry of an account is its oldest, and appending
    // costs one step per entry of that account.
    SLDatasAbstract vDatas = pMgr.fSessionsByUsers.get(pAccount);
    if (vDatas == null) {
      pMgr.fSessionsByUsers.put(pAccount, this);
    } else {
      while (vDatas.fSameUserNext != null)
        vDatas = vDatas.fSameUserNext;
      vDatas.fSameUserNext = this;
    }
  }

  /**
   * Removes this entry from the chain of its account (the account is dropped from the map with its
   * last entry).
   */
  protected void removeFromSameUserChain(SessionLocalMgr<?> pMgr) {
    // The account is read from the token. The token builder must give the same account that was
    // used when the entry was added.
    String vAccount = getAccount(pMgr);
    SLDatasAbstract vFirst = pMgr.fSessionsByUsers.get(vAccount);
    // When this entry is the head, the map points to the next one, or drops the account if there
    // is none.
    if (vFirst == this) {
      if (fSameUserNext != null)
        pMgr.fSessionsByUsers.put(vAccount, fSameUserNext);
      else
        pMgr.fSessionsByUsers.remove(vAccount);
    } else {
      // An entry not found in the chain leaves the chain unchanged.
      for (SLDatasAbstract vDatas = vFirst; vDatas != null; vDatas = vDatas.fSameUserNext) {
        if (vDatas.fSameUserNext == this) {
          vDatas.fSameUserNext = fSameUserNext;
          break;
        }
      }
    }
    // Detached, so the entry no longer keeps the rest of the chain reachable.
    fSameUserNext = null;
  }

  /**
   * Removes this entry from the manager.
   */
  protected abstract void remove(SessionLocalMgr<?> pMgr);
}
