/*
 * Builds XML diff services from a SAX-read declaration. The root element creates an SvcXmlDiff
 * under its "code" attribute. Each "diffConfig" element parses one configuration into a new
 * DiffEngine, which is registered under the element's "name". That configuration comes from a file
 * given by "configPath", resolved next to the source being loaded, or otherwise from a class
 * resource named by "defaultConfig". A diffConfig element relies on the root having already
 * created the service, and all other elements go to the base loader.
 */
package eu.velvevo.diff.service.xmldiff;

import com.velvevo.src.feature.alternateurl.SrcFeatureAlternateUrl;

import eu.velvevo.commons.log.ILogMsg;
import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.core.service.SvcLoaderBase;
import eu.velvevo.diff.bcd.config.DiffConfigSaxHandler;
import eu.velvevo.diff.bcd.engine.DiffEngine;
import eu.velvevo.xml.parser.PoolXmlReader;

import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class SvcXmlDiffLoader extends SvcLoaderBase {
        @Override
        protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
                boolean vResult = true;
                // If creating or declaring the service fails, the error is published with the code
                // and source URI instead of being thrown, so loading continues.
                if(isRootElt()) {
                        String vCode = pAttributes.getValue("code");
                        try {
                                fCurrentService = new SvcXmlDiff();
                                fCurrentService.declareInUniverse(fUniverse,vCode);
                        }
                        catch (Exception e) {
                                LogMgr.publishException(e, "Loading service '%s' failed in '%s'.", ILogMsg.LogType.Error, new Object[] {vCode, getCurrentSrcNode().getSrcUri()});
                        }
                }
                else if (pLocalName.equals("diffConfig")) {
                        String vName = pAttributes.getValue("name");
                        String vConfigPath = pAttributes.getValue("configPath");
                        InputStream vInput = null;
                        if(vConfigPath != null) {
                                // resolveSibling replaces the last path element: for a source at
                                // /cfg/svc.xml and a configPath of "diff/html.xml", the file
                                // opened is /cfg/diff/html.xml. replaceSystemProps is applied to
                                // configPath first.
                                Path vFrom = Paths.get(SrcFeatureAlternateUrl.getFilePath(getCurrentSrcNode()));
                                String vFullConfigPath = vFrom.resolveSibling( replaceSystemProps(vConfigPath)).toString();
                                try {
                                    vInput = new FileInputStream(vFrom.resolveSibling( replaceSystemProps(vConfigPath)).toFile());
                                } catch ( Exception e ) {
                                    throw LogMgr.wrapMessage(e, "Loading config '"+vFullConfigPath+"' failed."); //NOI18N
                                }
                        }
                        else {
                                String vDefaultConfig = pAttributes.getValue("defaultConfig");
                                try {
                                        // Class.getResource resolves a name without a leading
                                        // slash relative to this class's package; a missing
                                        // resource gives null, and the resulting exception is
                                        // wrapped together with the name.
                                        vInput = getClass().getResource(vDefaultConfig).openStream();
                                } catch ( Exception e ) {
                                        throw LogMgr.wrapMessage(e, "Loading default config '"+vDefaultConfig+"' failed."); //NOI18N
                                }
                        }
                        // A guard for a stream that could not be opened.
                        if(vInput==null) throw LogMgr.newException("Config not found.");
                        XMLReader vXmlReader = PoolXmlReader.singleton().popXmlReader(true, false);
                        try {
                                DiffEngine vDiffEngine = new DiffEngine();
                                DiffConfigSaxHandler vConfig = new DiffConfigSaxHandler(vDiffEngine);
                                // The engine is registered only after the whole configuration has
                                // parsed without an exception, so a failed parse leaves no entry
                                // under vName.
                                vConfig.initSaxHandlerForRoot(vXmlReader);
                                vXmlReader.parse(new InputSource(vInput));
                                ((SvcXmlDiff)fCurrentService).addDiffEngine(vName, vDiffEngine );
                        } catch ( Exception e ) {
                                throw LogMgr.wrapMessage(e, "Parsing config failed."); //NOI18N
                        } finally {
                                // The reader is returned to the pool and the stream is closed
                                // whatever the outcome; a failure to close is only published.
                                PoolXmlReader.singleton().freeXmlReader(vXmlReader);
                                try {vInput.close();}catch (Exception e) {LogMgr.publishException(e);}
                        }
                }
                else {
                        // The base loader handles every other element and decides the return value
                        // for it.
                        vResult = super.xStartElement(pUri, pLocalName, pQName, pAttributes);
                }
                return vResult;
        }
}
