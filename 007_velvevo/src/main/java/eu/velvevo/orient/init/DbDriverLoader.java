/*
 * SAX handler that builds or reuses a DbDriver from a driver configuration fragment. The root
 * element resolves the driver: it keeps one already given through setDbDriver, or else looks one
 * up by name in DbDriverProvider. Each later child element then configures that same driver,
 * covering pool size, Orient global settings, managers parsed by their own sub-handlers, class
 * loading, the checksum check, migrations and Java configurators. Child elements therefore need a
 * driver, set by the root element or by setDbDriver, before they arrive.
 */
package eu.velvevo.orient.init;

import com.orientechnologies.orient.core.config.OGlobalConfiguration;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.util.lang.Options;
import eu.velvevo.commons.util.xml.FragmentSaxHandlerBase;
import eu.velvevo.orient.DbDriverProvider;
import eu.velvevo.orient.DbMigrationDef;
import eu.velvevo.orient.IDbDriver;
import eu.velvevo.orient.engine.DbDriver;

import org.xml.sax.Attributes;

/**
 * Permet l'exploitation de la config sax d'un driver OrientDb.
 */
public class DbDriverLoader extends FragmentSaxHandlerBase {
  
  /**
   * Driver being configured, read by every child branch, so it must be set before any child
   * element is handled.
   */
  protected DbDriver fDbDriver;

  public void setDbDriver(IDbDriver pDbDriver) {
    // The cast requires the DbDriver implementation; any other IDbDriver throws ClassCastException
    // here.
    fDbDriver = (DbDriver) pDbDriver;
  }

  public DbDriver getDbDriver() {
    return fDbDriver;
  }
  
  @Override
  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    if(isRootElt()) {
      if(fDbDriver == null) {
        String vName = replaceSystemProps(pAttributes.getValue("name"));
        String vDbPath = replaceSystemProps(pAttributes.getValue("dbPath"));
        fDbDriver = (DbDriver)DbDriverProvider.getDbDriver(vName);
        // A new driver is created and passed to DbDriverProvider when none exists under that name,
        // or when dbPath is given and differs from the existing driver's path. With no dbPath, the
        // existing driver is kept whatever its path. For example, "main" registered at path A,
        // with dbPath B, gives a new driver at B.
        if(fDbDriver == null || (vDbPath != null && !fDbDriver.getDbPath().equals(vDbPath))) {
          fDbDriver = createDbDriver(vName, vDbPath);
          DbDriverProvider.addDbDriver(fDbDriver);
        }
      }
    } else if(pLocalName == "poolDb") {
      String vPoolMaxSize = pAttributes.getValue("poolMaxSize");
      if(vPoolMaxSize != null) {
        // An absent attribute leaves the pool size unchanged, and a non-numeric one throws
        // NumberFormatException.
        fDbDriver.setPoolMaxSize(Integer.parseInt(vPoolMaxSize));
      }
    } else if(pLocalName == "globalConfig") {
      String vKey = pAttributes.getValue("key");
      String vValue = pAttributes.getValue("value");
      try {
        // Any failure is rethrown with the key and value added to its message.
        OGlobalConfiguration.findByKey(vKey).setValue(vValue);
      } catch(Exception e) {
        throw (Exception)LogMgr.addMessage(e, "Init Orient global configuration failed : " + vKey + " -> " + vValue);
      }
    } else if(pLocalName == "manager") {
      // The type class must extend ManagerLoaderBase and have a public no-arg constructor. It
      // receives this driver and the shared context, then is initialised for this element on the
      // same XML reader.
      ManagerLoaderBase vManagerLoader = (ManagerLoaderBase) Class.forName(pAttributes.getValue("type")).newInstance();
      vManagerLoader.setDbDriver(fDbDriver);
      vManagerLoader.setContext(fContext);
      vManagerLoader.initSaxHandlerForElement(getXMLReader(), pUri, pLocalName, pQName, pAttributes);
    } else if(pLocalName == "structToDeclare") {
      Class.forName(pAttributes.getValue("class")); // Chargement de la classe pour déclencher sa déclaration
    } else if(pLocalName == "sanityCheck") {
      String vCheckSumDb = pAttributes.getValue("checkSumDb");
      if(vCheckSumDb != null) {
        // An absent attribute leaves the checksum setting untouched.
        fDbDriver.setCheckSumDb(Options.isTrue(vCheckSumDb));
      }
    } else if(pLocalName == "migration") {
      String vName = pAttributes.getValue("dbVersionName");
      // Both version attributes are required, and a missing or non-numeric one throws
      // NumberFormatException. The task class is kept as its name only, so it is not loaded here.
      int vVersTrigger = Integer.parseInt(pAttributes.getValue("dbVersionTrigger"));
      int vVersTarget = Integer.parseInt(pAttributes.getValue("dbVersionTarget"));
      String vTaskClass = pAttributes.getValue("taskClass");
      fDbDriver.addMigration(new DbMigrationDef(vName, vVersTrigger, vVersTarget, vTaskClass));
    } else if(pLocalName == "javaConfig") {
      String vClass = pAttributes.getValue("class");
      try {
        IDbDriverConfig vConfigClass = (IDbDriverConfig) Class.forName(vClass).newInstance();
        vConfigClass.configureDriver(fDbDriver);
      } catch(Exception e) {
        throw LogMgr.wrapMessage(e, "Configure Odb driver by java class failed : " + vClass);
      }
    } else {
      // Returning false reports the element as not handled by this loader.
      return false;
    }
    return true;
  }

  /**
   * Subclasses can override this to supply their own DbDriver. The path argument is the dbPath
   * attribute and may be null.
   */
  protected DbDriver createDbDriver(String pName, String pDbUrl) {
    return new DbDriver(pName, pDbUrl);
  }

}
