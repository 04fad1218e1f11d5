package eu.velvevo.wsp.service.comment;

import com.velvevo.m.bdp.item.IHWorkspace;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.ids.SrcFeatureIds;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The recent comment actions, by workspace code and document refUri, shared by the dialogs of a
 * service: a client gives the time stamp of its last answer and gets the actions made since. The
 * list of a document is also the lock of its reads and writes. Actions older than
 * {@link #RETENTION_MS} are dropped (a client with an older time stamp gets them all again).
 */
public class CommentActionsStack {

  /** How long actions are kept. */
  public static final long RETENTION_MS = 3600 * 1000L;

  /** Clean-ups of a workspace are at least this far apart. */
  public static final long CLEANUP_PERIOD_MS = 60 * 1000L;

  /** The actions on the comments of one document. */
  public static class CommentActionList extends ArrayList<CommentAction> {

    protected boolean fToBeUpdated;

    /** true once comments of the document have been written through the list (kept by the clean-ups). */
    public boolean isToBeUpdated() {
      return fToBeUpdated;
    }

    public void setToBeUpdated(boolean pToBeUpdated) {
      fToBeUpdated = pToBeUpdated;
    }
  }

  /**
   * The workspace last recorded under each code, so that a new one under the same code is noticed.
   */
  protected final Map<String, IHWorkspace> fWorkspaces = new HashMap<>();

  /**
   * Workspace code, then document refUri, then its actions.
   */
  protected final Map<String, Map<String, CommentActionList>> fTables = new HashMap<>();

  /**
   * Time of the last clean-up of each workspace code.
   */
  protected final Map<String, Long> fLastCleanUps = new HashMap<>();

  /** Records the workspace pWsp; when another one was known under this code, its actions are dropped. */
  public synchronized void addWorkspace(String pWsp, IHWorkspace pWorkspace) {
    // A null workspace changes nothing, and the actions are kept.
    if (pWorkspace == null) return;
    IHWorkspace vPrevious = fWorkspaces.put(pWsp, pWorkspace);
    // Recording the same instance again keeps its actions.
    if (vPrevious != null && vPrevious != pWorkspace) fTables.remove(pWsp);
  }

  /**
   * At most every {@link #CLEANUP_PERIOD_MS}, drops the actions of the workspace older than
   * {@link #RETENTION_MS}, and the lists left empty that nothing was written through; pSrcNodes,
   * the documents of the current request, keep their lists.
   */
  public void regularCleanUp(String pWsp, List<ISrcNode> pSrcNodes) {
    long vNow = System.currentTimeMillis();
    Map<String, CommentActionList> vTable;
    // Only the period check and the copy hold the stack lock, so other documents are not blocked
    // during the clean-up.
    synchronized (this) {
      Long vLast = fLastCleanUps.get(pWsp);
      // E.g. a clean-up at t=0 ms: a call at t=30 000 returns at once, one at t=60 000 runs.
      if (vLast != null && vNow - vLast < CLEANUP_PERIOD_MS) return;
      // Recorded before the work, so concurrent callers return at once.
      fLastCleanUps.put(pWsp, vNow);
      vTable = fTables.get(pWsp);
      if (vTable == null) return;
      // A copy: the live table may get new lists while this one is walked.
      vTable = new HashMap<>(vTable);
    }
    List<String> vKept = new ArrayList<>();
    // Null nodes are skipped.
    if (pSrcNodes != null) for (ISrcNode vNode : pSrcNodes) if (vNode != null) vKept.add(SrcFeatureIds.getRefUri(vNode));
    for (Map.Entry<String, CommentActionList> vEntry : vTable.entrySet()) {
      CommentActionList vCAL = vEntry.getValue();
      boolean vEmpty;
      // Each list is held alone, as its readers and writers hold it.
      synchronized (vCAL) {
        for (Iterator<CommentAction> vIt = vCAL.iterator(); vIt.hasNext(); )
          if (vNow - vIt.next().fTime > RETENTION_MS) vIt.remove();
        vEmpty = vCAL.isEmpty() && !vCAL.isToBeUpdated();
      }
      if (vEmpty && !vKept.contains(vEntry.getKey())) {
        synchronized (this) {
          Map<String, CommentActionList> vLive = fTables.get(pWsp);
          // Removes the entry only if the live table still maps the key to this same list.
          if (vLive != null) vLive.remove(vEntry.getKey(), vCAL);
        }
      }
    }
  }

  /** The list of the document pRefUri of pWsp before a full read of its comments, created if none. */
  public CommentActionList initTables(String pWsp, String pRefUri) {
    // Same as getCommentActionList.
    return getCommentActionList(pWsp, pRefUri);
  }

  /** The list of the document pRefUri of pWsp, created if none. */
  public synchronized CommentActionList getCommentActionList(String pWsp, String pRefUri) {
    // Creates the workspace table and the document list as needed, under the stack lock.
    return fTables.computeIfAbsent(pWsp, k -> new HashMap<>()).computeIfAbsent(pRefUri, k -> new CommentActionList());
  }

  /** A new list of the actions of pCAL made at or after pTimeStamp (to be called holding pCAL). */
  public CommentActionList getCommentActionSinceTimeStamp(CommentActionList pCAL, long pTimeStamp) {
    // A copy, usable once pCAL is released.
    CommentActionList vResult = new CommentActionList();
    for (CommentAction vCA : pCAL)
      if (vCA.fTime >= pTimeStamp) vResult.add(vCA);
    return vResult;
  }

  /**
   * The actions of pCAL made since pTimeStamp, before an action at pOripath; null when one of them
   * removed the thread pOripath points at (the client's view of it is out of date).
   */
  public CommentActionList trackOripathEvolutions(CommentActionList pCAL, long pTimeStamp, OriPath pOripath) {
    // Only deletes of a whole thread (order -1) at the same relative path void the request.
    // Deleting one comment does not.
    CommentActionList vResult = getCommentActionSinceTimeStamp(pCAL, pTimeStamp);
    for (CommentAction vCA : vResult)
      if (vCA.fAction == 2 && vCA.getOripath().getRelativeCommentOrder() == -1
          && vCA.getOripath().getRelativePathAsString().equals(pOripath.getRelativePathAsString())) return null;
    return vResult;
  }

  /** Records pCA in pCAL (to be called holding pCAL). */
  public void addCommentAction(CommentActionList pCAL, CommentAction pCA) {
    // Takes no lock itself.
    pCAL.add(pCA);
  }
}
