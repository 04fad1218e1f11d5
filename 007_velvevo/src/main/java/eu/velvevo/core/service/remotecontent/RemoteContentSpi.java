package eu.velvevo.core.service.remotecontent;

import com.velvevo.src.ISrcNode;

import eu.velvevo.commons.util.collections.IPredicate;
import eu.velvevo.commons.util.collections.PredicateUtils;
import eu.velvevo.commons.util.lang.FileUtils;
import eu.velvevo.commons.util.net.UrlPredicates;
import eu.velvevo.commons.util.xml.FragmentSaxHandlerBase;
import eu.velvevo.core.service.authenticator.ISvcAuthenticator;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Map;

import org.xml.sax.Attributes;

/**
 * Classe abstraite devant être usée comme base commune pour chaque Spi.
 *
 * Les points d'extension facilité par l'implémentation de cette classe abstraite concernent les méthodes permettant de :
 *
 * - indiquer sur quelles URL le traitement sera effectué,
 * - définir la façon si plural ou non d'obtenir une source,
 * - déterminer un nom fichier,
 * - trouver son type,
 * - son status...
 *
 *
 */
public abstract class RemoteContentSpi {

  /**
   * Permet la gestion permanente d'un fichier temporaire ; la réalisation automatique de sa destruction post lecture.
   *
   */
  static protected class FileInputStreamAutoDelete extends FilterInputStream {

    protected File fFile;

    /**
     * @param pFile fichier à dissocier physiquement du noeud associé
     * @exception FileNotFoundException if the file does not exist,
     *            is a directory rather than a regular file,
     *            or for some other reason cannot be opened for reading.
     */
    protected FileInputStreamAutoDelete(File pFile) throws FileNotFoundException {
      super(new FileInputStream(pFile));
      fFile = pFile;
    }

    /**
     * Ferme le flux et supprime le fichier associé
     */
    @Override
    public void close() throws IOException {
      // Deletion sits in finally, so the file is removed even when closing the stream throws.
      try {
        super.close();
      } finally {
        FileUtils.deleteFiles(fFile);
      }
    }
  }

  /**
   * fSubstituteHost null leaves the Host header alone; empty sends the host of the URL before
   * rewriting.
   */
  protected SvcRemoteContent   fSvc;
  protected IPredicate<URL>    fPredicate;
  protected IRewriteUrl        fRewriteInternalUse;
  protected String             fSubstituteHost;

  public RemoteContentSpi() {
  }

  public void initAndLinkSvc(SvcRemoteContent pSvc) {
    fSvc = pSvc;
  }

  /**
   * Test si une URL doit être récupérée avec ce Spi.
   *
   * @param pUrl url de l'objects
   * */
  public boolean match(URL pUrl) {
    // fPredicate stays null until a matchUrl element or the owning service sets it, and calling
    // match before that throws NullPointerException.
    return fPredicate.match(pUrl);
  }

  /**
   *
   * @param pUrl url de l'objet
   * @param pRequireScDepot true = on attend un contenu de ScDepot
   * @return la source pointée par l'URL (exemple : body de file /http..., ou ScDepot XML...)
   */
  public abstract ISrcNode getContent(URL pUrl, boolean pRequireScDepot);

  /**
   * Lecture des informations d'un contenu géré par un ScDepot.
   *
   * @param pUrl url de l'objet
   * @return
   */
  public abstract Map<String, Object> getScDepotInfoViews(URL pUrl);

  /**
   * Teste si le contenu est géré par un ScDepot.
   *
   * @param pUrl url de l'objet
   * @return
   */
  public abstract boolean isFromScDepot(URL pUrl);

  /**
   * @param pUrl url de l'objet
   * @return le dernier segment du chemin de l'URL, ou null s'il est vide
   */
  public String getFilename(URL pUrl) {
    // /a/b.pdf gives "b.pdf"; /a/ or an empty path gives null.
    String vPath = pUrl.getPath();
    String vFilename = vPath.substring(vPath.lastIndexOf("/") + 1);
    return vFilename.isEmpty() ? null : vFilename;
  }

  /**
   * @param pUrl url de l'objet
   * @return Le type mime ou null dans le cas ou cela n'est pas connu
   */
  public abstract String getContentType(URL pUrl);

  /**
   * Retourne le code retour(Status) associé à l'appel de URL. Si la URL ne peut être accédée, le code retour est -1.
   *
   * @param pUrl
   * @return
   */
  public abstract int getStatus(URL pUrl);

  /**
   * @param pUrl url de l'objet
   * @return un string contenant le permaLink associé à l'URL, ou bien l'URL elle meme si non trouvé
   */
  public abstract String getPermaLink(URL pUrl);

  /**
   * Retourne si une URL semble requêtable par le provider choisi
   *
   * @param pUrl
   * @param pMethod la méthode GET, POST, HEAD...
   * @return true si oui, false sinon
   */
  public abstract boolean isRequestable(URL pUrl, String pMethod);

  /**
   * Initialisation à partir d'un fichier xml de configuration.
   *
   * @param pUri
   * @param pLocalName
   * @param pQName
   * @param pAttributes
   * @param pSvcLoader
   */
  public void initFromXml(String pUri, String pLocalName, String pQName, Attributes pAttributes, final SvcRemoteContentLoader pSvcLoader) {
    // Handles each child of the current configuration element as the reader parses it.
    new FragmentSaxHandlerBase(pSvcLoader.getContext()) {
      @Override
      protected boolean xStartElement(String pChildUri, String pChildLocalName, String pChildQName, Attributes pChildAttributes) throws Exception {
        // Names are compared by reference, so a child matches only when the parser passes the same
        // String instance as the literal.
        if(pChildLocalName == "matchUrl") {
          IPredicate<URL> vPredicate = UrlPredicates.parseUrlFilter(pChildAttributes, getInitProperties());
          // Several matchUrl children are combined with or, so a URL is accepted when any of the
          // filters accepts it.
          RemoteContentSpi.this.fPredicate = PredicateUtils.or(RemoteContentSpi.this.fPredicate, vPredicate);
        } else if (pChildLocalName == "rewriteUrl") {
          RemoteContentSpi.this.fSubstituteHost = pChildAttributes.getValue("substituteHost");
          if (RemoteContentSpi.this.fSubstituteHost != null) {
            // Java's HTTP client drops a Host header set by the caller unless this property is
            // true. The property is JVM-wide, so it affects every connection in the process.
            System.setProperty("sun.net.http.allowRestrictedHeaders", "true");
          }
        } else {
          // Any other child must be registered in IRewriteUrl.REGISTER; false hands an unknown
          // element back to the base handler. A later rewrite child replaces an earlier one.
          Class<? extends IRewriteUrl> vRewriteUrl = IRewriteUrl.REGISTER.get(pChildLocalName);
          if (vRewriteUrl == null) return false;
          RemoteContentSpi.this.fRewriteInternalUse = vRewriteUrl.newInstance();
          RemoteContentSpi.this.fRewriteInternalUse.initFromXml(pChildUri, pChildLocalName, pChildQName, pChildAttributes, this);
        }
        return true;
      }
    }.initSaxHandlerForChildren(pSvcLoader.getXMLReader());
  }

  /**
   * Without a rewrite action the URL is used as is.
   */
  protected URL rewriteUrlForInternalUse(URL pUrl) {
    return fRewriteInternalUse != null ? fRewriteInternalUse.rewrite(pUrl) : pUrl;
  }

  /**
   * Prépare la connection avant un openStream()
   *
   * @param pConn
   * @param pBeforeRewriteUrl
   * @return
   * @throws Exception
   */
  protected URLConnection prepareConnection(URLConnection pConn, URL pBeforeRewriteUrl) throws Exception {
    if (fSubstituteHost != null) {
      String vHost = fSubstituteHost.isEmpty() ? pBeforeRewriteUrl.getHost() : fSubstituteHost;
      pConn.setRequestProperty("Host", vHost);
    }
    // No user prompts. When an authenticator service exists it runs last and may return a
    // different connection.
    pConn.setAllowUserInteraction(false);
    ISvcAuthenticator vSvcAuth = fSvc.getSvcAuth();
    return vSvcAuth != null ? vSvcAuth.prepareConnection(pConn) : pConn;
  }

}
