package eu.velvevo.wspodb.struct.lib.act;

import com.velvevo.src.act.IAct;

import eu.velvevo.orient.recordstruct.IStruct;
import eu.velvevo.orient.recordstruct.IValue;
import eu.velvevo.orient.recordstruct.impl.IStructWriter;
import eu.velvevo.orient.recordstruct.impl.StructReader;
import eu.velvevo.orient.recordstruct.lib.link.ValueLinkPropsBsp;
import eu.velvevo.orient.recordstruct.link.ILink;
import eu.velvevo.wspodb.struct.IValueAct;

/**
 * Same as ValueLinkAct except the link is owned directly by the task rather than through a list,
 * and no reference id is stored.
 */
public class  ValueLinkActWsp<P extends IValue<?>, BSP extends IValue<?>> extends ValueLinkPropsBsp<P, BSP> implements ILinkActAdapter {

  /**
   * Written before the parent link data; readers skip it without checking, so the format carries
   * no variant.
   */
  protected static final byte VERS_SER_LINKACTWSP = -128;

 
  /** Pour accéder à l'ActStage/Dt original dans une transaction en cours, si l'original est different.
   *
  */
  protected class OriginalActLink extends OriginalLink implements ILinkActAdapter {
    @Override
    public <T> T getAdapted(Class<T> pInterface) {
      if(pInterface == ILinkActAdapter.class) {
        return (T)this;
      }
      return null;
    }
    
    @Override
    public IAct.ActStage getActStage() {
      return getTask().getActStageOriginal();
    }
    
    @Override
    public long getActSortingDt() {
      return getTask().getActSortingDtOriginal();
    }
  }
  
  @Override
  public <I> I getAdapted(Class<I> pInterface) {
    if(pInterface == ILinkActAdapter.class) {
      return (I)this;
    }
    return super.getAdapted(pInterface);
  }

  /** Ne pas appeler dans le constructeur.
   * @return ValueTask
   */
  protected IValueAct getTask() {
    // Owner must be the ValueTask itself; the cast fails otherwise.
    return (ValueTask)fOwner;
  }

  @Override
  public IAct.ActStage getActStage() {
    return getTask().getActStage();
  }

  @Override
  public long getActSortingDt() {
    return getTask().getActSortingDt();
  }

  /** Cela bind avec les props et les refs, et aussi avec la date de tri et le stage.
  *
  */
  @Override
  public boolean isLinkValueBindedWith(ILink pLink) {
    if(!super.isLinkValueBindedWith(pLink)) {
      return false;
    }
    ILinkActAdapter vLinkAct = pLink.getAdapted(ILinkActAdapter.class);
    if(vLinkAct == null) {
      return false;
    }
    if(vLinkAct.getActStage()!= getActStage()) {
      return false;
    }
    if(vLinkAct.getActSortingDt() != getActSortingDt()){
      return false;
    }
    return true;
  }

  /** Cela bind avec les props et les refs, et aussi avec la date de tri et le stage.
  *
  */
  @Override
  public boolean equals(Object pObj) {
    // Equality delegates to binding, so task stage and sorting date are part of it.
    if((pObj instanceof ValueLinkActWsp<?,?>) == false) {
      return false;
    }
    ValueLinkActWsp<?,?> vOther = (ValueLinkActWsp<?,?>)pObj;
    return isLinkValueBindedWith(vOther);
  }
    
  @Override
  protected boolean isBspDirty() {
    if(super.isBspDirty()) {
      return true;
    }
    IValueAct vTask = getTask();
    if(vTask.getActStageOriginal()!= vTask.getActStage()) {
      return true;
    }
    if(vTask.getActSortingDtOriginal() != vTask.getActSortingDt()){
      return true;
    }
    return false;
  } 
  
  /** Si le stage ou la date de tri de l'action ont changé dans la transaction en cours,
   * retourne un lien exposant les valeurs originales.
   *
   */
  @Override
  protected ILink getOriginalLink() { 
    if(isBspDirty()) {
      return new OriginalActLink();
    }
    return this;
  }
  
  @Override
  protected void writeLink(IStructWriter pWriter) {
    pWriter.addAsByte(VERS_SER_LINKACTWSP);
    super.writeLink(pWriter);
  }

  @Override
  public void initFromStream(IStruct<?> pStruct, StructReader pReader, int pLen, boolean pInitFromDb) {
    // Skips the version byte written by writeLink before the parent reads its own data.
    pReader.skipByte();
    super.initFromStream(pStruct, pReader, pLen, pInitFromDb);
  }
}
