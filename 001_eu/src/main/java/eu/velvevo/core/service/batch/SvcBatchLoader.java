/*
 * Reads a batch service definition from SAX events. The root element's code attribute creates a
 * SvcBatch and declares it in the universe. Each taskDef element builds a SvcBatch.TaskDef from
 * its attributes and adds it to that service, and each taskProperty element adds a key/value pair
 * to the last task built. Elements it does not recognise go to SvcLoaderBase, and the root must
 * come first because task definitions are added to the service it creates.
 */
package eu.velvevo.core.service.batch;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.util.lang.Options;
import eu.velvevo.core.service.SvcLoaderBase;

import org.xml.sax.Attributes;

public class SvcBatchLoader extends SvcLoaderBase {
  public static final String TAG_TASKDEF = "taskDef";
  public static final String TAG_TASKDEF_ATT_LOCALNAME = "localName";
  public static final String TAG_TASKDEF_ATT_CLASSNAME = "className";
  public static final String TAG_TASKDEF_ATT_ONLYFOR_INTERNALUSES = "onlyForInternalUses";
  public static final String TAG_TASKDEF_ATT_REGEXP_REMOTEIP = "regexpOnRemoteIp";
  public static final String TAG_TASKDEF_ATT_REGEXP_REMOTEHOST = "regexpOnRemoteHostName";
  public static final String TAG_TASKDEF_ATT_REGEXP_SERVERNAME = "regexpOnServerName";
  public static final String TAG_TASKDEF_ATT_REGEXP_SERVERPORT = "regexpOnServerPort";
  public static final String TAG_TASKDEF_ATT_REGEXP_SERVERSCHEME = "regexpOnServerScheme";
  public static final String TAG_TASKPROP = "taskProperty";
  public static final String TAG_TASKPROP_ATT_KEY = "key";
  public static final String TAG_TASKPROP_ATT_VALUE = "value";

  
  /**
   * Task that taskProperty elements attach to. It is set by each taskDef and never cleared in this
   * class, so a property after a closed taskDef still lands on that task, and one before any
   * taskDef is dropped.
   */
  protected SvcBatch.TaskDef fCurrentTask = null;

  @Override
  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    boolean vResult = true;
    if (isRootElt()) {
      String vCode = pAttributes.getValue("code");
      if (vCode != null) {
        try {
        fCurrentService = new SvcBatch();
        fCurrentService.declareInUniverse(fUniverse, vCode);
        } catch (Exception e) {
          // The failure is logged rather than thrown, so parsing goes on; the message names the
          // code and the source being read.
          LogMgr.publishException(e, "Le chargement du service '"+vCode+"' a échoué lors de la lecture de la source '"+getCurrentSrcNode()+"'.");
        }
      } else {
       LogMgr.publishException("Le tag '"+ pLocalName +"' du document source ["+getCurrentSrcNode()+"] n'a pas pas d'attribut 'code'.");
      }
    } else if (TAG_TASKDEF == pLocalName) {
      fCurrentTask = new SvcBatch.TaskDef();
      fCurrentTask.setLocalName(pAttributes.getValue(TAG_TASKDEF_ATT_LOCALNAME));
      fCurrentTask.setClassName(pAttributes.getValue(TAG_TASKDEF_ATT_CLASSNAME));
      fCurrentTask.setOnlyForInternalUses(Options.isTrue(pAttributes.getValue(TAG_TASKDEF_ATT_ONLYFOR_INTERNALUSES)));
      // Restrictions
      fCurrentTask.setRegexpOnRemoteHostName(pAttributes.getValue(TAG_TASKDEF_ATT_REGEXP_REMOTEHOST));
      // Each restriction attribute is stored as given, or null when absent;
      // TaskBase.checkRestrictions later hands the dialog to the TaskDef to test them before a
      // task runs.
      fCurrentTask.setRegexpOnRemoteIp(pAttributes.getValue(TAG_TASKDEF_ATT_REGEXP_REMOTEIP));
      fCurrentTask.setRegexpOnServerName(pAttributes.getValue(TAG_TASKDEF_ATT_REGEXP_SERVERNAME));
      fCurrentTask.setRegexpOnServerPort(pAttributes.getValue(TAG_TASKDEF_ATT_REGEXP_SERVERPORT));
      fCurrentTask.setRegexpOnServerScheme(pAttributes.getValue(TAG_TASKDEF_ATT_REGEXP_SERVERSCHEME));
      ((SvcBatch)fCurrentService).wAddTaskDef(fCurrentTask);
    } else if (TAG_TASKPROP == pLocalName) {
      if (fCurrentTask != null) {
        // Only the value goes through replaceSystemProps; the key is used as written.
        fCurrentTask.addStaticProps(pAttributes.getValue(TAG_TASKPROP_ATT_KEY), replaceSystemProps(pAttributes.getValue(TAG_TASKPROP_ATT_VALUE)));
      }
    } else {
      vResult = super.xStartElement(pUri, pLocalName, pQName, pAttributes);
    }
    return vResult;
  }
  
}
