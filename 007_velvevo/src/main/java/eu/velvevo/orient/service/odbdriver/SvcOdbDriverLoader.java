/*
 * SAX handler that builds or reuses an SvcOdbDriver from an XML service declaration. The root
 * element's code attribute selects the service in the universe. A new driver service is created
 * and registered as a thread session unless an SvcOdbDriver with that code, and the same dbPath
 * when one is given, already exists. Child driverConfig elements are passed to a DbDriverLoader
 * bound to that service's driver. recordIdentifier elements add an identifier instance by class
 * name. Both depend on the root element having set fCurrentService first.
 */
package eu.velvevo.orient.service.odbdriver;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.core.service.IService;
import eu.velvevo.core.service.SvcLoaderBase;
import eu.velvevo.orient.engine.DbDriver;
import eu.velvevo.orient.init.DbDriverLoader;

import org.xml.sax.Attributes;

public class SvcOdbDriverLoader extends SvcLoaderBase {


  @Override
  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    boolean vResult = true;
    if(isRootElt()){
      String vCode = pAttributes.getValue("code"); //$NON-NLS-1$
      if(vCode != null){
        try {
          // dbPath passes through replaceSystemProps before it is used both in the comparison and
          // for driver creation.
          String vDbPath = replaceSystemProps(pAttributes.getValue("dbPath")); //$NON-NLS-1$
          IService vSvc = fUniverse.getService(vCode);
          // A new service is made when none exists, when the existing one is not an SvcOdbDriver,
          // or when a non-null dbPath differs from its driver's path; a null dbPath keeps any
          // existing SvcOdbDriver.
          if(vSvc == null || !(vSvc instanceof SvcOdbDriver) || (vDbPath != null && !((SvcOdbDriver)vSvc).getDbDriver().getDbPath().equals(vDbPath))){
            // Creer la config
            fCurrentService = new SvcOdbDriver(new DbDriver(vCode, vDbPath)).declareInUniverse(fUniverse, vCode);
            //ajoute le service à l'universe 
            fUniverse.addThreadSession((SvcOdbDriver)fCurrentService);
          }
          else {
            fCurrentService = (SvcOdbDriver)vSvc;
          }
        } catch (Exception e) {
          // The error is only published, so fCurrentService keeps its previous value for the child
          // elements that follow.
          LogMgr.publishException(e,"Le chargement du service '"+vCode+"' a échoué lors de la lecture de la source '"+getCurrentSrcNode()+"'.");
        }
      }
      else {
        LogMgr.publishException("Le tag '"+pLocalName+"' du document source ["+getCurrentSrcNode()+"] n'a pas pas d'attribut '"+"code"+"'.");
      }
    }
    else if(pLocalName == "driverConfig") {
      DbDriverLoader vConfigLoader = new DbDriverLoader();
      vConfigLoader.setContext(fContext);
      vConfigLoader.setDbDriver(((SvcOdbDriver)fCurrentService).getDbDriver());
      // The DbDriverLoader is started on the same XML reader with this element's arguments.
      vConfigLoader.initSaxHandlerForElement(fXMLReader, pUri, pLocalName, pQName, pAttributes);
    }
    else if(pLocalName == "recordIdentifier") {
      // type must name a class with a public no-argument constructor that implements
      // IRecordIdentifier; each instance is appended, so declaration order sets lookup order.
      String vType = pAttributes.getValue("type"); //$NON-NLS-1$
      ((SvcOdbDriver)fCurrentService).getRecIdentifiers().add((IRecordIdentifier)Class.forName(vType).newInstance());
    }
    else {
      // Every other element goes to the base loader, and its result is returned.
      vResult = super.xStartElement(pUri, pLocalName, pQName, pAttributes);
    }
    return vResult;
  }

}
