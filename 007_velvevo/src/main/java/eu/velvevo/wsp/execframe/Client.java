package eu.velvevo.wsp.execframe;

import eu.velvevo.commons.syntax.json.IJsonSerializer;
import eu.velvevo.commons.syntax.json.JsonSerializer;
import eu.velvevo.core.execframe.IExecFrame;
import eu.velvevo.wsp.repos.IRepository;
import eu.velvevo.wsp.repos.IRepositoryHandler;
import eu.velvevo.wsp.repos.IWspWatcher;

import java.util.ArrayList;
import java.util.StringTokenizer;

/**
 * Détermine l'état de connexion d'un client vis à vis d'un ensemble de wsp.
 * Quelle était la version à laquelle le client avait accès et quelle est la dernière version que l'on peut lui communiquer.
 *
 */
public class Client {

  /**
   * Identifiant interne (entier)
   */
  protected int            fId             = -1;

  /**
   * Identifiant public (donné au client qui le laisse où il veut)
   */
  protected String         fUniversalId    = null;

  /**
   * Afin de pouvoir nettoyer les clients qui ne reviennent pas, on garde un timer pour chaque client On le rafraichit à chaque utilisation
   */
  protected long           fLastUse;

  /**
   * Pour le nettoyage, on peux marquer le client comme pouvant être effacé, le client sera effacé au prochain cleanup s'il n'a pas été réutilisé.
   */
  protected boolean        fMarkDeletable;

  /**
   * Watchers sur les wsps pour ce client.
   */
  protected ArrayList<IWspWatcher> fWspWatcherList    = new ArrayList<>(6);

  /**
   * Spare list, swapped with fWspWatcherList at the end of each fill call so no new list is
   * allocated; it is always cleared when swapped out, so it is empty between calls.
   */
  protected ArrayList<IWspWatcher> fNewWspWatcherList = new ArrayList<>(6);

  public Client(int pId, String pUniversalId) {
    fId = pId;
    fUniversalId = pUniversalId;
    setLastUse(System.currentTimeMillis());
  }

  public int getClientId() {
    return fId;
  }

  public String getClientUniversalId() {
    return fUniversalId;
  }

  /**
   * Appends one JSON object of new update events per listed wsp to pResult, within about
   * pStopOnSize characters. A wsp seen for the first time only gets a watcher and reports nothing
   * until the next call. Watchers for wsps no longer listed are dropped. An empty or null list
   * drops every watcher and writes nothing.
   */
  public synchronized void fillUriEvents(IExecFrame pExecFrame, String pListWsps, ClientMgr pClientMgr, StringBuilder pResult, int pStopOnSize) throws Exception {
    if(pListWsps == null || pListWsps.length() == 0) {
      fWspWatcherList.clear();
    } else {
      IJsonSerializer vJsSer = null;
      StringTokenizer vTok = new StringTokenizer(pListWsps, ",");
      ArrayList vNewWspWatcherList = fNewWspWatcherList;
      // Absolute limit in pResult. For example, a starting length of 0 and pStopOnSize 1024 give
      // 1024.
      int vStopAppend = pResult.length() + pStopOnSize;
      boolean vOverflow = false;
      try {
        IRepository vRepos = null;
        while(vTok.hasMoreTokens()) {
          String vCdWsp = vTok.nextToken();
          IWspWatcher vWspWatcher = xGetWspWatcher(vCdWsp);
          if(vWspWatcher != null) {
            // Pas encore atteint la taille max de la réponse, on continue
            if(!vOverflow) {
              int vWspOffset = pResult.length();
              try {
                // For example, 1024 characters left gives 1024 / 80 = 12 entries. Once the limit
                // is passed, the result is 0.
                int vMaxEntries = Math.max(0, (vStopAppend - pResult.length()) / 80); // On s'autorise 80 octets en moyenne par clé/valeur.
                // Asking for one more than the maximum is enough to tell whether the wsp exceeds
                // the budget, without counting everything.
                int vCountEntries = vWspWatcher.countNewUpdts(vMaxEntries + 1, fId);
                // A wsp whose count exceeds the budget writes no entries at all; it is only
                // reported through the "*" flag below.
                if(vCountEntries > 0 && vCountEntries <= vMaxEntries) {
                  if(vJsSer == null) {
                    vJsSer = new JsonSerializer(pResult, true).startObject();
                    // The opening brace belongs to the whole answer: a rewind keeps it.
                    vWspOffset = pResult.length();
                  }
                  IWspWatcher.IDistinctUpdtIterator vIt = vWspWatcher.getNewDistinctUpdtSet(fId, vMaxEntries);
                  vJsSer.key(vCdWsp).valStringStart();
                  boolean vFirst = true;
                  while(vIt.nextUpdt()) {
                    if(vFirst) {
                      vFirst = false;
                    } else {
                      vJsSer.valStringPush(";");
                    }
                    vJsSer.valStringPush(vIt.getUri());
                    vJsSer.valStringPush(";");
                    vJsSer.valStringPush(vIt.getEventType().getEvt());
                    // The check comes after the append, so the limit can be exceeded by the last
                    // entry written.
                    if(pResult.length() > vStopAppend) {
                      break;
                    }
                  }
                  vJsSer.valStringEnd();
                }
                // Si un wsp contient tous les événements qui le concerne(overflow) on s'arrête
                if(vCountEntries > vMaxEntries || pResult.length() > vStopAppend) {
                  // Si déjà atteint la taille max de la réponse, on stoppe pour tous les autres wsp.
                  if(vJsSer == null) {
                    vJsSer = new JsonSerializer(pResult, true).startObject();
                  }
                  // "*" tells the client the answer is incomplete. Later wsps are still kept in
                  // the new watcher list, but they are not reported.
                  vJsSer.key("*").valBoolean(true);
                  vOverflow = true;
                }
  
              } catch(IWspWatcher.OutOfWatchException e) {
                // vWspOffset was taken before anything was written for this wsp, so rewinding
                // drops only this wsp's partial output.
                if(vJsSer == null) {
                  // Pas émis encore, on commence.
                  vJsSer = new JsonSerializer(pResult, true).startObject();
                } else {
                  // Déjà émis, on revient au début de l'objet.
                  pResult.setLength(vWspOffset);
                }
                vJsSer.key(vCdWsp);
                vJsSer.startObject().key(HttpRequestConnectorUiMoz.OUTOFWATCH);
                vJsSer.valString(e == IWspWatcher.OUTOFWATCH_CONNLOST ? HttpRequestConnectorUiMoz.OUTOFWATCH_CONNRENEWED : HttpRequestConnectorUiMoz.OUTOFWATCH_WSPRENEWED);
                vJsSer.endObject();
              }
            }
          } else {
            // Si les clients est nouveau dans l'historique des wsps, on l'ajoute et on crée un historique d'événements qu'il a le droit de regarder.
            if(vRepos == null) {
              // Looked up lazily, and at most once per call, only when an unwatched wsp appears.
              vRepos = ((IRepositoryHandler)pExecFrame.getUniverse().getService(pClientMgr.getCodeServiceRepos())).getRepository();
            }
            vWspWatcher = vRepos.createWspWatcher(vCdWsp);
          }
          // The new list follows the order of the request. Lookups in xGetWspWatcher still search
          // the previous list.
          vNewWspWatcherList.add(vWspWatcher);
        }
      } finally {
        // Done in finally so that the watchers gathered so far become current even if the loop
        // throws. The old list is cleared and kept as the spare.
        fNewWspWatcherList = fWspWatcherList;
        fNewWspWatcherList.clear();
        fWspWatcherList = vNewWspWatcherList;
        if(vJsSer != null) {
          // The object is closed only if something was opened, so a call with nothing to report
          // leaves pResult unchanged.
          vJsSer.endObject();
        }
      }
    }
  }

  /**
   * Used when the client id was unknown. Every listed wsp is reported as wspRenewed and gets a
   * fresh watcher, with no size limit.
   */
  public synchronized void fillUriEventsForRenewedId(IExecFrame pExecFrame, String pListWsps, ClientMgr pClientMgr, StringBuilder pResult) throws Exception {
    if(pListWsps == null || pListWsps.length() == 0) {
      fWspWatcherList.clear();
    } else {
      IJsonSerializer vJsSer = null;
      StringTokenizer vTok = new StringTokenizer(pListWsps, ",");
      ArrayList vNewWspWatcherList = fNewWspWatcherList;
      try {
        IRepository vRepos = ((IRepositoryHandler)pExecFrame.getUniverse().getService(pClientMgr.getCodeServiceRepos())).getRepository();
        while(vTok.hasMoreTokens()) {
          String vCdWsp = vTok.nextToken();
          if(vJsSer == null) {
            vJsSer = new JsonSerializer(pResult).startObject();
          }
          vJsSer.key(vCdWsp);
          vJsSer.startObject().key(HttpRequestConnectorUiMoz.OUTOFWATCH);
          vJsSer.valString(HttpRequestConnectorUiMoz.OUTOFWATCH_WSPRENEWED);
          vJsSer.endObject();
          // Si les clients est nouveau dans l'historique des Wsps, on l'ajoute et on crée un historique d'événements qu'il a le droit de regarder,
          IWspWatcher vWspWatcher = vRepos.createWspWatcher(vCdWsp);
          vNewWspWatcherList.add(vWspWatcher);
        }
      } finally {
        fNewWspWatcherList = fWspWatcherList;
        fNewWspWatcherList.clear();
        fWspWatcherList = vNewWspWatcherList;
        if(vJsSer != null) {
          vJsSer.endObject();
        }
      }
    }
  }

  /**
   * Linear search by wsp code in the current list; returns null if the wsp is not watched.
   */
  protected IWspWatcher xGetWspWatcher(String pCdWsp) {
    for(int i = 0; i < fWspWatcherList.size(); i++) {
      IWspWatcher vWatcher = fWspWatcherList.get(i);
      if(vWatcher.getWspCd().equals(pCdWsp)) {
        return vWatcher;
      }
    }
    return null;
  }

  protected void xWriteEntry(StringBuffer pBuf, IWspWatcher.IDistinctUpdtIterator pIt) {
    if(pBuf.length() != 0) {
      pBuf.append(';');
    }
    pBuf.append(pIt.getUri());
  }

  /**
   * Met à jour la date de dernière utilisation du client et annule son marquage pour effacement.
   */
  public void setLastUse(long lastUse) {
    fLastUse = lastUse;
    fMarkDeletable = false;
  }
}
