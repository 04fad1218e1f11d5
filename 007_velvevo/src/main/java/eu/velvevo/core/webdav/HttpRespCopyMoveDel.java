package eu.velvevo.core.webdav;

import eu.velvevo.commons.syntax.xml.IXmlWriter;

import java.util.ArrayList;
import java.util.List;

/**
 * Gestion d'une réponse WebDav multi-status pour les ordres Copy, Move et Delete. Structure de la réponse :<br>
 * <ul>
 * <li>Response<br>
 * Liste les réponses de la requête.
 * <ul>
 * <li>1 href : A un href str donné, avec le status
 * <li>n href : A la suite les uns des autres, avec le status
 * </ul>
 * <li>Status : status de la réponse
 * <li>Error-->Description
 * </ul>
 *
 */
public class HttpRespCopyMoveDel extends HttpRespMultiStatus {

  /** Liste des réponses présentes dans la réponse Multi status de la requête */
  protected java.util.ArrayList fResponses = null;
  protected String fUrlPrefix = null;

  /**
   * One response entry; the href is kept as a single String until a second one is added, then as a
   * List.
   */
  public class CopyMoveDelResponse {

    /** Href (String) ou liste des hrefs (si plusieurs) pour une réponse Multi status */
    protected Object fHref = null;
    /** status de la réponse */
    protected int fStatus = 0;
    /** Description ds error (facultatif) */
    protected String fDesc = null;

    public CopyMoveDelResponse() {
    }

    public CopyMoveDelResponse(String pHRef, int pStatus) {
      fHref = pHRef;
      fStatus = pStatus;
    }

    public int getRespStatus() {
      return fStatus;
    }

    public int countHRef() {
      // 0 with no href, 1 for a String, otherwise the list size.
      return fHref == null ? 0 : fHref instanceof String ? 1 : ((List) fHref).size();
    }

    public String getFirstHRef() {
      return fHref == null ? null : fHref instanceof String ? (String) fHref : (String) ((List) fHref).get(0);
    }

    public List getListHRef() {
      // Null when there is a single href or none.
      return fHref == null ? null : fHref instanceof List ? (List) fHref : null;
    }

    public String getDescription() {
      return fDesc;
    }

    public void setRespStatus(int pStatus) {
      fStatus = pStatus;
    }

    public void setDescription(String pDesc) {
      fDesc = pDesc;
    }

    /**
     * Upgrades the String to a two-element list on the second call, keeping insertion order.
     */
    public void addHref(String pHRef) {
      if (fHref == null) {
        fHref = pHRef;
      } else if (fHref instanceof List) {
        ((List) fHref).add(pHRef);
      } else {
        ArrayList vList = new ArrayList();
        vList.add(fHref);
        vList.add(pHRef);
        fHref = vList;
      }
    }
  }

  public HttpRespCopyMoveDel() {
  }

  /**
   * Preallocates the list with the expected number of entries.
   */
  public HttpRespCopyMoveDel(int pNbResponses) {
    fResponses = new ArrayList(pNbResponses);
  }

  public int countResponses() {
    return (fResponses == null) ? 0 : fResponses.size();
  }

  
  public List getResponses() {
    return fResponses;
  }
  
  public String getUrlPrefix() {
    return fUrlPrefix;
  }

  public void setUrlPrefix(String pUrlPrefix) {
    fUrlPrefix = pUrlPrefix;
  }

  public void addResponse(CopyMoveDelResponse pResp) {
    if (fResponses == null)
      fResponses = new ArrayList();
    fResponses.add(pResp);
  }

  @Override
  public void xWriteResponses(IXmlWriter pWriter) throws Exception {
    // Expects at least one response added; the list is created lazily.
    for (int i = 0; i < fResponses.size(); i++) {
      CopyMoveDelResponse vResponse = (CopyMoveDelResponse) fResponses.get(i);
      pWriter.writeOpenTag("response");
      // The URL prefix, when set, is written before each href.
      if (vResponse.countHRef() == 1) {
        if(fUrlPrefix!=null) {
          pWriter.writeOpenTag("href");
          pWriter.writeText(fUrlPrefix); // Texte écrit tel quel. L'écrivain DOIT rendre le chemin propre pour l'URI
          pWriter.writeText(vResponse.getFirstHRef()); // Texte écrit tel quel. L'écrivain DOIT rendre le chemin propre pour l'URI
          pWriter.writeCloseTag("href");
        } else {
          pWriter.writeTag("href", vResponse.getFirstHRef());
        }
      } else {
        // Reached with zero hrefs too, when getListHRef returns null.
        List vList = vResponse.getListHRef();
        for (int j = 0; j < vList.size(); j++) {
          if(fUrlPrefix!=null) {
            pWriter.writeOpenTag("href");
            pWriter.writeText(fUrlPrefix); // Texte écrit tel quel. L'écrivain DOIT rendre le chemin propre pour l'URI (exemple : jcr avec caractères spéciaux dasn le chemin)
            pWriter.writeText((String)vList.get(j)); // Texte écrit tel quel. L'écrivain DOIT rendre le chemin propre pour l'URI
            pWriter.writeCloseTag("href");
          } else {
            pWriter.writeTag("href", (String) vList.get(j));
          }
        }
      }
      pWriter.writeTag("status", WebdavConstant.getStatusText(vResponse.getRespStatus()));
      String vDesc = vResponse.getDescription();
      if (vDesc != null)
        pWriter.writeTag("responsedescription", vDesc);
      pWriter.writeCloseTag("response");
    }
  }
}
