/*
 * Reads the XML declaration of a client synch service, one SAX start tag at a time. The root
 * element's code attribute selects a SvcSynchC already registered under that code or declares a
 * new one, and its svcDbDriver attribute is stored on it. Later elements act on the
 * fCurrentService chosen here. Nested server tags add or update static server definitions,
 * synchObjectFactory tags instantiate factory classes by name, and any other tag goes to the base
 * loader.
 */
package eu.velvevo.orient.service.synchc;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.core.service.IService;
import eu.velvevo.core.service.SvcLoaderBase;
import eu.velvevo.orient.service.synchs.SvcSynchS;
import eu.velvevo.orient.struct.lib.synch.ValueSynchServer;
import eu.velvevo.orient.synch.ISynchObjectFactory;

import org.xml.sax.Attributes;

public class SvcSynchCLoader extends SvcLoaderBase {

  public static final String TAG_SERVER = "server";

  @Override
  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    boolean vResult = true;

    // A root without code is only logged. A failed lookup or creation is logged too, and parsing
    // goes on with vResult still true.
    if (isRootElt()) {
      String vCode = pAttributes.getValue("code");
      if (vCode != null) {
        try {
          // Chargement du service de synch client.
          IService vSvc = fUniverse.getService(vCode);
          if (vSvc != null && vSvc instanceof SvcSynchC) {
            fCurrentService = (SvcSynchC) vSvc;
          } else {
            fCurrentService = new SvcSynchC().declareInUniverse(fUniverse, vCode);
          }
          ((SvcSynchC) fCurrentService).setSvcDbDriverCode(pAttributes.getValue("svcDbDriver"));
        } catch (Exception e) {
          LogMgr.publishException(e, "Le chargement du service '" + vCode + "' a échoué lors de la lecture de la source '" + getCurrentSrcNode()
              + "'.");
        }
      } else {
        LogMgr.publishException("Le tag '" + pLocalName + "' du document source [" + getCurrentSrcNode() + "] n'a pas pas d'attribut '"
            + "code" + "'.");
      }
    }
    else if (pLocalName == "synchObjectFactory") {
      String vCode = pAttributes.getValue("code");
      String vType = pAttributes.getValue("type");
      // The type attribute must name a class with a public no-argument constructor that implements
      // ISynchObjectFactory, or this throws out of the method.
      ISynchObjectFactory vFactory = (ISynchObjectFactory) Class.forName(vType).newInstance();
      ((SvcSynchS) fCurrentService).addSynchObjectFactory(vCode, vFactory);
    }
    else if (pLocalName == TAG_SERVER) {
      // On lit ses propriétés mais si elles existent déja elle viennent surcharger celles déclarées dans le service
      String vIdStr = pAttributes.getValue("id");
      int vId = Integer.parseInt(vIdStr);
      // Ids from the file are stored as non-positive numbers: id="3" and id="-3" both give -3, and
      // 0 stays 0.
      if (vId > 0) vId = -vId;
      ValueSynchServer vServer = ((SvcSynchC) fCurrentService).getStaticServerDef(vId);
      if (vServer == null) {
        vServer = new ValueSynchServer();
        vServer.setId(vId);
        ((SvcSynchC) fCurrentService).putStaticServerDef(vServer);
      }
      // Only attributes that are present overwrite the definition, so a tag without url keeps the
      // url already held for that id.
      String vTitle = pAttributes.getValue("title");
      if (vTitle != null) vServer.setTitle(vTitle);
      String vUrl = pAttributes.getValue("url");
      if (vUrl != null) vServer.setUrl(vUrl);
    }
    else {
      vResult = super.xStartElement(pUri, pLocalName, pQName, pAttributes);
    }
    return vResult;
  }

}
