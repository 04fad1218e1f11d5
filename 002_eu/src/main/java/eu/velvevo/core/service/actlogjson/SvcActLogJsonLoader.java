/*
 * Reads a universeActLog XML element into an SvcActLogJson service. The root element finds or
 * creates the service, an output child sets where its JSON logger writes, and supplementaryLogger
 * children build extra loggers attached to the same service. Every other element goes to the base
 * service loader. The child branches cast fCurrentService, so they rely on the root element having
 * set it first.
 */
package eu.velvevo.core.service.actlogjson;

import eu.velvevo.commons.actlog.IActLogger;
import eu.velvevo.commons.actlog.json.ActLoggerJsonFinal;
import eu.velvevo.commons.actlog.json.DailyFileJsonOutput;
import eu.velvevo.commons.actlog.json.FileJsonOutput;
import eu.velvevo.commons.log.ILogMsg;
import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.util.lang.Options;
import eu.velvevo.commons.util.xml.BeanLoader;
import eu.velvevo.commons.util.xml.IObjectLoader;
import eu.velvevo.core.service.SvcLoaderBase;
import eu.velvevo.core.universe.UniverseSubLoaderBase;

import org.xml.sax.Attributes;

/**
 *
 * Description : Loader de SvcJson.
 *
 *   <universeActLog class="eu.velvevo.core.service.actlogjson.SvcActLogJson" declareAsUniverseLogger="..(boolean)..">
 *    <output .. />
 *   </universeActLog>
 */
public class SvcActLogJsonLoader extends SvcLoaderBase {

  @Override
  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    boolean vResult = true;
    if (isRootElt()) {
      // Without a code attribute the service is looked up and declared as universeActLog; an
      // existing service with that code is reused, so a second element configures the same
      // instance.
      String vCode = pAttributes.getValue("code");
      if (vCode == null) {
        vCode = "universeActLog";
      }
      try {
        fCurrentService = (SvcActLogJson) fUniverse.getService(vCode);
        if (fCurrentService == null) {
          fCurrentService = new SvcActLogJson();
          fCurrentService.declareInUniverse(fUniverse, vCode);
        }
        // Registration is turned off only when Options.isFalse accepts the attribute value;
        // otherwise the service keeps its default of true.
        if (Options.isFalse(pAttributes.getValue("declareAsUniverseLogger"))) {
          ((SvcActLogJson) fCurrentService).declareAsUniverseLogger(false);
        }
      } catch (Exception e) {
        // The error is published with the source URI rather than thrown, so parsing of the
        // document goes on.
        LogMgr.publishException(e, "Loading service '%s' failed in '%s'.", ILogMsg.LogType.Error, new Object[]{vCode, getCurrentSrcNode().getSrcUri()});
      }
    } else if (pLocalName == "output") {
      // singlePath wins over dailyPath when both are present; with neither, the logger keeps its
      // current output. Either path goes through replaceSystemProps first.
      String vPath = pAttributes.getValue("singlePath");
      if(vPath != null) {
        FileJsonOutput vOutput = new FileJsonOutput();
        vOutput.setPath(replaceSystemProps(vPath));
        getJsonLogger().setOutput(vOutput);
      } else {
        vPath = pAttributes.getValue("dailyPath");
        if(vPath != null) {
          DailyFileJsonOutput vOutput = new DailyFileJsonOutput();
          vOutput.setPath(replaceSystemProps(vPath));
          getJsonLogger().setOutput(vOutput);
        }
      }
    } else if (pLocalName == "supplementaryLogger") {
      // With a type attribute, the named class is a loader that parses this element itself;
      // universe-aware loaders also receive the universe and data resolver before parsing starts.
      String vTypeLoader = pAttributes.getValue("type");
      if (vTypeLoader != null) {
        IObjectLoader<IActLogger.IActLoggerInternal> vLoader = (IObjectLoader<IActLogger.IActLoggerInternal>) Class.forName(vTypeLoader).newInstance();
        vLoader.setContext(getContext());
        if (vLoader instanceof UniverseSubLoaderBase) {
          ((UniverseSubLoaderBase) vLoader).setUniverse(fUniverse);
          ((UniverseSubLoaderBase) vLoader).setCurrentDataResolver(fDataResolver);
        }

        vLoader.initSaxHandlerForElement(fXMLReader, pUri, pLocalName, pQName, pAttributes);

        getService().addSupplementaryLogger(vLoader.getLoadedObject());
      } else {
        // Without type, the class attribute names the logger itself, built with its no-argument
        // constructor and filled as a bean from the child elements.
        String vClass = pAttributes.getValue("class");
        IActLogger.IActLoggerInternal vObj = (IActLogger.IActLoggerInternal) Class.forName(vClass).newInstance();
        IObjectLoader<IActLogger.IActLoggerInternal> vLoader = new BeanLoader<IActLogger.IActLoggerInternal>().setRootObject(vObj, null);
        vLoader.setContext(getContext());
        vLoader.initSaxHandlerForChildren(fXMLReader);
        getService().addSupplementaryLogger(vLoader.getLoadedObject());
      }
    } else {
      // Any other element goes to the base loader, and its return value is passed back unchanged.
      vResult = super.xStartElement(pUri, pLocalName, pQName, pAttributes);
    }
    return vResult;
  }

  /**
   * Both helpers cast fCurrentService, so they assume the root element produced an SvcActLogJson.
   */
  protected ActLoggerJsonFinal getJsonLogger() {
    return ((SvcActLogJson) fCurrentService).getJsonLogger();
  }

  protected SvcActLogJson getService() {
    return (SvcActLogJson) fCurrentService;
  }
}
