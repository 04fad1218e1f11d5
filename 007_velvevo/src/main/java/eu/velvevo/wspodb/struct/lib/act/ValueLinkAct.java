package eu.velvevo.wspodb.struct.lib.act;

import com.orientechnologies.orient.core.id.ORID;
import com.velvevo.src.act.IAct;

import eu.velvevo.orient.recordstruct.IRecordStruct;
import eu.velvevo.orient.recordstruct.IStruct;
import eu.velvevo.orient.recordstruct.IValue;
import eu.velvevo.orient.recordstruct.impl.IStructWriter;
import eu.velvevo.orient.recordstruct.impl.StructReader;
import eu.velvevo.orient.recordstruct.lib.base.ValueList;
import eu.velvevo.orient.recordstruct.lib.link.ValueLinkPropsBsp;
import eu.velvevo.orient.recordstruct.link.ILink;
import eu.velvevo.orient.recordstruct.link.ISwitchLinkedManager;
import eu.velvevo.orient.utils.BufferRecordsToUpdate;
import eu.velvevo.wspodb.struct.IValueAct;

/**
 * Link from a task, held in a list owned by the task, whose equality also covers the task's act
 * stage and sorting date.
 */
public class ValueLinkAct<P extends IValue<?>, BSP extends IValue<?>> extends ValueLinkPropsBsp<P, BSP> implements ILinkActAdapter {

  /**
   * Version byte written before the parent link data; older streams carry a lower value and an
   * extra byte to skip.
   */
  protected static final byte VERS_SER_LINKACT = -127;

  /** Redirige le lien d'une tâche vers un nouvel item.
   * Si la tâche possède déjà un lien vers ce nouvel item, l'ancien lien
   * est simplement supprimé.
   */
  public static final ISwitchLinkedManager SWITCH_LINKED_MGR = new ISwitchLinkedManager() {
    @SuppressWarnings({"unchecked", "rawtypes"})
    @Override
    public void switchLinked(ILink pLink, IRecordStruct<IValue<?>> pNewLinked, BufferRecordsToUpdate<IRecordStruct<IValue<?>>> pRecordsToUpdate,  Object ... pOptions) {
      ValueLinkAct<?,?> vValueLink = (ValueLinkAct<?,?>)pLink.getLinkValueInLinker(); // Dans la tâche
      ValueList<ValueLinkAct<?,?>> vItemLinks = (ValueList)vValueLink.getOwner();
      ValueLinkAct<?,?> vLinkForNewLinked = null;
      ORID vNewLinkedRid = pNewLinked.getIdentity();
      // Looks for an existing link of the same task list to the new target, so switching never
      // leaves two links to one item.
      for(ValueLinkAct<?,?> vValueLinkAct: vItemLinks) {
        if(vValueLinkAct.getLinkedId().equals(vNewLinkedRid)) {
          vLinkForNewLinked = vValueLinkAct;
          break;
        }
      }
      if(vLinkForNewLinked == null) {
        // Just replace link.
        vValueLink.setLinked(pNewLinked);
      } else {
        // Clear old link
        vValueLink.removeValue();
      }
      // The task's main record is saved in both branches, since either the link changed or it was
      // removed.
      pRecordsToUpdate.addRecord(vValueLink.getMainRecord(), BufferRecordsToUpdate.RecordOperation.save);
    }
    
  };

  protected boolean fRevLinkBroken;
  
  protected String fLinkedRefId;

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
    // Assumes the owner is a ValueList whose owner is a ValueTask; the cast fails otherwise.
    return (ValueTask)((ValueList<?>)fOwner).getOwner();
  }

  @Override
  public IAct.ActStage getActStage() {
    return getTask().getActStage();
  }

  @Override
  public long getActSortingDt() {
    return getTask().getActSortingDt();
  }

  public void setRevLinkBroken(boolean pRevLinkBroken) {
    if(fRevLinkBroken != pRevLinkBroken) {
      fRevLinkBroken = pRevLinkBroken;
      setDirty();
    }
  }

  public boolean isRevLinkBroken() {
    return fRevLinkBroken;
  }

  public String getLinkedRefId() {
    return fLinkedRefId;
  }

  public void setLinkedRefId(String pLinkedRefId) {
    fLinkedRefId = pLinkedRefId;
    setDirty();
  }

  @Override
  public boolean isBiDirectional() {
    // A broken reverse link turns this into a one-way link.
    return !fRevLinkBroken;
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
    // Enum identity comparison; a different stage means the link values are no longer bound.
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
    // Equality delegates to binding, so two links are equal only if their task's stage and sorting
    // date also match.
    if((pObj instanceof ValueLinkAct<?,?>) == false) {
      return false;
    }
    ValueLinkAct<?,?> vOther = (ValueLinkAct<?,?>)pObj;
    return isLinkValueBindedWith(vOther);
  }

  @Override
  protected boolean isBspDirty() {
    if(super.isBspDirty()) {
      return true;
    }
    // A change of the owning task's stage or sorting date counts as a dirty BSP even if the link
    // itself is unchanged.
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
  public <RET extends IValue<ILink>> RET copyFrom(IValue<?> pFromValue, CopyObjective pObjective) {
    super.copyFrom(pFromValue, pObjective);
    ValueLinkAct<P,BSP> vFrom = (ValueLinkAct<P,BSP>)pFromValue;
    fLinkedRefId = vFrom.getLinkedRefId();
    return (RET)this;
  }

  @Override
  protected void writeLink(IStructWriter pWriter) {
    pWriter.addAsByte(VERS_SER_LINKACT);
    super.writeLink(pWriter);
    pWriter.info("refId");
    pWriter.addAsString(fLinkedRefId);
  }

  @Override
  public void initFromStream(IStruct<?> pStruct, StructReader pReader, int pLen, boolean pInitFromDb) {
    // The version byte precedes the parent data, mirroring writeLink.
    byte vVers = pReader.getAsByte();
    super.initFromStream(pStruct, pReader, pLen, pInitFromDb);
    if(vVers < VERS_SER_LINKACT){
      // Ancien format : un octet supplémentaire à ignorer.
      pReader.skipByte();
    }
    fLinkedRefId = pReader.getAsString();
    // An empty stored string means no reference id.
    if(fLinkedRefId.length()== 0){
      fLinkedRefId = null;
    }
  }
}
