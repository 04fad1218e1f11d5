package eu.velvevo.core.service.token;

import eu.velvevo.commons.util.coder.RandomUtils;
import eu.velvevo.core.service.ISvcDialog;
import eu.velvevo.core.service.SvcBase;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Hands out temporary tokens standing for a value (e.g. an account, see {@link SvcTokenDialog}): a
 * token is exchanged back for its value until it expires. The tokens live in memory only.
 */
public class SvcToken<T> extends SvcBase {

  /** Length in characters (base 62) of the tokens. */
  public static final int TOKEN_LENGTH = 32;

  /** Life time of a token, in ms. */
  protected long fTokenLifeTime = 60000;

  /**
   * A concurrent map, because newToken, getFromToken and purge may run on different threads at
   * once.
   */
  protected final Map<String, Entry<T>> fTokens = new ConcurrentHashMap<>();

  /**
   * endDt is an absolute time in ms since the epoch.
   */
  protected record Entry<T>(T value, long endDt) {
  }

  /**
   * A new token for pValue, valid for the life time of the tokens.
   */
  public String newToken(T pValue) {
    long vNow = System.currentTimeMillis();
    // Tokens that are never asked back are removed only here, so each new token also clears the
    // expired ones. The cost grows with the number of live tokens.
    purge(vNow);
    String vToken = RandomUtils.appendRandomBase62(new StringBuilder(TOKEN_LENGTH), TOKEN_LENGTH).toString();
    fTokens.put(vToken, new Entry<>(pValue, vNow + fTokenLifeTime));
    return vToken;
  }

  /**
   * @return the value of pToken, null if the token is unknown or expired.
   */
  public T getFromToken(String pToken) {
    if (pToken == null)
      return null;
    Entry<T> vEntry = fTokens.get(pToken);
    if (vEntry == null)
      return null;
    // Strict comparison: a token is still valid at exactly endDt.
    if (vEntry.endDt() < System.currentTimeMillis()) {
      fTokens.remove(pToken);
      return null;
    }
    return vEntry.value();
  }

  /** Removes the expired tokens. */
  protected void purge(long pNow) {
    for (Iterator<Entry<T>> vIt = fTokens.values().iterator(); vIt.hasNext();) {
      if (vIt.next().endDt() < pNow)
        vIt.remove();
    }
  }

  public void setTokenLifeTimeInS(int pSeconds) {
    // Multiplying by 1000L keeps the result from overflowing an int. For example, 3,000,000 s
    // gives 3,000,000,000 ms. With 0, a token is valid only within the ms it was made.
    fTokenLifeTime = pSeconds * 1000L;
  }

  @Override
  public ISvcDialog newDialog() {
    return new SvcTokenDialog(this);
  }

}
