package eu.velvevo.commons.log;

import eu.velvevo.commons.log.ILogMsg.LogType;
import eu.velvevo.commons.util.lang.ScException;
import eu.velvevo.commons.util.lang.TunneledException;

import java.io.Closeable;
import java.io.Flushable;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Log manager.
 * <p>
 * Messages are published to the subscribed outputs (subscribeAsString). Exceptions get their
 * messages here: addMessage attaches a message to an exception while it goes up the stack, and
 * getMessage / publishException / removeException end its journey. The message of an exception is
 * the chain: messages added to it (latest first), its own text, then the messages of its cause.
 * A TunneledException adds no text of its own.
 * </p>
 * Texts are formatted with String.format only when arguments are given.
 */
public class LogMgr {

  /**
   * Bound of the cause chains walked, against cycles.
   */
  protected static final int MAX_DEPTH = 100;

  /**
   * Messages attached to exceptions not yet consumed. Weak keys: an exception dropped without
   * getMessage or removeException does not stay here.
   */
  protected static final Map<Throwable, ExcEntry> sExceptions = Collections.synchronizedMap(new WeakHashMap<>());

  /**
   * Copy-on-write, so the isEmpty check in publishMessage needs no lock. Changes also lock the
   * list, so that the duplicate check and the add form one step.
   */
  protected static final List<StringSubscriber> sSubscribers = new CopyOnWriteArrayList<>();

  /**
   * SimpleDateFormat is not thread-safe: every use locks it.
   */
  protected static final SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

  /**
   * Messages attached to one exception.
   */
  protected static class ExcEntry {
    /**
     * Last added message; older ones follow through the parent links. A null type there means
     * "same type as the message below".
     */
    LogMsg fTop;

    /**
     * Message given by addMessage(e, ILogMsg): it explains the exception in place of its cause.
     */
    ILogMsg fCauseMsg;
  }

  /**
   * An output receiving the published messages as text.
   */
  protected static class StringSubscriber {
    final Appendable fOut;
    final boolean fClose;

    StringSubscriber(Appendable pOut, boolean pClose) {
      fOut = pOut;
      fClose = pClose;
    }
  }

  /* --- Subscriptions --- */

  /**
   * Publishes the messages to pOut, one text block per message (for example System.out or a
   * Writer). pClose tells whether LogMgr may close pOut when it is unsubscribed (false for
   * System.out).
   */
  public static void subscribeAsString(Appendable pOut, boolean pClose) {
    // Outputs are compared by identity. An output already subscribed is not added twice and keeps
    // its first pClose.
    if (pOut == null) return;
    synchronized (sSubscribers) {
      for (StringSubscriber vSub : sSubscribers) {
        if (vSub.fOut == pOut) return;
      }
      sSubscribers.add(new StringSubscriber(pOut, pClose));
    }
  }

  /**
   * Stops publishing to pOut. It is closed when pClose is true and it was subscribed with pClose
   * true.
   */
  public static void unsubscribeAsString(Appendable pOut, boolean pClose) {
    synchronized (sSubscribers) {
      for (StringSubscriber vSub : sSubscribers) {
        if (vSub.fOut == pOut) {
          sSubscribers.remove(vSub);
          // The output is closed only when both this call and its subscription allow it (xClose
          // checks fClose).
          if (pClose) xClose(vSub);
          return;
        }
      }
    }
  }

  /**
   * Stops publishing to any output. When pClose is true, the outputs subscribed with pClose true
   * are closed.
   */
  public static void unsubscribeAll(boolean pClose) {
    synchronized (sSubscribers) {
      List<StringSubscriber> vSubs = new ArrayList<>(sSubscribers);
      sSubscribers.clear();
      if (pClose) {
        // The list is cleared before the outputs are closed, so no publication reaches a closed
        // output.
        for (StringSubscriber vSub : vSubs) xClose(vSub);
      }
    }
  }

  protected static void xClose(StringSubscriber pSub) {
    if (pSub.fClose && pSub.fOut instanceof Closeable) {
      try {
        ((Closeable) pSub.fOut).close();
      } catch (Exception e) {
        // nothing to do with a failing log output
      }
    }
  }

  /* --- Publication --- */

  /**
   * Sends pMsg and its parents to every subscribed output, after a line giving the date and the
   * thread.
   */
  public static void publishMessage(ILogMsg pMsg) {
    // Without subscribers, nothing is formatted.
    if (pMsg == null || sSubscribers.isEmpty()) return;
    String vText;
    synchronized (sDateFormat) {
      vText = sDateFormat.format(new Date());
    }
    vText = vText + " [" + Thread.currentThread().getName() + "] " + pMsg.readAsTextFormat(true) + System.lineSeparator();
    synchronized (sSubscribers) {
      for (StringSubscriber vSub : sSubscribers) {
        try {
          vSub.fOut.append(vText);
          // Flushed after each message, so buffered outputs show it at once.
          if (vSub.fOut instanceof Flushable) ((Flushable) vSub.fOut).flush();
        } catch (Exception e) {
          // a failing output does not prevent the others
        }
      }
    }
  }

  /**
   * Publishes an Info message.
   */
  public static void publishTrace(String pMessage, Object... pArgs) {
    publishTrace(pMessage, LogType.Info, pArgs);
  }

  /**
   * Publishes a message of type pType (Info when null).
   */
  public static void publishTrace(String pMessage, LogType pType, Object... pArgs) {
    publishMessage(new LogMsg(pMessage, pType != null ? pType : LogType.Info, pArgs));
  }

  /**
   * Publishes the message of pException, then forgets the exception.
   */
  public static void publishException(Throwable pException) {
    publishException(pException, null, (LogType) null);
  }

  /**
   * Adds pMessage to pException, publishes its message, then forgets the exception.
   */
  public static void publishException(Throwable pException, String pMessage, Object... pArgs) {
    publishException(pException, pMessage, (LogType) null, pArgs);
  }

  /**
   * Adds pMessage (of type pType) to pException, publishes its message, then forgets the exception.
   * A null pException publishes pMessage as publishException(String...) does.
   */
  public static void publishException(Throwable pException, String pMessage, LogType pType, Object... pArgs) {
    if (pException == null) {
      publishException(pMessage, pType, pArgs);
      return;
    }
    // A null pMessage publishes the exception's message with nothing added.
    if (pMessage != null) addMessage(pException, pMessage, pType, pArgs);
    publishMessage(getMessage(pException));
  }

  /**
   * Publishes an error message with the java stack of the caller.
   */
  public static void publishException(String pMessage, Object... pArgs) {
    publishException(pMessage, (LogType) null, pArgs);
  }

  /**
   * Publishes a message of type pType (Error when null) with the java stack of the caller.
   */
  public static void publishException(String pMessage, LogType pType, Object... pArgs) {
    // The exception is built inside LogMgr, so its stack starts with LogMgr frames, which
    // xStackText leaves out.
    publishMessage(getMessage(newException(pMessage, pType, pArgs)));
  }

  /* --- Exceptions --- */

  /**
   * Exception carrying an error message.
   */
  public static ScException newException(String pMessage, Object... pArgs) {
    return newException(pMessage, (LogType) null, pArgs);
  }

  /**
   * Exception carrying a message of type pType (Error when null).
   */
  public static ScException newException(String pMessage, LogType pType, Object... pArgs) {
    return new ScException(new LogMsg(pMessage, pType, pArgs));
  }

  /**
   * Exception carrying pMsg (and its parents).
   */
  public static ScException newException(ILogMsg pMsg) {
    return new ScException(pMsg);
  }

  /**
   * Exception carrying an error message and caused by pException: its message is pMessage followed
   * by the message of pException.
   */
  public static ScException wrapMessage(Throwable pException, String pMessage, Object... pArgs) {
    return new ScException(new LogMsg(pMessage, LogType.Error, pArgs), pException);
  }

  /**
   * Attaches a message to pException, on top of its previous ones, and returns pException. Without
   * type, the message has the type of the message below it.
   */
  public static <T extends Throwable> T addMessage(T pException, String pMessage, Object... pArgs) {
    return addMessage(pException, pMessage, (LogType) null, pArgs);
  }

  /**
   * Attaches a message of type pType to pException, on top of its previous ones, and returns
   * pException. A null pType means the type of the message below.
   */
  public static <T extends Throwable> T addMessage(T pException, String pMessage, LogType pType, Object... pArgs) {
    if (pException == null) return null;
    LogMsg vMsg = new LogMsg(pMessage, pType, pArgs);
    // Set back to pType after construction: the constructor turns null into Error, while null here
    // means "type of the message below", resolved by peekMessage.
    vMsg.fMsgType = pType;
    synchronized (sExceptions) {
      ExcEntry vEntry = sExceptions.get(pException);
      if (vEntry == null) {
        vEntry = new ExcEntry();
        sExceptions.put(pException, vEntry);
      }
      // Pushed on top: the previous top becomes the parent. Readers copy these messages before
      // relinking, so the stored links stay as set here.
      vMsg.setParentMsg(vEntry.fTop);
      vEntry.fTop = vMsg;
    }
    return pException;
  }

  /**
   * Attaches pMsg to pException as the explanation of its failure: it replaces the message of the
   * cause of pException (typically pMsg is the message of that cause, taken by getMessage).
   * Returns pException.
   */
  public static <T extends Throwable> T addMessage(T pException, ILogMsg pMsg) {
    if (pException == null || pMsg == null) return pException;
    synchronized (sExceptions) {
      ExcEntry vEntry = sExceptions.get(pException);
      if (vEntry == null) {
        vEntry = new ExcEntry();
        sExceptions.put(pException, vEntry);
      }
      // A previous cause message is kept below the new one, hooked to the last ancestor of pMsg,
      // which changes pMsg's chain. Giving the same pMsg again changes nothing.
      if (vEntry.fCauseMsg != null && vEntry.fCauseMsg != pMsg) pMsg.getFirstAncestorMsg().setParentMsg(vEntry.fCauseMsg);
      vEntry.fCauseMsg = pMsg;
    }
    return pException;
  }

  /**
   * Message of pException (with its parents), and forgets the exception: its attached messages are
   * removed. Null for a null exception.
   */
  public static ILogMsg getMessage(Throwable pException) {
    // Read before the removal, which drops the attached messages.
    ILogMsg vMsg = peekMessage(pException);
    removeException(pException);
    return vMsg;
  }

  /**
   * Message of pException (with its parents), the exception staying known with its messages.
   */
  public static ILogMsg peekMessage(Throwable pException) {
    if (pException == null) return null;
    List<LogMsg> vChain = new ArrayList<>();
    xBuildChain(pException, vChain, 0);
    // Fallback so that a non-null exception always gets a message.
    if (vChain.isEmpty()) vChain.add(new LogMsg(pException.toString(), LogType.Error));
    // Links and types: a message without type takes the type of the message below it.
    LogType vType = LogType.Error;
    for (int i = vChain.size() - 1; i >= 0; i--) {
      LogMsg vMsg = vChain.get(i);
      if (vMsg.fMsgType == null) vMsg.fMsgType = vType;
      vType = vMsg.fMsgType;
      // The chain holds copies, so relinking them leaves the attached messages untouched.
      vMsg.setParentMsg(i + 1 < vChain.size() ? vChain.get(i + 1) : null);
    }
    return vChain.get(0);
  }

  /**
   * Forgets pException and its causes: their attached messages are dropped. Used when an exception
   * is handled and must not be reported.
   */
  public static void removeException(Throwable pException) {
    Throwable vExc = pException;
    // Bounded by MAX_DEPTH and stopped at a self-cause, so cycles in the causes end.
    for (int i = 0; vExc != null && i < MAX_DEPTH; i++) {
      sExceptions.remove(vExc);
      if (vExc.getCause() == vExc) break;
      vExc = vExc.getCause();
    }
  }

  /**
   * Appends to pChain copies of the messages of pException, from the most general one.
   */
  protected static void xBuildChain(Throwable pException, List<LogMsg> pChain, int pDepth) {
    if (pException == null || pDepth >= MAX_DEPTH) return;
    // fTop and fCauseMsg are written under the map's lock, so they are read under it too.
    ExcEntry vEntry = sExceptions.get(pException);
    LogMsg vTop = null;
    ILogMsg vCauseMsg = null;
    if (vEntry != null) {
      synchronized (sExceptions) {
        vTop = vEntry.fTop;
        vCauseMsg = vEntry.fCauseMsg;
      }
    }
    // Added messages, the last one first.
    for (ILogMsg vMsg = vTop; vMsg != null && pChain.size() < MAX_DEPTH; vMsg = vMsg.getParentMsg()) {
      pChain.add(new LogMsg(vMsg));
    }
    // A self-cause counts as no cause.
    Throwable vCause = pException.getCause() != pException ? pException.getCause() : null;
    // Only the innermost exception (no cause and no cause message) puts its java stack in the
    // chain. A cause message, when present, replaces the cause's own messages.
    boolean vIsRoot = vCause == null && vCauseMsg == null;
    // Own text.
    if (pException instanceof TunneledException) {
      // nothing of its own
      if (vIsRoot) pChain.add(xNewMsg(pException.toString(), pException));
    } else if (pException instanceof ScException && ((ScException) pException).getLogMsg() != null) {
      ILogMsg vOwn = ((ScException) pException).getLogMsg();
      int vFirst = pChain.size();
      xCopyChain(vOwn, pChain);
      LogMsg vLast = pChain.get(pChain.size() - 1);
      // The stack is added only when the own message is alone and has no stack yet.
      if (vIsRoot && pChain.size() - vFirst == 1 && vLast.getStackTrace() == null) vLast.setStackTrace(xStackText(pException));
    } else {
      String vText = pException.getMessage();
      // A text that is null, or just the cause's toString (what Throwable(Throwable) sets), marks
      // a plain wrapper that adds no message.
      boolean vWrapper = vCause != null && (vText == null || vText.equals(vCause.toString()));
      if (!vWrapper) {
        // An ScException with a text uses that text alone. Other exceptions use toString, which
        // adds the class name.
        if (!(pException instanceof ScException) || vText == null) vText = pException.toString();
        pChain.add(xNewMsg(vText, vIsRoot ? pException : null));
      }
    }
    // Then the cause.
    if (vCauseMsg != null) xCopyChain(vCauseMsg, pChain);
    else if (vCause != null) xBuildChain(vCause, pChain, pDepth + 1);
  }

  /**
   * A null pStackOf gives a message without stack.
   */
  protected static LogMsg xNewMsg(String pText, Throwable pStackOf) {
    LogMsg vMsg = new LogMsg(pText, LogType.Error);
    if (pStackOf != null) vMsg.setStackTrace(xStackText(pStackOf));
    return vMsg;
  }

  protected static void xCopyChain(ILogMsg pMsg, List<LogMsg> pChain) {
    for (ILogMsg vMsg = pMsg; vMsg != null && pChain.size() < MAX_DEPTH; vMsg = vMsg.getParentMsg()) {
      pChain.add(new LogMsg(vMsg));
    }
  }

  /**
   * The "at ..." lines of the stack of pException (without its causes).
   */
  protected static String xStackText(Throwable pException) {
    StackTraceElement[] vStack = pException.getStackTrace();
    // An exception without frames gets no stack text.
    if (vStack == null || vStack.length == 0) return null;
    // The frames of LogMgr itself (newException...) are left out.
    int vStart = 0;
    while (vStart < vStack.length - 1 && LogMgr.class.getName().equals(vStack[vStart].getClassName())) vStart++;
    StringWriter vBuf = new StringWriter();
    PrintWriter vOut = new PrintWriter(vBuf);
    // The loop above always keeps at least the last frame. Frames are separated by '\n', with no
    // trailing newline.
    for (int i = vStart; i < vStack.length; i++) {
      if (i > vStart) vOut.print('\n');
      vOut.print("\tat ");
      vOut.print(vStack[i]);
    }
    vOut.flush();
    return vBuf.toString();
  }
}
