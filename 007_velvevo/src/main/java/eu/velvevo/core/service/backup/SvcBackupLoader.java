/*
 * Builds a SvcBackup from its XML declaration as a SAX handler. The root element creates the
 * service and declares it in the universe under its "code" attribute. Each known child element
 * then passes its attributes, after system-property replacement, to one setter: repository paths
 * and id templates, node service codes, the lock timeout (30000 ms when absent or unreadable) and
 * default properties. Any other element goes to the base loader. Node codes are only collected
 * here; SvcBackup resolves them later in initAndLinkSvcs.
 */
package eu.velvevo.core.service.backup;

import eu.velvevo.commons.log.ILogMsg;
import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.util.coder.ObjectConverter;
import eu.velvevo.core.service.SvcLoaderBase;

import java.nio.file.Paths;

import org.xml.sax.Attributes;

public class SvcBackupLoader extends SvcLoaderBase {
  @Override
  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    boolean vResult = true;
    // Premier niveau
    if (isRootElt()) {
      String vCode = pAttributes.getValue("code");
      try {
        fCurrentService = new SvcBackup();
        fCurrentService.declareInUniverse(fUniverse, vCode);
      } catch (Exception e) {
        // A failure to create or declare the service is logged with the source URI instead of
        // thrown, so parsing of the document continues.
        LogMgr.publishException(e, "Loading service '%s' failed in '%s'.", ILogMsg.LogType.Error, vCode, getCurrentSrcNode().getSrcUri());
      }
    }

    else if (pLocalName == "backupRepos") {
      ((SvcBackup) fCurrentService).setBackupReposPath(Paths.get(replaceSystemProps(pAttributes.getValue("path"))));
      ((SvcBackup) fCurrentService).setBackupIdFactory(replaceSystemProps(pAttributes.getValue("templateBackupId")),
          replaceSystemProps(pAttributes.getValue("sequencerPath")));
    }

    else if (pLocalName == "restoreRepos") {
      ((SvcBackup) fCurrentService).setRestoreReposPath(Paths.get(replaceSystemProps(pAttributes.getValue("path"))));
      ((SvcBackup) fCurrentService).setRestoreIdFactory(replaceSystemProps(pAttributes.getValue("templateRestoreId")));
    }

    else if (pLocalName == "node") {
      ((SvcBackup) fCurrentService).addNodeSvcCode(replaceSystemProps(pAttributes.getValue("svcCode")));
    } else if (pLocalName == "backupContext") {
      ((SvcBackup) fCurrentService).setTimeoutForLockInMs(ObjectConverter.getInt(replaceSystemProps(pAttributes.getValue("timeoutForLockInMs")), 1000 * 30));
    } else if (pLocalName == "property") {
      ((SvcBackup) fCurrentService).addDefaultProp(pAttributes.getValue("key"), replaceSystemProps(pAttributes.getValue("value")));
    } else {
      // The base loader handles elements this loader does not know and decides the returned flag.
      vResult = super.xStartElement(pUri, pLocalName, pQName, pAttributes);
    }
    return vResult;
  }
}
