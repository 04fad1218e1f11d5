/*
 * Builds the body of a WebDAV multi-status reply for copy, move and delete operations. Callers add
 * CopyMoveDelResponse entries, each carrying hrefs, a status code and an optional description.
 * When HttpRespMultiStatus writes the document, xWriteResponses turns each entry, in insertion
 * order, into a D:response element. That element holds the hrefs, prefixed by fUrlPrefix when set,
 * a D:status line, and a D:responsedescription when one is present.
 */
package eu.velvevo.core.webdav;

import eu.velvevo.commons.syntax.xml.IXmlWriter;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

public class HttpRespCopyMoveDel extends HttpRespMultiStatus {

  /**
   * Holds CopyMoveDelResponse items; stays null until addResponse or the sized constructor creates
   * it.
   */
  protected ArrayList         fResponses     = null;                        // Liste des entrées répertoires renvoyées
  protected String        fUrlPrefix     = null;                        // prefixe à ajouter aux hrefs

  public class CopyMoveDelResponse {

    protected Object        fHref          = null;                        // String ou liste de String!
    protected int           fStatus        = 0;
    protected String        fDesc          = null;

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
      // Counts 0 for no href, 1 for a plain String, otherwise the list size.
      return (fHref == null) ? 0 : (fHref instanceof String) ? 1 : ((List) fHref).size();
    }

    public String getFirstHRef() {
      return (fHref == null) ? null : (fHref instanceof String) ? (String) fHref : (String) ((List) fHref).get(0);
    }

    /**
     * Returns null when a single href is stored as a String, so callers check countHRef first, as
     * xWriteResponses does.
     */
    public List getListHRef() {
      return (fHref == null) ? null : (fHref instanceof List) ? (List) fHref : null;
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
     * A first href is kept as a plain String and promoted to a list on the second: adding a, b, c
     * yields "a", then [a, b], then [a, b, c].
     */
    public void addHref(String pHRef) {
      if (fHref == null) {
        fHref = pHRef;

      } else if (fHref instanceof List) {
        ((List) fHref).add(pHRef);
      } else {
        ArrayList vList = new ArrayList(); // Liste de String
        vList.add(fHref);
        vList.add(pHRef);
        fHref = vList;
      }
    }
  }

  public HttpRespCopyMoveDel() {
  }

  /**
   * Only pre-sizes the list's capacity; it starts empty.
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
    if (fResponses == null) {
      fResponses = new ArrayList();
    }
    fResponses.add(pResp);
  }

  @Override
  public void xWriteResponses(IXmlWriter pWriter, HttpServletRequest pRequest) throws Exception {
    for (int i = 0; i < fResponses.size(); i++) {
      CopyMoveDelResponse vResponse = (CopyMoveDelResponse) fResponses.get(i);
      pWriter.writeOpenTag("D:response");
      // fUrlPrefix, when set, is applied to every href, single or in a list.
      if (vResponse.countHRef() == 1) {
        pWriter.writeTag("D:href", (fUrlPrefix == null) ? vResponse.getFirstHRef() : fUrlPrefix + vResponse.getFirstHRef());
      } else {
        List vList = vResponse.getListHRef();
        for (int j = 0; j < vList.size(); j++) {
          if (fUrlPrefix == null)
            pWriter.writeTag("D:href", (String) vList.get(j));
          else {
            // Prefix and href are written as two text pieces of one element, giving the same
            // content as the concatenation used for a single href.
            pWriter.writeOpenTag("D:href");
            pWriter.writeText(fUrlPrefix);
            pWriter.writeText((String) vList.get(j));
            pWriter.writeCloseTag("D:href");
          }
        }
      }
      // The numeric status is turned into its status-line text by WebdavConstant.
      pWriter.writeTag("D:status", WebdavConstant.getStatusText(vResponse.getRespStatus()));
      String vDesc = vResponse.getDescription();
      if (vDesc != null)
        pWriter.writeTag("D:responsedescription", vDesc);

      pWriter.writeCloseTag("D:response");
    }
  }
}
