package eu.velvevo.commons.pools;

import java.io.StringWriter;
import java.util.ArrayDeque;
import java.util.function.Consumer;

/**
 * Static pools of reusable buffers: 64k byte arrays, 64k and 4k char arrays, StringBuilders and
 * StringWriters. A pop returns a pooled instance, or a new one when the pool is empty; a free
 * gives it back for reuse. A buffer must not be used any more once freed, and must be freed only
 * once. Each pool keeps at most a bounded number of idle instances; the extra ones are left to the
 * garbage collector, as are builders that grew too big.
 */
public class PoolBuffers {

  /** Size of the large byte and char buffers. */
  public static final int SIZE_64K = 64 * 1024;

  /** Size of the small char buffers. */
  public static final int SIZE_4096 = 4096;

  /** Idle instances kept at most in each pool. */
  protected static final int MAX_POOLED = 64;

  /** Builders whose capacity exceeds this number of chars are not kept. */
  protected static final int MAX_BUILDER_CAPACITY = 256 * 1024;

  /** Initial capacity of a new StringBuilder or StringWriter. */
  protected static final int BUILDER_CAPACITY = 512;

  /**
   * ArrayDeque is not thread-safe: each pool is guarded by synchronizing on the deque itself.
   */
  protected static final ArrayDeque<byte[]> sBytes64k = new ArrayDeque<>();
  protected static final ArrayDeque<char[]> sChars64k = new ArrayDeque<>();
  protected static final ArrayDeque<char[]> sChars4096 = new ArrayDeque<>();
  protected static final ArrayDeque<StringBuilder> sStringBuilders = new ArrayDeque<>();
  protected static final ArrayDeque<StringWriter> sStringWriters = new ArrayDeque<>();

  // ---------------------------------------------------------------------------------------------
  // bytes

  /** A byte array of 65536 bytes; its content is not cleared. */
  public static byte[] popBytes64k() {
    byte[] vBuf;
    synchronized (sBytes64k) {
      // pollLast with addLast: the buffer freed last is reused first.
      vBuf = sBytes64k.pollLast();
    }
    // The new array is allocated outside the lock, so other threads are not held up.
    return vBuf != null ? vBuf : new byte[SIZE_64K];
  }

  /** Gives back a buffer from {@link #popBytes64k()}; null or arrays of other sizes are ignored. */
  public static void freeBytes(byte[] pBuf) {
    // Only 65536-byte arrays are kept, so a pop always returns that size.
    if (pBuf == null || pBuf.length != SIZE_64K) {
      return;
    }
    synchronized (sBytes64k) {
      // Beyond MAX_POOLED the buffer is left to the garbage collector. Idle memory stays bounded:
      // 64 * 64k = 4 MB of bytes, and 64 * 128 KB = 8 MB for the 64k char pool.
      if (sBytes64k.size() < MAX_POOLED) {
        sBytes64k.addLast(pBuf);
      }
    }
  }

  // ---------------------------------------------------------------------------------------------
  // chars

  /** A char array of 65536 chars; its content is not cleared. */
  public static char[] popChars64k() {
    char[] vBuf;
    synchronized (sChars64k) {
      vBuf = sChars64k.pollLast();
    }
    return vBuf != null ? vBuf : new char[SIZE_64K];
  }

  /** A char array of 4096 chars; its content is not cleared. */
  public static char[] popChars4096() {
    char[] vBuf;
    synchronized (sChars4096) {
      vBuf = sChars4096.pollLast();
    }
    return vBuf != null ? vBuf : new char[SIZE_4096];
  }

  /**
   * Gives back a buffer from {@link #popChars64k()} or {@link #popChars4096()}, recognised by its
   * length; null or arrays of other sizes are ignored.
   */
  public static void freeChars(char[] pBuf) {
    if (pBuf == null) {
      return;
    }
    ArrayDeque<char[]> vPool;
    // The pool is chosen by length, so a 4096 array never lands in the 64k pool.
    if (pBuf.length == SIZE_64K) {
      vPool = sChars64k;
    } else if (pBuf.length == SIZE_4096) {
      vPool = sChars4096;
    } else {
      return;
    }
    synchronized (vPool) {
      if (vPool.size() < MAX_POOLED) {
        vPool.addLast(pBuf);
      }
    }
  }

  // ---------------------------------------------------------------------------------------------
  // StringBuilder

  /** An empty StringBuilder. */
  public static StringBuilder popStringBuilder() {
    StringBuilder vSb;
    synchronized (sStringBuilders) {
      vSb = sStringBuilders.pollLast();
    }
    return vSb != null ? vSb : new StringBuilder(BUILDER_CAPACITY);
  }

  /** Gives back a builder from {@link #popStringBuilder()}; it is emptied here. */
  public static void freeStringBuilder(StringBuilder pSb) {
    // setLength(0) does not shrink the capacity. Without this check, a builder grown past 256k
    // chars would keep its large array alive in the pool.
    if (pSb == null || pSb.capacity() > MAX_BUILDER_CAPACITY) {
      return;
    }
    // Emptied here so that a pop always gets an empty builder.
    pSb.setLength(0);
    synchronized (sStringBuilders) {
      if (sStringBuilders.size() < MAX_POOLED) {
        sStringBuilders.addLast(pSb);
      }
    }
  }

  /** Returns the content of pSb, then gives pSb back to the pool. */
  public static String getStringAndFreeStringBuilder(StringBuilder pSb) {
    // The String is made before the builder is emptied and possibly handed to another caller.
    String vResult = pSb.toString();
    freeStringBuilder(pSb);
    return vResult;
  }

  /**
   * Runs pBuilder on a pooled StringBuilder and returns what it appended, the builder going back
   * to the pool in every case.
   */
  public static String buildString(Consumer<StringBuilder> pBuilder) {
    StringBuilder vSb = popStringBuilder();
    try {
      pBuilder.accept(vSb);
      // The result is taken before the finally block empties the builder.
      return vSb.toString();
    } finally {
      freeStringBuilder(vSb);
    }
  }

  // ---------------------------------------------------------------------------------------------
  // StringWriter

  /** An empty StringWriter. */
  public static StringWriter popStringWriter() {
    StringWriter vSw;
    synchronized (sStringWriters) {
      vSw = sStringWriters.pollLast();
    }
    return vSw != null ? vSw : new StringWriter(BUILDER_CAPACITY);
  }

  /** Gives back a writer from {@link #popStringWriter()}; it is emptied here. */
  public static void freeStringWriter(StringWriter pSw) {
    if (pSw == null) {
      return;
    }
    // The content of a StringWriter is this StringBuffer; emptying and measuring it go through
    // getBuffer.
    StringBuffer vBuf = pSw.getBuffer();
    if (vBuf.capacity() > MAX_BUILDER_CAPACITY) {
      return;
    }
    vBuf.setLength(0);
    synchronized (sStringWriters) {
      if (sStringWriters.size() < MAX_POOLED) {
        sStringWriters.addLast(pSw);
      }
    }
  }
}
