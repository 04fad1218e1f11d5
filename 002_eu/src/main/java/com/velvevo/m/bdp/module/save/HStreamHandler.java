package com.velvevo.m.bdp.module.save;

import com.velvevo.m.bdp.module.identif.HTreatIdentif;
import com.velvevo.m.bdp.module.mutation.IMutator;
import com.velvevo.xsldom.xalan.stree.DocumentImpl;
import com.velvevo.xsldom.xalan.stree.StreeDOMBuilder;
import org.apache.xml.utils.WrappedRuntimeException;
import org.apache.xpath.XPathContext;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.stream.bytes.FullBufferedInputStream;
import eu.velvevo.commons.stream.bytes.IBlob;
import eu.velvevo.xml.parser.PoolXmlReader;

import java.io.CharConversionException;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * Classe qui contient le stream initial d'une morceau de donnée en cours d'enregistrement. Le stream peut être mis en cache, lu en DOM,
 * substitué ou muté.
 */
public class HStreamHandler {

  /**
   * Stream initial du contenu du chunk.
   */
  protected InputStream fStream;

  /**
   * Ce buffer permet de mettre en cache le stream source initial afin de pouvoir le relire.
   */
  protected FullBufferedInputStream fCachedStream;

  /**
   * DOM XML si fichier XML (créé par getDom() ou fourni par mutateStream()).
   */
  protected Document fDom;

  /**
   * Contexte XPath associé au Dom.
   */
  protected XPathContext fXPathCtx;

  /**
   * Indicateur indiquant que le parsing XML du stream s'est soldée par un échec (on n'a pas réussi à parser le stream).
   */
  protected boolean fLoadXmlFailed;

  /**
   * Objet mutateur (non null si mutateStream() a été appelé).
   */
  protected IMutator fMutator;

  /**
   * Constructeur.
   */
  public HStreamHandler(InputStream pStreamSrc) {
    // The stream is only stored here; nothing is read from it until a cached stream, the last
    // stream, a blob or the DOM is requested.
    this.fStream = pStreamSrc;
  }

  /**
   * Renvoie le {@link InputStream}-{@link FullBufferedInputStream} mis en cache dans cet objet, repositionné au début. On peut appeler cette
   * méthode plusieurs fois.
   * @return l'{@link InputStream} mis en cache associé à la donnée.
   */
  public InputStream hGetCachedInputStream() {
    // crée le cache au premier appel
    if (this.fCachedStream == null)
      this.fCachedStream = new FullBufferedInputStream(this.fStream);
    // sinon, on revient au début (pour recommencer)
    else this.fCachedStream.rewind();
    // Every call returns the same instance, so callers share one read position and must not read
    // it concurrently.
    return this.fCachedStream;
  }

  /**
   * Renvoie le stream dans son état final : le stream initial s'il n'a pas été mis en cache, sinon le cache suivi de la partie du stream non
   * encore lue.
   */
  public InputStream hGetLastInputStream() throws Exception {
    // If nothing was ever cached, the raw source stream is returned, and any bytes already
    // consumed from it are lost.
    InputStream vStream = this.fStream;
    if (this.fCachedStream != null) {
      // On détache la partie du stream non encore lue :
      final InputStream vRest = this.fCachedStream.disconnectSubInputStream();
      this.fCachedStream.rewindForLastRead();
      // on enchaîne le cache et le reste du stream
      if (vRest != null)
        vStream = new SequenceInputStream(this.fCachedStream, vRest);
      // sinon c'est le cachedStream
      else
        vStream = this.fCachedStream;
    }
    return vStream;
  }

  /**
   * Détruit le cache du stream initial (supprime le fichier de données s'il contient des données).
   */
  public void hCloseAndPurgeCache() {
    // s'il y a un cache, on le détruit
    if (this.fCachedStream != null) {
      this.fCachedStream.destroy();
      this.fCachedStream = null;
      // The source stream is handed over to the cache, so it is dropped with it and not closed
      // separately here.
      this.fStream = null;
    }
    // sinon, on ferme le stream initial
    else if (this.fStream != null)
      try {
        this.fStream.close();
      } catch (Exception e) {
        LogMgr.publishException(e);
      }
    // fLoadXmlFailed and fMutator are left untouched by the purge.
    if (this.fDom != null) {
      this.fDom = null;
    }
    this.fXPathCtx = null;
  }

  /**
   * Renvoie le stream associé à cet objet sous forme d'un blob (le stream est mis en cache s'il ne l'est pas déjà).
   * @return le Blob correspond à ce HStream.
   */
  public IBlob asBlob() {
    // This uses the same cache as hGetCachedInputStream but does not rewind it.
    if (this.fCachedStream == null)
      this.fCachedStream = new FullBufferedInputStream(this.fStream);
    return this.fCachedStream.asBlob();
  }

  /**
   * @return true s'il est possible d'accéder au Dom.
   */
  public boolean isDomAvailable() {
    return this.fDom != null;
  }

  /**
   * Récupère le Dom correspond à la donnée. S'il n'a pas été récupéré, le parse le stream et essaie de retourner un Dom. Dans le cas où il y a une erreur de parsing, le DOM est mis à null.
   * @param pUri uri de la donnée correspondante (utilisée pour le msg d'erreur de parse éventuelle)
   * @return le Dom ou null si erreur lors du parse.
   */
  public Document getDom(String pUri) {
    // Parsing is tried only once. After a failure, later calls return null without re-parsing
    // until substituteStream or mutateStream clears the flag.
    if ((this.fDom == null) && !this.fLoadXmlFailed) {
      XMLReader vXmlReader = PoolXmlReader.singleton().popXmlReader(true, false);
      // The parse reads through the cache, so the same bytes can be read again afterwards by
      // hGetCachedInputStream or hGetLastInputStream.
      InputStream vInput = hGetCachedInputStream();
      try {
        InputSource vSaxSource = new InputSource();
        vSaxSource.setByteStream(vInput);
        DocumentImpl vDoc = new DocumentImpl();
        StreeDOMBuilder vContentHandler = new StreeDOMBuilder(vDoc);
        vXmlReader.setContentHandler(vContentHandler);
        // The builder also receives lexical events (comments, CDATA) through the standard SAX
        // lexical-handler property.
        vXmlReader.setProperty("http://xml.org/sax/properties/lexical-handler", vContentHandler); //$NON-NLS-1$
        vXmlReader.parse(vSaxSource);
        this.fDom = vDoc;
      } catch (Exception e) {
        // The exception is unwrapped so that the IO check below sees the real cause rather than
        // the wrapper.
        Exception vTargetExc = e;
        if (e instanceof WrappedRuntimeException)
          vTargetExc = ((WrappedRuntimeException) e).getException();
        this.fLoadXmlFailed = true;
        if (vInput != null) {
          try {
            vInput.close();
          } catch (Exception ee) {
            LogMgr.publishException(ee);
          }
        }
        // An IO error other than a bad character encoding means the bytes themselves could not be
        // read. The cache is purged and the call fails. Encoding errors fall through and are
        // treated like malformed XML, giving a null DOM.
        if ((vTargetExc instanceof IOException) && !(vTargetExc instanceof CharConversionException))
          // erreurs Io autre que d'encodage (vraiment problématique)
          {
          hCloseAndPurgeCache();
          throw LogMgr.wrapMessage(e, "Echec à la récupération du stream complet de " + pUri);
        }
        // sinon cas normal
        if (HTreatIdentif.sTrace.isEnabled())
          LogMgr.publishException(e, "Echec au parsing XML du fichier " + pUri);
        else LogMgr.removeException(e);
        this.fDom = null;
      } finally {
        // The pooled reader is returned on every path, including the rethrow above.
        PoolXmlReader.singleton().freeXmlReader(vXmlReader);
      }
    }
    return this.fDom;
  }

  /**
   * Récupère (ou créé, la première fois) l'objet XPathContext lié à ce chunk. Cet objet n'a de sens que s'il y a un Dom XML.
   * @return le contexte
   */
  public XPathContext getXPathContext() {
    // Created regardless of whether a DOM exists. The purge resets it.
    if (this.fXPathCtx == null)
      this.fXPathCtx = new XPathContext();
    return this.fXPathCtx;
  }

  /**
   * @return true si la génération du Dom à partir du stream a échoué.
   */
  public boolean isLoadXmlFailed() {
    return this.fLoadXmlFailed;
  }

  /**
   * Détruit le cache du stream initial, et le remplace par un nouveau.
   */
  @SuppressWarnings("resource")
  public void substituteStream(InputStream pStream) {
    // The purge drops the old cache and DOM. A mutator set by an earlier mutateStream is kept.
    hCloseAndPurgeCache();
    this.fLoadXmlFailed = false;
    this.fStream = pStream;
  }

  public boolean isMutated() {
    return this.fMutator != null;
  }

  public IMutator getMutator() {
    return this.fMutator;
  }

  public void mutateStream(IMutator pMutator, InputStream pStream, Document pDoc) {
    // on détruit le cache éventuellement existant
    hCloseAndPurgeCache();
    // le mutateur passe au handler
    this.fMutator = pMutator;
    this.fLoadXmlFailed = false;
    this.fStream = pStream;
    // This must come after the purge, which nulls fDom. The supplied DOM is taken as is and is not
    // parsed from pStream.
    this.fDom = pDoc;
  }

}
