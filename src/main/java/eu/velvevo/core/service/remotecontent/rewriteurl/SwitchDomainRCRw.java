package eu.velvevo.core.service.remotecontent.rewriteurl;

import eu.velvevo.commons.util.lang.ScException;
import eu.velvevo.commons.util.lang.TunneledException;
import eu.velvevo.commons.util.xml.FragmentSaxHandlerBase;
import eu.velvevo.core.service.remotecontent.IRewriteUrl;

import java.net.MalformedURLException;
import java.net.URL;

import org.xml.sax.Attributes;

/**
 * Moves a url to another host, keeping its protocol, path, query and fragment:
 * {@code <switchDomain domain="docs.example.com" port="8080"/>}. Without a port attribute the port
 * of the url is kept; an empty port gives the default port of the protocol.
 */
public class SwitchDomainRCRw implements IRewriteUrl {

  protected String fDomain;

  /** -1: default port of the protocol; null: the port of the url is kept. */
  protected Integer fPort;

  @Override
  public URL rewrite(URL pUrl) {
    try {
      // getFile holds the path and query but not the fragment, so the fragment is appended again.
      String vFile = pUrl.getRef() != null ? pUrl.getFile() + '#' + pUrl.getRef() : pUrl.getFile();
      // getPort is -1 when the url has no explicit port, and -1 makes the new url use the default
      // port of the protocol.
      return new URL(pUrl.getProtocol(), fDomain, fPort != null ? fPort : pUrl.getPort(), vFile);
    } catch (MalformedURLException e) {
      throw TunneledException.wrap(e);
    }
  }

  @Override
  public void initFromXml(String pUri, String pLocalName, String pQName, Attributes pAttributes, FragmentSaxHandlerBase pSaxHandler) {
    fDomain = FragmentSaxHandlerBase.replaceSystemProps(pAttributes.getValue("domain"), pSaxHandler.getContext());
    // After property replacement, an empty domain is refused like a missing one.
    if (fDomain == null || fDomain.isEmpty()) throw new ScException("Attribute 'domain' missing on <" + pLocalName + ">.");
    String vPort = FragmentSaxHandlerBase.replaceSystemProps(pAttributes.getValue("port"), pSaxHandler.getContext());
    // A port that is not a number throws NumberFormatException while loading.
    if (vPort != null) fPort = vPort.isEmpty() ? -1 : Integer.parseInt(vPort);
  }
}
