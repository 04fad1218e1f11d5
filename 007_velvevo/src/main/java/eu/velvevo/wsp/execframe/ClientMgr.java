package eu.velvevo.wsp.execframe;

import java.util.ArrayList;

/**
 * Trace les différentes versions que les clients ont pu visiter dans un écosystème fait d'un ensemble de Wsps.
 */
public class ClientMgr {

  /**
   * L'identifiant du service dont on va donner les versions lors de la réponse http
   */
  protected String   fCodeServiceRepos = "repos";

  /**
   * Portion unique de clientId.
   */
  protected String   fProcessId        = Long.toString(System.currentTimeMillis() - 1154383200000L, 36) + ".";
  /**
   * Ids start at 1 and are never reused. The universal id is fProcessId followed by this number.
   */
  protected int      fNextFreeClientId = 1;

  /**
   * 3 minutes, which is 180000 ms. This is both the idle timeout and the minimum interval between
   * cleanups.
   */
  public static long sTimeOut          = 1000 * 60 * 3;

  /**
   * Temps à partir duquel on relance le watchdog pour tuer les clients qui ne sont pas revenus dans le délai sTimeOut
   */
  protected long     fNextCleanup      = System.currentTimeMillis() + sTimeOut;

  protected ArrayList fClients          = new ArrayList();

  /**
   * Returns null for an unknown client, including one purged during this call. Purging takes two
   * passes: an idle client is first marked, then removed at a later cleanup if still unused.
   * setLastUse clears the mark, so removal needs at least two timeouts of inactivity.
   */
  public synchronized Client getClient(String pUniversalId) {
    // Sert à vidanger la liste des clients dont la connexion n'a pas été réutilisé depuis un délai max.
    Client vClient = null;
    int vLen = fClients.size();
    {
      long vNow = System.currentTimeMillis();
      // Nettoyage des clients expirés.
      int i = 0;
      Client vCl;
      if(vNow > fNextCleanup) {
        long vTimeOut = vNow - sTimeOut;
        // On vidange la liste et on cherche le client.
        while(i < vLen) {
          vCl = (Client)fClients.get(i);
          if(vTimeOut > vCl.fLastUse) {
            if(vCl.fMarkDeletable) {
              // No i++ here, because the removal shifts the next client to index i.
              fClients.remove(i);
              vLen--;
              continue;
            }
            vCl.fMarkDeletable = true;
          }
          i++;
          // Recherche du client
          if(vCl.fUniversalId.equals(pUniversalId)) {
            vClient = vCl;
            vClient.setLastUse(vNow);
            break;
          }
        }
        // déjà recherché, on continue en vidangeant (on n'oubliera pas de remettre à jour le nextcleanup)
        while(i < vLen) {
          vCl = (Client)fClients.get(i);
          if(vTimeOut > vCl.fLastUse) {
            if(vCl.fMarkDeletable) {
              fClients.remove(i);
              vLen--;
              continue;
            }
            vCl.fMarkDeletable = true;
          }
          i++;
        }
        fNextCleanup = vNow + sTimeOut;
      } else {
        // Normal, nous cherchons le client dans la liste, on remet à jour la date s'il est trouvé.
        for(i = 0; i < vLen; i++) {
          vCl = (Client)fClients.get(i);
          // Recherche du client
          if(vCl.fUniversalId.equals(pUniversalId)) {
            vClient = vCl;
            vClient.setLastUse(vNow);
            break;
          }
        }
      }
    }
    return vClient;
  }

  public synchronized Client createNewClient() {
    int vId = fNextFreeClientId++;
    String vUniversalId = fProcessId + vId;
    Client vClient = new Client(vId, vUniversalId);
    fClients.add(vClient);
    return vClient;
  }

  public String getCodeServiceRepos() {
    return fCodeServiceRepos;
  }

}
