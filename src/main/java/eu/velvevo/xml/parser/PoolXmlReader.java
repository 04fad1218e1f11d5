package eu.velvevo.xml.parser;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.xerces.parsers.SAXParser;
import org.xml.sax.ContentHandler;
import org.xml.sax.DTDHandler;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;
import org.xml.sax.XMLReader;

/**
 * Pool of SAX readers (Xerces). The element and attribute names they report are interned, so
 * handlers may compare them with ==.
 * <p>
 * A reader taken with popXmlReader goes back with freeXmlReader, which clears its handlers. One
 * taken with popXmlReaderAutoPooling goes back by itself at the end of each parse, and a handler may
 * end its parse early by throwing a {@link StopParseException}.
 * </p>
 */
public class PoolXmlReader {

  public static final String FEATURE_NAMESPACES = "http://xml.org/sax/features/namespaces";
  public static final String FEATURE_VALIDATION = "http://xml.org/sax/features/validation";
  /**
   * Interning is what lets handlers compare reported names with ==.
   */
  public static final String FEATURE_STRING_INTERNING = "http://xml.org/sax/features/string-interning";
  public static final String PROPERTY_LEXICAL_HANDLER = "http://xml.org/sax/properties/lexical-handler";

  /** Readers kept for each kind. */
  public static final int MAX_POOLED = 16;

  protected static final PoolXmlReader sSingleton = new PoolXmlReader();

  public static PoolXmlReader singleton() {
    return sSingleton;
  }

  /** Free readers, indexed by kind: namespace aware (1) + validating (2). */
  @SuppressWarnings("unchecked")
  protected final ArrayDeque<PooledXmlReader>[] fPools = new ArrayDeque[] { new ArrayDeque<>(), new ArrayDeque<>(), new ArrayDeque<>(), new ArrayDeque<>() };

  /** A non-validating reader. */
  public XMLReader popXmlReader(boolean pNamespaceAware) {
    return popXmlReader(pNamespaceAware, false);
  }

  public XMLReader popXmlReader(boolean pNamespaceAware, boolean pValidating) {
    // Example: namespace aware and validating gives 1 + 2 = 3. This must match
    // PooledXmlReader.fKind.
    int vKind = (pNamespaceAware ? 1 : 0) + (pValidating ? 2 : 0);
    ArrayDeque<PooledXmlReader> vPool = fPools[vKind];
    // Each pool is locked on its own. A new parser is built outside the lock.
    synchronized (vPool) {
      // Together with addLast, the reader freed last is taken first.
      PooledXmlReader vReader = vPool.pollLast();
      if (vReader != null) return vReader;
    }
    // When the pool is empty, a new reader is built; it enters the pool only when it is freed.
    return new PooledXmlReader(pNamespaceAware, pValidating);
  }

  /**
   * A reader the caller does not free: it returns its parser to the pool at the end of each parse,
   * and takes another one if used again.
   */
  public XMLReader popXmlReaderAutoPooling(boolean pNamespaceAware, boolean pValidating) {
    return new AutoPoolingXmlReader(pNamespaceAware, pValidating);
  }

  /**
   * Gives back a reader taken from this pool; its handlers and entity resolver are cleared. Other
   * readers are ignored.
   */
  public void freeXmlReader(XMLReader pReader) {
    // Readers from other sources are ignored rather than refused.
    if (!(pReader instanceof PooledXmlReader)) return;
    PooledXmlReader vReader = (PooledXmlReader) pReader;
    // Handlers are cleared so that a pooled reader keeps no objects of its former user.
    vReader.setContentHandler(null);
    vReader.setEntityResolver(null);
    vReader.setErrorHandler(null);
    vReader.setDTDHandler(null);
    try {
      vReader.setProperty(PROPERTY_LEXICAL_HANDLER, null);
      // Features are reset to those of the reader's kind, since a user may have changed them. A
      // reader in fPools[k] must match kind k.
      vReader.setFeature(FEATURE_NAMESPACES, (vReader.fKind & 1) != 0);
      vReader.setFeature(FEATURE_VALIDATION, (vReader.fKind & 2) != 0);
    } catch (SAXException e) {
      // Not kept: the reader may hold a handler or a setting that cannot be cleared.
      return;
    }
    ArrayDeque<PooledXmlReader> vPool = fPools[vReader.fKind];
    synchronized (vPool) {
      // The contains check stops a reader freed twice from being pooled twice and then handed to
      // two callers. It scans at most MAX_POOLED entries.
      if (vPool.size() < MAX_POOLED && !vPool.contains(vReader)) vPool.addLast(vReader);
    }
  }

  /**
   * A Xerces SAX parser set for one kind of pool.
   */
  protected static class PooledXmlReader extends SAXParser {
    protected final int fKind;

    public PooledXmlReader(boolean pNamespaceAware, boolean pValidating) {
      fKind = (pNamespaceAware ? 1 : 0) + (pValidating ? 2 : 0);
      try {
        setFeature(FEATURE_NAMESPACES, pNamespaceAware);
        setFeature(FEATURE_VALIDATION, pValidating);
        // Every pooled reader interns names, whatever its kind.
        setFeature(FEATURE_STRING_INTERNING, true);
      } catch (SAXException e) {
        throw new IllegalStateException(e);
      }
    }
  }

  /**
   * Delegates to a pooled reader, given back at the end of each parse. The settings made on it
   * (handlers, resolver, features, properties) are made again on the next pooled reader.
   */
  protected class AutoPoolingXmlReader implements XMLReader {
    protected final boolean fNamespaceAware;
    protected final boolean fValidating;
    protected XMLReader fReader;
    protected ContentHandler fContentHandler;
    protected EntityResolver fEntityResolver;
    protected ErrorHandler fErrorHandler;
    protected DTDHandler fDTDHandler;
    protected Object fLexicalHandler;
    /**
     * Insertion order is kept, so features are replayed on the next reader in the order they were
     * set.
     */
    protected final Map<String, Boolean> fFeatures = new LinkedHashMap<>();

    protected AutoPoolingXmlReader(boolean pNamespaceAware, boolean pValidating) {
      fNamespaceAware = pNamespaceAware;
      fValidating = pValidating;
    }

    protected XMLReader xReader() {
      // A reader is taken on first use after each parse, and every saved setting is replayed on
      // it.
      if (fReader == null) {
        fReader = popXmlReader(fNamespaceAware, fValidating);
        fReader.setContentHandler(fContentHandler);
        fReader.setEntityResolver(fEntityResolver);
        fReader.setErrorHandler(fErrorHandler);
        fReader.setDTDHandler(fDTDHandler);
        for (Map.Entry<String, Boolean> vFeature : fFeatures.entrySet()) {
          try {
            fReader.setFeature(vFeature.getKey(), vFeature.getValue());
          } catch (SAXException e) {
            throw new IllegalStateException(e);
          }
        }
        // Only a non-null lexical handler is replayed, since freed readers already have none.
        if (fLexicalHandler != null) {
          try {
            fReader.setProperty(PROPERTY_LEXICAL_HANDLER, fLexicalHandler);
          } catch (SAXException e) {
            throw new IllegalStateException(e);
          }
        }
      }
      return fReader;
    }

    /** A {@link StopParseException} thrown by a handler ends the parse quietly. */
    protected void xParse(InputSource pInput, String pSystemId) throws IOException, SAXException {
      try {
        // A StopParseException ends the parse, and parse returns normally.
        if (pInput != null) xReader().parse(pInput);
        else xReader().parse(pSystemId);
      } catch (StopParseException e) {
        // Asked by the handler: the parse is over.
      } finally {
        // fReader is cleared before freeing, so the next use takes a fresh reader. The reader is
        // given back even when the parse throws.
        XMLReader vReader = fReader;
        fReader = null;
        if (vReader != null) freeXmlReader(vReader);
      }
    }

    @Override
    public void parse(InputSource pInput) throws IOException, SAXException {
      xParse(pInput, null);
    }

    @Override
    public void parse(String pSystemId) throws IOException, SAXException {
      xParse(null, pSystemId);
    }

    @Override
    public boolean getFeature(String pName) throws SAXNotRecognizedException, SAXNotSupportedException {
      // Without a parse, the reader taken here is held until the next parse frees it.
      return xReader().getFeature(pName);
    }

    @Override
    public void setFeature(String pName, boolean pValue) throws SAXNotRecognizedException, SAXNotSupportedException {
      xReader().setFeature(pName, pValue);
      // The feature is remembered only once the reader accepts it; a refused feature throws first
      // and is not replayed.
      fFeatures.put(pName, pValue);
    }

    @Override
    public Object getProperty(String pName) throws SAXNotRecognizedException, SAXNotSupportedException {
      return xReader().getProperty(pName);
    }

    @Override
    public void setProperty(String pName, Object pValue) throws SAXNotRecognizedException, SAXNotSupportedException {
      xReader().setProperty(pName, pValue);
      // Only the lexical handler is remembered. Other properties apply to the current reader only
      // and are lost after its parse.
      if (PROPERTY_LEXICAL_HANDLER.equals(pName)) fLexicalHandler = pValue;
    }

    @Override
    public void setEntityResolver(EntityResolver pResolver) {
      // The resolver is stored and set on the current reader, if any; setting it never takes a
      // reader from the pool.
      fEntityResolver = pResolver;
      if (fReader != null) fReader.setEntityResolver(pResolver);
    }

    @Override
    public EntityResolver getEntityResolver() {
      return fEntityResolver;
    }

    @Override
    public void setDTDHandler(DTDHandler pHandler) {
      fDTDHandler = pHandler;
      if (fReader != null) fReader.setDTDHandler(pHandler);
    }

    @Override
    public DTDHandler getDTDHandler() {
      return fDTDHandler;
    }

    @Override
    public void setContentHandler(ContentHandler pHandler) {
      fContentHandler = pHandler;
      if (fReader != null) fReader.setContentHandler(pHandler);
    }

    @Override
    public ContentHandler getContentHandler() {
      return fContentHandler;
    }

    @Override
    public void setErrorHandler(ErrorHandler pHandler) {
      fErrorHandler = pHandler;
      if (fReader != null) fReader.setErrorHandler(pHandler);
    }

    @Override
    public ErrorHandler getErrorHandler() {
      return fErrorHandler;
    }
  }

}
