package eu.velvevo.commons.pools;

import eu.velvevo.commons.util.lang.TunneledException;

import java.security.MessageDigest;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;

/**
 * Static pools of reusable MessageDigest, one pool per algorithm. A pop returns a digest reset and
 * ready for use (a pooled one, or a new one); a free gives it back. A digest must not be used any
 * more once freed.
 */
public class PoolDigests {

  /** Idle digests kept at most for each algorithm. */
  protected static final int MAX_POOLED = 16;

  /**
   * Guarded by synchronizing on sPools. Keyed by getAlgorithm(), so a pop finds pooled digests
   * only under the same name.
   */
  protected static final Map<String, ArrayDeque<MessageDigest>> sPools = new HashMap<>();

  /**
   * A digest of the algorithm pAlgorithm (e.g. "MD5", "SHA-512").
   */
  public static MessageDigest popMd(String pAlgorithm) {
    synchronized (sPools) {
      ArrayDeque<MessageDigest> vPool = sPools.get(pAlgorithm);
      // A pooled digest was reset by freeMd, so it is ready for use.
      MessageDigest vMd = vPool != null ? vPool.poll() : null;
      if (vMd != null)
        return vMd;
    }
    // getInstance runs outside the lock. An unknown algorithm is rethrown unchecked through
    // TunneledException.wrap.
    try {
      return MessageDigest.getInstance(pAlgorithm);
    } catch (Exception e) {
      throw TunneledException.wrap(e);
    }
  }

  public static MessageDigest popMdSHA512() {
    return popMd("SHA-512");
  }

  /**
   * Gives back a digest got by a pop; it is reset.
   */
  public static void freeMd(MessageDigest pMd) {
    // Reset before pooling, so no partial input leaks into the next user.
    pMd.reset();
    synchronized (sPools) {
      ArrayDeque<MessageDigest> vPool = sPools.computeIfAbsent(pMd.getAlgorithm(), k -> new ArrayDeque<>());
      if (vPool.size() < MAX_POOLED)
        vPool.add(pMd);
    }
  }
}
