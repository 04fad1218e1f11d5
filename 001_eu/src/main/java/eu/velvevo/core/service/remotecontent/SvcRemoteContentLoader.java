/*
 * Builds a SvcRemoteContent from its XML declaration as a SAX handler. The root element creates
 * the service and registers it under its code and optional perm. A migrateUrl or aliasDomain
 * element opens a rule that is added to the service at once, and later matchUrl elements widen its
 * predicate. xEndElement closes the rule again, so a matchUrl outside any rule is ignored. Inside
 * an open migrateUrl, other elements are looked up as rewriters; outside one, httpServer,
 * scDepotServer and forbidUrls add content providers in document order.
 */
package eu.velvevo.core.service.remotecontent;

import eu.velvevo.commons.log.ILogMsg;
import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.util.collections.IPredicate;
import eu.velvevo.commons.util.collections.PredicateUtils;
import eu.velvevo.commons.util.net.UrlPredicates;
import eu.velvevo.core.service.SvcLoaderBase;
import eu.velvevo.core.service.remotecontent.spi.ForbidRCSpi;
import eu.velvevo.core.service.remotecontent.spi.HttpRCSpi;
import eu.velvevo.core.service.remotecontent.spi.ScDepotRCSpi;

import java.net.URL;

import org.xml.sax.Attributes;

public class SvcRemoteContentLoader extends SvcLoaderBase {
  /**
   * Open migrateUrl rule, non-null only between its start and end elements.
   */
  protected MigrateUrl fCurrentMigrate;
  /**
   * Open aliasDomain rule, kept the same way as fCurrentMigrate.
   */
  protected AliasDomain fCurrentAlias;

  @Override
  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    boolean vResult = true;
    if (isRootElt()) {
      String vCode = pAttributes.getValue("code");
      try {
        fCurrentService = new SvcRemoteContent();
        fCurrentService.declareInUniverse(fUniverse, vCode);
        ((SvcRemoteContent) fCurrentService).setPerm(pAttributes.getValue("perm"));
      }
      catch (Exception e) {
        // A failed service declaration is logged with its code and source URI, and parsing goes on
        // instead of aborting.
        LogMgr.publishException(e, "Loading service '%s' failed in '%s'.", ILogMsg.LogType.Error, vCode, getCurrentSrcNode().getSrcUri());
      }
    }
    else if (pLocalName == "migrateUrl") {
      fCurrentMigrate = new MigrateUrl();
      // The rule is registered before its children are read; they fill it in place afterwards.
      getService().addMigrateUrl(fCurrentMigrate);
    }
    else if (pLocalName == "aliasDomain") {
      fCurrentAlias = new AliasDomain(pAttributes.getValue("alias"), pAttributes.getValue("unalias"));
      getService().addAliasDomain(fCurrentAlias);
    }
    else if (pLocalName == "matchUrl") {
      IPredicate<URL> vPredicate = UrlPredicates.parseUrlFilter(pAttributes, getInitProperties());
      // Each matchUrl is ORed into the open rule, so two matchUrl children match a URL accepted by
      // either. A migrate rule takes precedence over an alias rule.
      if (fCurrentMigrate != null)
        fCurrentMigrate.fPredicate = PredicateUtils.or(fCurrentMigrate.fPredicate, vPredicate);
      else if (fCurrentAlias != null)
        fCurrentAlias.fPredicate = PredicateUtils.or(fCurrentAlias.fPredicate, vPredicate);
    }
    else if (fCurrentMigrate != null) {
      // This branch comes before the provider branches, so any element inside migrateUrl is tried
      // only as a rewriter. Names not in the register are dropped, and a later rewriter replaces
      // an earlier one.
      Class<? extends IRewriteUrl> vRewriteUrl = IRewriteUrl.REGISTER.get(pLocalName);
      if (vRewriteUrl != null) {
        // Rewriter classes need a public no-argument constructor, or reflection throws here.
        fCurrentMigrate.fRewrite = vRewriteUrl.getDeclaredConstructor().newInstance();
        fCurrentMigrate.fRewrite.initFromXml(pUri, pLocalName, pQName, pAttributes, this);
      }
    }
    else if (pLocalName == "httpServer") {
      HttpRCSpi vProvider = new HttpRCSpi();
      vProvider.initFromXml(pUri, pLocalName, pQName, pAttributes, this);
      // Providers are appended, so their order follows the XML.
      getService().addRemoteContentProvider(vProvider);
    }
    else if (pLocalName == "scDepotServer") {
      ScDepotRCSpi vProvider = new ScDepotRCSpi();
      vProvider.initFromXml(pUri, pLocalName, pQName, pAttributes, this);
      getService().addRemoteContentProvider(vProvider);
    }
    else if (pLocalName == "forbidUrls") {
      ForbidRCSpi vProvider = new ForbidRCSpi();
      vProvider.initFromXml(pUri, pLocalName, pQName, pAttributes, this);
      getService().addRemoteContentProvider(vProvider);
    }
    else {
      // Anything unrecognised outside a migrateUrl goes to the base loader, whose return value is
      // passed back.
      vResult = super.xStartElement(pUri, pLocalName, pQName, pAttributes);
    }
    return vResult;
  }

  @Override
  protected void xEndElement(String pNamespaceURI, String pLocalName, String pQName) throws Exception {
    if (pLocalName == "migrateUrl")
      fCurrentMigrate = null;
    else if (pLocalName == "aliasDomain")
      fCurrentAlias = null;
  }

  protected SvcRemoteContent getService() {
    return (SvcRemoteContent) fCurrentService;
  }
}
