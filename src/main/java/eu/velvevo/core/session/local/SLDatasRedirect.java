package eu.velvevo.core.session.local;

/**
 * The old token of a renewed session, kept for a while in the chain of its account: a request still
 * carrying it reaches the session of the new token.
 */
public class SLDatasRedirect extends SLDatasAbstract {

  /** The token that replaced fToken. */
  protected final String fNewToken;

  public SLDatasRedirect(String pOldToken, String pNewToken) {
    fToken = pOldToken;
    fNewToken = pNewToken;
  }

  @Override
  protected void remove(SessionLocalMgr<?> pMgr) {
    // A redirect is only in the chain of its account, never in the chain of the tokens.
    removeFromSameUserChain(pMgr);
  }
}
