/*
 * Tracks which uris of one workspace changed since a sequence number. It reads the history object
 * the workspace had when the watcher was built. Counting changes does not move that sequence;
 * fetching a set of changes moves it once all pending changes fit.
 */
package com.velvevo.m.bdp.item.fs;

import com.velvevo.m.bdp.item.UriEventType;

import eu.velvevo.wsp.repos.IWspWatcher;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Watcher of the changes of a workspace of a file repository: reads its history. */
public class WspWatcher implements IWspWatcher {

  protected HRepositoryFsBase fRepository;
  protected String fWspCode;
  protected HWorkspaceFs.WspHistory fHistory;
  protected long fLastSeq;

  public WspWatcher(HRepositoryFsBase pRepository, String pWspCode) {
    fRepository = pRepository;
    fWspCode = pWspCode;
    HWorkspaceFs vWsp = (HWorkspaceFs) pRepository.getWsp(pWspCode, true);
    if (vWsp != null) {
      fHistory = vWsp.fWspHistory;
      fLastSeq = fHistory.getLastSeq();
    }
  }

  @Override
  public String getWspCd() {
    return fWspCode;
  }

  /** The distinct uris changed since fLastSeq by others than pClientId (last event of each). */
  protected Map<String, UriEventType> xNewUpdts(int pClientId, int pMax) throws OutOfWatchException {
    HWorkspaceFs vWsp = (HWorkspaceFs) fRepository.getWsp(fWspCode, false);
    // If the workspace is gone or has a new history object, it was renewed after construction. If
    // listSince returns false, the history can no longer reach back to fLastSeq.
    if (vWsp == null || vWsp.fWspHistory != fHistory) throw OUTOFWATCH_WSPRENEWED;
    Map<String, UriEventType> vResult = new LinkedHashMap<>();
    if (!fHistory.listSince(fLastSeq, pClientId, vResult, pMax)) throw OUTOFWATCH_CONNLOST;
    return vResult;
  }

  @Override
  public int countNewUpdts(int pMax, int pClientId) throws OutOfWatchException {
    return xNewUpdts(pClientId, pMax).size();
  }

  @Override
  public IDistinctUpdtIterator getNewDistinctUpdtSet(int pClientId, int pMax) throws OutOfWatchException {
    // The sequence is read before listing, so changes that arrive during the call are seen next
    // time.
    long vSeq = fHistory != null ? fHistory.getLastSeq() : fLastSeq;
    // One more than pMax is requested. With pMax 10 and 11 results, the last is dropped and
    // fLastSeq stays, so the next call lists from the same point; with 10 or fewer, fLastSeq moves
    // to vSeq.
    List<Map.Entry<String, UriEventType>> vUpdts = new ArrayList<>(xNewUpdts(pClientId, pMax + 1).entrySet());
    if (vUpdts.size() <= pMax) fLastSeq = vSeq;
    else vUpdts.remove(pMax);
    return new IDistinctUpdtIterator() {
      int fIdx = -1;

      @Override
      public boolean nextUpdt() {
        return ++fIdx < vUpdts.size();
      }

      @Override
      public String getUri() {
        return vUpdts.get(fIdx).getKey();
      }

      @Override
      public UriEventType getEventType() {
        return vUpdts.get(fIdx).getValue();
      }
    };
  }
}
