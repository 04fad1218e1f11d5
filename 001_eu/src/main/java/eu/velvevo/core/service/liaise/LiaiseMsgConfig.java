/*
 * Describes how one message type is routed: which community receives it, in which dispatch mode,
 * whether the sender's account is stamped on it, and which permission a dispatcher needs. A config
 * built in code gets its community at once. One read from XML keeps only the community code, which
 * the service resolves into fCommunity when it starts. Nested prop elements fill a free key/value
 * map that getProp reads back, with null for a key never set.
 */
package eu.velvevo.core.service.liaise;

import com.velvevo.m.co.donnee.IDataResolver;

import eu.velvevo.commons.security.IPermission;
import eu.velvevo.commons.util.coder.ObjectConverter;
import eu.velvevo.commons.util.lang.ClassLoading;
import eu.velvevo.commons.util.lang.IAdaptable;
import eu.velvevo.commons.util.lang.Options;
import eu.velvevo.commons.util.lang.ScException;
import eu.velvevo.commons.util.xml.IFragmentSaxHandler;
import eu.velvevo.core.service.liaise.SvcLiaise.EMsgDispatchTo;
import eu.velvevo.core.service.liaise.SvcLiaise.ILiaiseInit;
import eu.velvevo.core.universe.UniverseSubLoaderBase;

import java.util.HashMap;
import java.util.Map;

import org.xml.sax.Attributes;

public class LiaiseMsgConfig implements ILiaiseInit {
  
  protected String fMsgType;
  /**
   * Set only from XML, and used only when fCommunity is still null at service start.
   */
  protected String fCommunityCd;
  protected IClientCommunity fCommunity;
  protected EMsgDispatchTo fDispatchTo = EMsgDispatchTo.all;
  protected boolean fForceFrom = true; // propage le 'account' au message
  protected IPermission fPerm;
  protected Map<String,Object> fProps;
  
  public LiaiseMsgConfig() {}
  
  public LiaiseMsgConfig(String pMsgType, IClientCommunity pCommunity) {
    fMsgType = pMsgType;
    fCommunity = pCommunity;
  }
  
  public String getMsgType() {
    return fMsgType;
  }
  public IClientCommunity getCommunity() {
    return fCommunity;
  }
  public boolean isForceFrom() {
    return fForceFrom;
  }
  
  public IPermission getPerm() {
    return fPerm;
  }
  public EMsgDispatchTo getDispatchTo() {
    return fDispatchTo;
  }
  public Object getProp(String pKey) {
    if(fProps == null) return null;
    return fProps.get(pKey);
  }
  
  public void setForceFrom(boolean pForceFrom) {
    fForceFrom = pForceFrom;
  }
  public void setPerm(IPermission pPerm) {
    fPerm = pPerm;
  }
  public void setDispatchTo(EMsgDispatchTo pDispatchTo) {
    fDispatchTo = pDispatchTo;
  }
  
  public void setProp(String pKey, Object pValue) {
    if(fProps == null) fProps = new HashMap<String,Object>();
    fProps.put(pKey, pValue);
  }

  @Override
  public IFragmentSaxHandler initFromXml(SvcLiaise pSvc, IDataResolver pDataResolver, IAdaptable pInitContext, Attributes pAtts) {
    fMsgType = pAtts.getValue("type");
    fCommunityCd = pAtts.getValue("community");
    // The third argument is the fallback, so the field keeps its prior value, all by default, when
    // the attribute gives none.
    fDispatchTo = ObjectConverter.getEnum(pAtts.getValue("dispatchTo"), EMsgDispatchTo.class, fDispatchTo);
    // Stamping stays on unless Options.isFalse accepts the attribute, so an absent forceFrom keeps
    // the default.
    fForceFrom = !Options.isFalse(pAtts.getValue("forceFrom"));
    
    String vPermName = pAtts.getValue("perm");
    if(vPermName != null) {
      String vFromClass = pAtts.getValue("permFromClass");
      // The named class is loaded before the lookup, which runs its static initialisation first;
      // the permission may be declared there.
      if(vFromClass != null) ClassLoading.forName(vFromClass);
      
      fPerm = pSvc.getUniverse().getPermissionMgr().getIfExist(vPermName);
      // An unknown permission name stops loading instead of leaving the message type with no
      // check.
      if(fPerm == null) throw new ScException("Permission not found : " + vPermName);
    }
    
    // The returned handler parses the children of the msg element; each prop child adds one
    // key/value pair, and the value is kept as a string.
    return new UniverseSubLoaderBase(pSvc.getUniverse(), pDataResolver, pInitContext) {
      
      @Override
      protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
        if(pLocalName == "prop") {
          LiaiseMsgConfig.this.setProp(pAttributes.getValue("key"), pAttributes.getValue("value"));
          return true;
        }
        return false;
      }
      
    };
    
  }
  
}
