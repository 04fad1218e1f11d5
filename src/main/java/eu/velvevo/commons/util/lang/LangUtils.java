package eu.velvevo.commons.util.lang;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Language helpers: labels in several languages, exceptions, shared threads.
 */
public class LangUtils {

  /**
   * Label in several languages: its entries map a language code ("fr", "en-US", "" for the label
   * without language) to the text.
   */
  public static class Label extends LinkedHashMap<String, String> {

    private static final long serialVersionUID = 1L;

    public Label(String pLang, String pLabel) {
      addLang(pLang, pLabel);
    }

    /**
     * Sets the text of the language pLang (null meaning "").
     */
    public Label addLang(String pLang, String pLabel) {
      // Null and "" share one entry, so adding with either replaces the other.
      put(pLang != null ? pLang : "", pLabel);
      return this;
    }
  }

  /**
   * Text of pLabel for the language pLang: the text of this exact language, else of its main
   * language ("fr" for "fr-FR"), else of the label without language (""), else the first text of
   * the label. pDefault when pLabel is null or empty.
   */
  public static String getLabel(Label pLabel, String pLang, String pDefault) {
    if (pLabel == null || pLabel.isEmpty()) return pDefault;
    if (pLang != null) {
      String vText = pLabel.get(pLang);
      if (vText != null) return vText;
      int vSep = pLang.indexOf('-');
      // Both "fr-FR" and "fr_FR" give "fr". vSep > 0 skips a tag that starts with a separator.
      if (vSep < 0) vSep = pLang.indexOf('_');
      if (vSep > 0) {
        vText = pLabel.get(pLang.substring(0, vSep));
        if (vText != null) return vText;
      }
    }
    String vText = pLabel.get("");
    if (vText != null) return vText;
    // Insertion order (LinkedHashMap), so "first" means the earliest language added that has a
    // non-null text.
    for (Map.Entry<String, String> vEntry : pLabel.entrySet()) {
      if (vEntry.getValue() != null) return vEntry.getValue();
    }
    return pDefault;
  }

  /**
   * True when pException, or one of its causes, is an instance of one of pClasses.
   */
  @SafeVarargs
  public static boolean isExceptionFrom(Throwable pException, Class<? extends Throwable>... pClasses) {
    Throwable vExc = pException;
    // At most 100 levels, which bounds the walk when causes form a loop. A cause equal to itself
    // stops just below.
    for (int i = 0; vExc != null && i < 100; i++) {
      for (Class<? extends Throwable> vClass : pClasses) {
        if (vClass.isInstance(vExc)) return true;
      }
      if (vExc.getCause() == vExc) break;
      vExc = vExc.getCause();
    }
    return false;
  }

  protected static volatile ExecutorService sThreadProvider;

  /**
   * Shared pool of threads for background tasks: threads are created as needed, reused, and ended
   * after one minute without task. They are daemon threads, so they do not keep the JVM alive.
   */
  public static ExecutorService getThreadProvider() {
    // Double-checked locking: the volatile field ensures the pool is created once and seen fully
    // built by other threads, with no lock after that.
    ExecutorService vProvider = sThreadProvider;
    if (vProvider == null) {
      synchronized (LangUtils.class) {
        vProvider = sThreadProvider;
        if (vProvider == null) {
          final AtomicInteger vCount = new AtomicInteger();
          vProvider = Executors.newCachedThreadPool(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable pRunnable) {
              // Names ScThread-1, ScThread-2 and so on, in creation order.
              Thread vThread = new Thread(pRunnable, "ScThread-" + vCount.incrementAndGet());
              vThread.setDaemon(true);
              return vThread;
            }
          });
          sThreadProvider = vProvider;
        }
      }
    }
    return vProvider;
  }
}
