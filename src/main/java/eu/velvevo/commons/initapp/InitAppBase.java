package eu.velvevo.commons.initapp;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.util.lang.ScException;

import java.io.File;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Initialises the application from an XML init file: {@link #setInitFileUrl(URL)} then
 * {@link #initApplication()}. The file is read with SAX; each element below the root goes to
 * {@link #xStartElement(String, Attributes)} of the subclass.
 */
public abstract class InitAppBase {

  protected URL fInitFileUrl;

  public InitAppBase setInitFileUrl(URL pInitFileUrl) {
    fInitFileUrl = pInitFileUrl;
    return this;
  }

  public URL getInitFileUrl() {
    return fInitFileUrl;
  }

  /**
   * Reads the init file and applies it.
   */
  public void initApplication() throws Exception {
    if (fInitFileUrl == null) throw new ScException("No init file given.");
    try (InputStream vIn = fInitFileUrl.openStream()) {
      SAXParserFactory vFactory = SAXParserFactory.newInstance();
      // The parser is namespace-aware, so local names come without their prefix.
      vFactory.setNamespaceAware(true);
      SAXParser vParser = vFactory.newSAXParser();
      InputSource vSource = new InputSource(vIn);
      // The system id lets the parser resolve relative references and name the file in errors.
      vSource.setSystemId(fInitFileUrl.toExternalForm());
      vParser.parse(vSource, new DefaultHandler() {
        int fDepth = 0;

        @Override
        public void startElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws SAXException {
          // The qualified name is used when the parser gives no local name.
          String vName = pLocalName != null && pLocalName.length() > 0 ? pLocalName : pQName;
          try {
            // Depth 0 is the root. Every deeper element, at any nesting level, goes to
            // xStartElement.
            if (fDepth == 0) xStartRoot(vName, pAttributes);
            else xStartElement(vName, pAttributes);
          } catch (RuntimeException | SAXException e) {
            // Runtime and SAX exceptions pass through unchanged; only other checked exceptions are
            // wrapped, because startElement may only throw SAXException.
            throw e;
          } catch (Exception e) {
            throw new SAXException(e);
          }
          fDepth++;
        }

        @Override
        public void endElement(String pUri, String pLocalName, String pQName) {
          fDepth--;
        }
      });
    } catch (Exception e) {
      // Any failure, in parsing or in applying an element, gets the file named in its message.
      throw LogMgr.addMessage(e, "Init application from '%s' failed.", fInitFileUrl);
    }
  }

  /**
   * Checks the root element.
   */
  protected abstract void xStartRoot(String pLocalName, Attributes pAttributes) throws Exception;

  /**
   * Applies one element below the root.
   */
  protected abstract void xStartElement(String pLocalName, Attributes pAttributes) throws Exception;

  /**
   * Resolves a path relative to the folder of the init file. An absolute path is kept.
   */
  protected File resolvePath(String pPath) throws Exception {
    File vFile = new File(pPath);
    if (!vFile.isAbsolute()) {
      URL vUrl = new URL(fInitFileUrl, pPath.replace(File.separatorChar, '/'));
      // Only file URLs are resolved against the init file's folder. Otherwise the path stays
      // relative to the working folder.
      if ("file".equals(vUrl.getProtocol())) vFile = new File(fInitFileUrl.toURI().resolve(new URI(null, null, pPath.replace(File.separatorChar, '/'), null)));
    }
    // The canonical form resolves "..": ../data from /app/conf/init.xml gives /app/data.
    return vFile.getCanonicalFile();
  }

}
