/*
 * Builds a SvcBatch from its configuration: the root element's code attribute creates the service
 * and declares it in the universe. Each taskDef element becomes a TaskDef registered at once, and
 * the taskProperty elements that follow add static properties to the most recent one.
 */
package eu.velvevo.core.service.batch;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.core.service.SvcLoaderBase;

import org.xml.sax.Attributes;

public class SvcBatchLoader extends SvcLoaderBase{

  public static final String TAG_TASKDEF = "taskDef";
  public static final String TAG_TASKDEF_ATT_LOCALNAME = "localName";
  public static final String TAG_TASKDEF_ATT_CLASSNAME = "className";
  public static final String TAG_TASKDEF_ATT_REGEXP_REMOTEIP = "regexpOnRemoteIp";
  public static final String TAG_TASKDEF_ATT_REGEXP_REMOTEHOST = "regexpOnRemoteHostName";
  public static final String TAG_TASKDEF_ATT_REGEXP_SERVERNAME = "regexpOnServerName";
  public static final String TAG_TASKDEF_ATT_REGEXP_SERVERPORT = "regexpOnServerPort";
  public static final String TAG_TASKDEF_ATT_REGEXP_SERVERSCHEME = "regexpOnServerScheme";
  
  public static final String TAG_TASKPROP = "taskProperty";
  public static final String TAG_TASKPROP_ATT_KEY = "key";
  public static final String TAG_TASKPROP_ATT_VALUE = "value";
  
  
  /**
   * Last taskDef read; it stays set until the next taskDef, so properties attach to it.
   */
  protected SvcBatch.TaskDef fCurrentTask = null; 


  /**{@inheritDoc}*/
  @Override
  protected  boolean xStartElement(String pUri, String pLocalName,String pQName, Attributes pAttributes) throws Exception{
    boolean vResult = true;
    if(isRootElt()){
      String vCode = pAttributes.getValue("code");
      // A missing code only logs an error, and no service is created.
      if(vCode != null){
        try{
          fCurrentService = new SvcBatch();
          fCurrentService.declareInUniverse(fUniverse, vCode);
        }catch(Exception e){
          LogMgr.publishException(e, "Le chargement du service '"+vCode+"' a échoué lors de la lecture de la source '"+ getCurrentSrcNode()+"'.");
        }
      }else{
        LogMgr.publishException("Le tag '"+pLocalName+"' du document source ["+ getCurrentSrcNode()+"] n'a pas pas d'attribut '"+"code"+"'.");
      }
    } else if(TAG_TASKDEF == pLocalName){
      fCurrentTask = new SvcBatch.TaskDef();
      fCurrentTask.setLocalName(pAttributes.getValue(TAG_TASKDEF_ATT_LOCALNAME));
      fCurrentTask.setClassName(pAttributes.getValue(TAG_TASKDEF_ATT_CLASSNAME));
      // Patterns compile here, so an invalid one fails the load; an absent attribute yields null
      // and no restriction.
      fCurrentTask.setRegexpOnRemoteHostName(pAttributes.getValue(TAG_TASKDEF_ATT_REGEXP_REMOTEHOST));
      fCurrentTask.setRegexpOnRemoteIp(pAttributes.getValue(TAG_TASKDEF_ATT_REGEXP_REMOTEIP));
      fCurrentTask.setRegexpOnServerName(pAttributes.getValue(TAG_TASKDEF_ATT_REGEXP_SERVERNAME));
      fCurrentTask.setRegexpOnServerPort(pAttributes.getValue(TAG_TASKDEF_ATT_REGEXP_SERVERPORT));
      fCurrentTask.setRegexpOnServerScheme(pAttributes.getValue(TAG_TASKDEF_ATT_REGEXP_SERVERSCHEME));
      ((SvcBatch)fCurrentService).wAddTaskDef(fCurrentTask);
    } else if(TAG_TASKPROP == pLocalName){
      if(fCurrentTask != null){
        // Only the value goes through replaceSystemProps; the element is ignored before any
        // taskDef.
        fCurrentTask.addStaticProps(pAttributes.getValue(TAG_TASKPROP_ATT_KEY), replaceSystemProps(pAttributes.getValue(TAG_TASKPROP_ATT_VALUE)));
      }
    }else{
      // Other elements are handled by the base loader.
      vResult = super.xStartElement(pUri, pLocalName, pQName, pAttributes);
    }
    return vResult;
  }

}
